/*
 * Wraps a Request's HttpURLConnection, reads the body once as text and lazily parses it into a
 * JSONObject with the keys errno, msg, data and rst. Instances are pooled in CACHE. obtain reuses
 * or creates one, and cycle closes the connection, clears cached values and returns the instance
 * to the pool. sCheckRes counts responses obtained but not yet cycled, and checkMemoryLeak throws
 * while it is positive. After cycle, mHres is null, so calls that read headers or status then
 * fail.
 */
package com.sydato.gamesdk;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Response {

	private static String TAG = "AjaxResponse";
	private static String CHARSET = "utf-8";

	/**
	 * Holds one empty array and is returned when "data" is missing. It stays null if parsing
	 * throws.
	 */
	private static final JSONArray EMPTY_META;
	static {
		JSONArray en = null;
		try {
			en = new JSONArray("[[]]");
		} catch (JSONException e) {
		}
		EMPTY_META = en;
	}
	/**
	 * Counts responses handed out but not yet cycled; checked by checkMemoryLeak.
	 */
	private static int sCheckRes;
	private static LinkedList<Response> CACHE = new LinkedList<Response>();

	/**
	 * A pooled instance gets the new connector and request and is marked not cycled. The counter
	 * rises in both paths.
	 */
	public static Response obtain(Request req) throws MalformedURLException, IOException {

		synchronized (CACHE) {
			sCheckRes++;
			if (CACHE.size() == 0)
				return new Response(req);

			Response r = CACHE.remove();
			r.mHres = req.getConnector();
			r.cycled = false;
			r.mReq = req;
			return r;
		}

	}

	private boolean cycled;

	private InputStream mIs;
	private HttpURLConnection mHres;
	private JSONObject mRaw;
	private String mText;
	private JsonDataSet mDs;
	private Request mReq;

	public Response(Request req) throws MalformedURLException, IOException {

		mReq = req;
		mHres = req.getConnector();

	}

	public Request getRequest() {
		return mReq;
	}

	/**
	 * 清理该响应，回收该响应将无法进行get类的方法调用
	 */
	public void cycle() {
		// close releases the stream and connector and clears the request's loading flag. It does
		// nothing once mHres is null.
		if (mHres != null) {
			close();
		}

		// The cycled flag stops a response from being pooled or counted a second time.
		if (!cycled) {
			mDs = null;
			mText = null;
			mRaw = null;

			synchronized (CACHE) {
				// The pool keeps at most 10 responses. Beyond that, the response is left for
				// garbage collection.
				if (CACHE.size() < 10) {
					CACHE.add(this);
				}
				cycled = true;
			}
			sCheckRes--;
		}
	}

	/**
	 * Returns -1 when reading the code throws an IOException.
	 */
	public int getStatusCode() {
		int code = -1;
		try {
			code = mHres.getResponseCode();
		} catch (IOException e) {
			// ignore
		}
		return code;
	}

	public MemoryDataSet<JSONArray> getDataSet() {
		if (mDs == null) {
			mDs = new JsonDataSet(getDataArray());
		}
		return mDs;
	}

	/**
	 * Advances the data set's cursor, creating the data set on the first call. Returns null once
	 * the rows run out.
	 */
	public MemoryDataSet<JSONArray> getRow() {
		if (!getDataSet().next())
			return null;
		return mDs;
	}

	public String getText() {
		return getText(CHARSET);
	}

	/**
	 * The text is cached. On an IOException, "" is cached, so later calls do not retry. The stream
	 * is closed and the connection disconnected in every case.
	 */
	public String getText(String charset) {
		if (mText != null)
			return mText;
		try {
			mText = Util.inputStreamToString(getInputStream(), charset);
		} catch (IOException ex) {
			mText = "";
		} finally {
			if (mIs != null) {
				try {
					mIs.close();
				} catch (Exception ex) {
				}
				mIs = null;
			}
			if (mHres != null)
				mHres.disconnect();

		}
		return mText;
	}

	/**
	 * Malformed JSON throws a RuntimeException that includes the raw text.
	 */
	public JSONObject getRaw() {

		if (mRaw == null) {
			try {
				mRaw = new JSONObject(getText());
			} catch (JSONException ex) {
				throw new RuntimeException("JSON Format ERROR:" + ex.getMessage() + ".\n" + getText());
			}
		}
		return mRaw;
	}

	/**
	 * A missing errno counts as 0, so it counts as ok.
	 */
	public boolean isOk() {
		return getRaw().optInt("errno", 0) == 0;
	}

	public int getErrno() {
		return getRaw().optInt("errno", 0);
	}

	public String getMsg() {
		return getRaw().optString("msg", "");
	}

	public JSONArray getDataArray() {
		JSONArray array = getRaw().optJSONArray("data");
		if (array == null) {
			array = EMPTY_META;
		}
		return array;
	}

	public String getDataAsString() {
		return getRaw().optString("rst");
	}

	public int getDataAsInt() {
		return getRaw().optInt("rst");
	}

	public String getHeader(String k) {
		return mHres.getHeaderField(k);
	}

	public InputStream getInputStream() throws IOException {
		if (mIs == null) {
			mIs = mHres.getInputStream();
		}
		return mIs;
	}

	public void close() {
		if (mHres != null) {
			if (mIs != null) {
				try {
					mIs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mIs = null;
			}
			mHres.disconnect();
			mHres = null;
		}
		if (mReq != null) {
			mReq.setLoading(false);
			mReq = null;
		}
	}

	public static void checkMemoryLeak() {
		if (sCheckRes > 0) {
			throw new RuntimeException("response not cycled count " + sCheckRes);
		}

	}

}
