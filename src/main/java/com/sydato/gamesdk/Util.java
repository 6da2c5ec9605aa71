package com.sydato.gamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.json.JSONObject;

/**
 * Helpers shared by the SDK: assets, network and SIM state, the UI thread, timers and URLs.
 */
public class Util {
	/**
	 * Posts through this handler run on the main thread, whatever thread posts them.
	 */
	public static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());
	public static final SimpleDateFormat DATE_DB_YMDHMS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static interface OnTimeout {
		void onTimeout();
	}

	/**
	 * Reads an asset as text. A missing asset gives "", which is no valid JSON.
	 */
	public static String getRawString(Context ctx, String name, String charset) {
		// try-with-resources closes the asset stream even when reading fails.
		try (InputStream is = ctx.getAssets().open(name)) {
			return inputStreamToString(is, charset);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String inputStreamToString(InputStream is, String charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// read returns -1 only at the end and may fill less than the buffer, so only n bytes are
		// written.
		while ((n = is.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		// Decoding happens once all bytes are in, so a multi-byte character split across two
		// 4096-byte reads is still decoded whole.
		return out.toString(charset);
	}

	private static NetworkInfo activeNetwork(Context ctx) {
		return ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	public static boolean isNetworkAvaliable(Context ctx) {
		NetworkInfo ni = activeNetwork(ctx);
		// getActiveNetworkInfo returns null when no network is active.
		return ni != null && ni.isConnected();
	}

	public static boolean isWiFiAvaliable(Context ctx) {
		NetworkInfo ni = activeNetwork(ctx);
		return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static int getVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 when the package manager does not know this package.
			return 0;
		}
	}

	/**
	 * The SIM's operator from its MCC+MNC: 1 China Mobile, 2 China Unicom, 3 China Telecom, 0 any other.
	 */
	public static int getSimOperatorType(Context ctx) {
		String op = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
		// A switch on a null String throws NullPointerException, so null is turned into 0 first.
		if (op == null) {
			return 0;
		}
		switch (op) {
		case "46000": case "46002": case "46004": case "46007": case "46008":
			return 1;
		case "46001": case "46006": case "46009":
			return 2;
		case "46003": case "46005": case "46011":
			return 3;
		default:
			return 0;
		}
	}

	public static boolean hasPermission(Context ctx, String permission) {
		return ctx.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static void runInUIThread(Runnable r) {
		UI_HANDLER.post(r);
	}

	public static boolean isUIThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Runs onTimeout on the main thread after delay ms, as message 0 of the returned Handler, so
	 * removeMessages(0) cancels it.
	 */
	public static Handler setTimeout(Context ctx, long delay, final OnTimeout cb) {
		// Bound to the context's main looper, so onTimeout runs on the main thread; messages other
		// than 0 are ignored.
		Handler h = new Handler(ctx.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					cb.onTimeout();
				}
			}
		};
		h.sendEmptyMessageDelayed(0, delay);
		return h;
	}

	public static void showNetworkUnavaliableDialog(Activity activity, String msg) {
		new AlertDialog.Builder(activity).setMessage(msg).setPositiveButton("确定", null).show();
	}

	public static boolean isEmpty(Object o) {
		// JSONObject.NULL counts as empty, as does any object whose toString is "".
		return o == null || JSONObject.NULL.equals(o) || o.toString().length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}

	/**
	 * Trims the url, null giving ""; with endWithSlash a "/" is added where it is missing.
	 */
	public static String normalizeUrl(String url, boolean endWithSlash) {
		url = url == null ? "" : url.trim();
		if (endWithSlash && !url.endsWith("/")) {
			url += "/";
		}
		return url;
	}

	/**
	 * "k=v&..." with keys and values URL-encoded in charset.
	 */
	public static String toQueryString(Map<?, ?> map, String charset) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<?, ?> e : map.entrySet()) {
				// The separator goes only between pairs; an empty map gives "".
				if (sb.length() > 0) {
					sb.append('&');
				}
				Object v = e.getValue();
				sb.append(URLEncoder.encode(String.valueOf(e.getKey()), charset)).append('=')
						.append(URLEncoder.encode(v == null ? "" : v.toString(), charset));
			}
		} catch (UnsupportedEncodingException ex) {
			// An unknown charset name becomes an unchecked exception, so callers need no throws
			// clause.
			throw new RuntimeException(ex);
		}
		return sb.toString();
	}

	/**
	 * Fills the template in params[0], "a=?&b=?", with the URL-encoded values that follow it, in
	 * order; a null value gives "".
	 */
	public static String fillUrlParams(Object[] params, String charset) throws UnsupportedEncodingException {
		if (params.length == 0) {
			return "";
		}
		// params[0] must be a String, and one value must follow it for each "&" pair, or params[i
		// + 1] is out of bounds. Example: "a=?&b=?" with "x y&z", null gives "a=x+y%26z&b=".
		String[] kvs = ((String) params[0]).split("&");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kvs.length; i++) {
			Object v = params[i + 1];
			if (i > 0) {
				sb.append('&');
			}
			// Keeps the key up to and including '='; a pair with no '=' keeps nothing of itself,
			// as indexOf gives -1 and the substring is empty.
			sb.append(kvs[i].substring(0, kvs[i].indexOf('=') + 1))
					.append(URLEncoder.encode(v == null ? "" : v.toString(), charset));
		}
		return sb.toString();
	}

	public static String appendQueryParams(String url, String query) {
		if (isEmpty(query)) {
			return url;
		}
		// "u" gives "u?q", "u?" and "u?a=1&" give "u?q" and "u?a=1&q", and "u?a=1" gives
		// "u?a=1&q".
		if (url.indexOf('?') < 0) {
			return url + "?" + query;
		}
		return url.endsWith("?") || url.endsWith("&") ? url + query : url + "&" + query;
	}

	public static String appendQueryParams(String url, Map<?, ?> params, String charset) {
		return appendQueryParams(url, toQueryString(params, charset));
	}

	/**
	 * The game server's address, "api_url" of the asset config, then module "/" method.
	 */
	public static String apiUrl(String module, String method) {
		// With no "api_url", optString gives "", so the result is "/module/method".
		return normalizeUrl(Entry.getInstance().getAssetConfig().optString("api_url"), true) + module + "/" + method;
	}
}
