/*
 * Builds an HTTP GET or POST, runs it on a new thread (or on the calling thread for the sync
 * variant) and hands the wrapped Response to a Callback. The static factories build the URL from
 * Util.apiUrl and query parameters, then call send, which merges data into mData and, for GET,
 * moves it into the URL. AjaxExecutor then calls ensureConnector, which appends the shared
 * sConstParams, opens the connection and sets method and timeouts. It then connects, writes the
 * POST body, reads the text and passes the Response to the callback. sConstParams is static state
 * shared by every request and is rebuilt by addConstParam.
 */
package com.sydato.gamesdk;

import android.os.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class Request {

	public static final String POST = "POST";
	public static final String GET = "GET";
	public static final String CHARSET = "UTF-8";
	private boolean mAsync = true;
	private String mMethod;
	private String mUrl;
	private Map<String, Object> mData;
	private Callback mCall;
	private boolean mLoading;
	private HttpURLConnection mConnector;
	private boolean aborted;
	private static final String TAG="Request";

	/**
	 * Query string appended to a request's URL when its connector is built, so it always starts
	 * with "_v=1".
	 */
	private static String sConstParams;
	private static HashMap<String, String> sConstParamMap;

	/**
	 * A null value removes the key. The string is rebuilt each time, e.g. after
	 * addConstParam("_s", "k1") it is "_v=1&" plus the encoded map. Connectors built earlier keep
	 * the old string, since ensureConnector reads it only once.
	 */
	public static synchronized void addConstParam(String k, String v) {
		if (sConstParamMap == null) {
			sConstParamMap = new HashMap<String, String>(4);
		}
		if (v == null) {
			sConstParamMap.remove(k);
		} else {
			sConstParamMap.put(k, v);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("_v=1");
		if (sConstParamMap != null && sConstParamMap.size() > 0) {
			sb.append("&");
			sb.append(Util.toQueryString(sConstParamMap, CHARSET));
		}
		sConstParams = sb.toString();
	}

	public static interface Callback {
		void onRequestOpen(Request res);

		void onResponse(Response res);

		void onRequestError(Exception ex);
	}

	/**
	 * Posts itself to Util.UI_HANDLER so that results reach the UI thread. mEx and mRes hold the
	 * result until run, so an instance serves one request at a time.
	 */
	public static abstract class UICallback implements Callback,Runnable {

		@Override
		public void onRequestOpen(Request res) {
		}

		private Exception mEx;
		private Response mRes;

		@Override
		public void onResponse(Response res) {
			mRes = res;
			// Fills the text cache on the background thread, so the UI thread's getText returns
			// cached text instead of reading the stream.
			res.getText(); // charset !!!
			Message.obtain(Util.UI_HANDLER, this).sendToTarget();
		}

		public abstract void onUIResponse(Response res);

		@Override
		public void onRequestError(Exception ex) {
			mEx = ex;
			Message.obtain(Util.UI_HANDLER, this).sendToTarget();
		}

		@Override
		public void run() {
			if (!Util.isUIThread()) {
				throw new IllegalStateException("应该在UI线程中调用本方法。");
			}
			// An error takes priority, and mEx is cleared so the instance can be reused.
			if (mEx != null) {
				onUIRequestError(mEx);
				mEx = null;
			} else {
				// An exception from onUIResponse is passed to onUIRequestError, and the response
				// is cycled afterwards either way, so UI code must not keep the Response after it
				// returns.
				try {
					onUIResponse(mRes);
				} catch (Exception ex) {
					onUIRequestError(ex);
				}
				if (mRes != null) {
					mRes.cycle();
					mRes = null;
				}
			}
		}

		public abstract void onUIRequestError(Exception ex);
	}

	/**
	 * Carries out one request on whatever thread runs it. onRequestOpen fires before connect, so
	 * headers set through setHeader or getConnector inside it still take effect.
	 */
	private static class AjaxExecutor implements Runnable {
		private Callback mCall;
		private Request mReq;

		public AjaxExecutor(Request req, HttpURLConnection connector, Callback cb) {
			mCall = cb;
			mReq = req;
		}

		@Override
		public void run() {
			Response ares = null;
			try {
				mReq.mLoading = true;
				mReq.ensureConnector();

				if (mCall != null)
					mCall.onRequestOpen(mReq);

				mReq.mConnector.connect();

				// The identity test holds because ensureConnector replaces mMethod with the POST
				// constant. The body is mData form-encoded in UTF-8.
				if (mReq.mMethod == POST && mReq.mData != null) { // write
																	// POST
																	// params
					mReq.mConnector.getOutputStream().write(Util.toQueryString(mReq.mData, CHARSET).getBytes(CHARSET));
				}
				// If abort was called before this point, no Response is built and no callback is
				// made.
				if (!mReq.aborted) {
					ares = Response.obtain(mReq); // wrapper it
					/**
					 * 如果读取发生异常，则忽略
					 */
					try {
						ares.getText(); // 直接读取正文
					} catch (Exception ex) {
					}

					if (mCall != null) {
						mCall.onResponse(ares);
					} else {
						ares.cycle();
					}

				}

			} catch (Exception ex) {
				// Only this error path disconnects here. On success, the callback owns the
				// Response and must cycle it; with no callback it is cycled above.
				try {
					// The finally block clears the loading flag and disconnects even if the
					// callback throws.
					if (mCall != null) {
						mCall.onRequestError(ex);
					}
				} finally {
					mReq.mLoading = false;
					if (mReq.mConnector != null) {
						mReq.mConnector.disconnect();
					}
					if (ares != null) {
						ares.cycle();
					}

				}
			}

		}

	}

	public Request(String url, String method, Callback call) {
		super();
		setUrl(url);
		setMethod(method);
		setCallback(call);
	}

	public String getMethod() {
		return mMethod;
	}

	public void setMethod(String mMethod) {
		this.mMethod = mMethod;
	}

	public String getUrl() {
		return mUrl;
	}

	/**
	 * Values are stored as their toString form, and null removes the key.
	 */
	public void setParam(String k, Object v) {
		if (mData == null) {
			mData = new HashMap<String, Object>(8);
		}
		if (v == null) {
			mData.remove(k);
		} else {
			mData.put(k, v.toString());
		}
	}

	public Object getParam(String k) {
		return mData == null ? null : mData.get(k);
	}

	public void setUrl(String url) {
		this.mUrl = Util.normalizeUrl(url, false);
	}

	public void setCallback(Callback call) {
		mCall = call;
	}

	public boolean isLoading() {
		return mLoading;
	}

	void setLoading(boolean loading) {
		mLoading = loading;
	}

	/**
	 * The varargs are encoded into the URL and the request is sent at once. An encoding failure is
	 * rethrown unchecked.
	 */
	public static Request get(String url, Callback call, Object... paramKeyAndvals) {

		if (paramKeyAndvals != null) {
			try {
				String q = Util.fillUrlParams(paramKeyAndvals, CHARSET);
				url = Util.appendQueryParams(url, q);
			} catch (UnsupportedEncodingException ex) {
				throw new RuntimeException(ex);
			}
		}
		Request request = new Request(url, GET, call);
		request.send(null);
		return request;

	}

	public static Request rpcGet(String module, String method, Callback call, Object... paramKeyAndvals) {
		String q = null;
		if (paramKeyAndvals != null) {
			try {
				q = Util.fillUrlParams(paramKeyAndvals, CHARSET);
			} catch (UnsupportedEncodingException ex) {
				throw new RuntimeException(ex);
			}
		}
		String url = Util.appendQueryParams(Util.apiUrl(module, method), q);
		Request request = new Request(url, GET, call);
		request.send(null);
		return request;

	}

	public static Request rpcGet(String module, String method, Callback call, HashMap<?, ?> params) {

		String q = Util.toQueryString(params, CHARSET);
		String url = Util.appendQueryParams(Util.apiUrl(module, method), q);

		Request request = new Request(url, GET, call);
		request.send(null);
		return request;
	}

	/**
	 * The first vararg is a template whose keys come before each '='. The remaining varargs are
	 * the values in the same order. For example, ("a=?&b=?", 1, null) gives {a:"1", b:""}. There
	 * must be at least one value per key. With no varargs, an empty POST is sent.
	 */
	public static Request rpcPost(String module, String method, Callback call, Object... paramKeyAndvals) {
		HashMap<String, String> d = new HashMap<String, String>();
		if (paramKeyAndvals != null && paramKeyAndvals.length > 0) {
			String[] kvs = ((String) paramKeyAndvals[0]).split("&");
			for (int i = 0; i < kvs.length; i++) {
				String k = kvs[i].substring(0, kvs[i].indexOf('='));
				Object v = paramKeyAndvals[i + 1];
				if (v == null)
					v = "";
				d.put(k, v.toString());
			}
		}
		Request request = new Request(Util.apiUrl(module, method), POST, call);
		request.send(d);
		return request;

	}

	public static Request rpcPost(String module, String method, Callback call, HashMap<?, ?> data) {

		Request request = new Request(Util.apiUrl(module, method), POST, call);
		request.send(data);
		return request;

	}
	
	/**
	 * With mAsync false, send runs the executor on the calling thread, so the callback has fired
	 * by the time this returns.
	 */
	public static Request rpcPostSync(String module, String method, Callback call, HashMap<?, ?> data) {

		Request request = new Request(Util.apiUrl(module, method), POST, call);
		request.mAsync=false;
		request.send(data);
		return request;

	}

	public static Request create(String url, String method, Callback call) {

		return new Request(url, method, call);

	}

	/**
	 * A data map is adopted as mData by reference when none exists, and otherwise merged into it.
	 */
	public void send(Map<?, ?> data) {

		if (data != null) {
			if (mData == null) {
				mData = (Map<String, Object>) data;
			} else {
				mData.putAll((Map) data);
			}
		}

		// GET parameters go into the URL here, while POST keeps them in mData for the body.
		if (GET.equalsIgnoreCase(mMethod)) {
			if (mData != null) {
				mUrl = Util.appendQueryParams(mUrl, mData, CHARSET);
			}
		}
		try {
			// An empty URL only prints a stack trace, and the request still proceeds.
			if(mUrl.equals("")){
				new Throwable().printStackTrace();
			}
			if (mAsync) {
				new Thread(new AjaxExecutor(this, mConnector, mCall)).start();
			} else {
				new AjaxExecutor(this, mConnector, mCall).run();
			}
		} catch (Exception ex) {

			if (mCall != null) {
				mCall.onRequestError(ex);
			}
		}
	}

	/**
	 * Builds the connector early. This only affects the request if called before the executor
	 * connects.
	 */
	public Request setHeader(String name, String value) throws MalformedURLException, IOException {
		ensureConnector();
		mConnector.setRequestProperty(name, value);
		return this;
	}

	public HttpURLConnection getConnector() throws MalformedURLException, IOException {
		ensureConnector();
		return mConnector;
	}

	/**
	 * Before the connector exists, only the flag is set, and the send then builds no Response.
	 */
	public void abort() {
		if (mConnector != null) {
			mConnector.disconnect();
		}
		this.aborted = true;
	}

	public boolean isAbort() {
		return aborted;
	}

	/**
	 * Runs once per request, since a second call finds mConnector set. An unknown method throws,
	 * and in the executor that throw reaches onRequestError. Both timeouts are 30000 ms, and POST
	 * enables output for the body.
	 */
	private void ensureConnector() throws MalformedURLException, IOException {
		if (mConnector == null) {

			if (sConstParams != null) {
				mUrl = Util.appendQueryParams(mUrl, sConstParams);
			}

			mConnector = (HttpURLConnection) new URL(mUrl).openConnection();

			if (GET.equalsIgnoreCase(mMethod)) {
				mMethod = GET;
			} else if (POST.equalsIgnoreCase(mMethod)) {
				mMethod = POST;
				mConnector.setDoOutput(true);
			} else {
				throw new RuntimeException("Unknown connector:" + mMethod);
			}

			mConnector.setConnectTimeout(30000);
			mConnector.setReadTimeout(30000);
			mConnector.setRequestMethod(mMethod);
			mConnector.setRequestProperty("Connection", "close");

		}
	}
}
