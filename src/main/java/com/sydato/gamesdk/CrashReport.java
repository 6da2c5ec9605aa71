/*
 * Collects device, network and app details plus a stack trace or a message into one text report.
 * It posts the report with Request.rpcPost("device", "error", ...) and serves as that request's
 * callback. A single process-wide instance is made by createInstance and fetched by getInstance.
 * Reports are dropped while disabled through enable or while no network is available.
 */
package com.sydato.gamesdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CrashReport implements Request.Callback{
	
	private boolean mEnabled;
	private Context mContext;
	/**
	 * Set by the first createInstance call; later calls return it and ignore their context, and
	 * getInstance returns null until then.
	 */
	private static CrashReport sInst;
	public static String TAG = "CrashReport";
	
	private CrashReport(Context ctx){
		mEnabled = true;
		mContext = ctx;
	}
	
	public static CrashReport createInstance(Context appCtx){
		if(sInst == null){
			sInst = new CrashReport(appCtx);
		}
		
		return sInst;
	}
	
	public static CrashReport getInstance(){
		return sInst;
	}
	
	public void enable(boolean b){
		mEnabled = b;
	}
	
	public void report(Throwable ex){
		if(mEnabled == false) return;
		if(!Util.isNetworkAvaliable(mContext)) return;
		
		String m = createCrashInfo(ex, null);
		Request.rpcPost("device", "error",
						this, "c=?", m);
	}
	
	public void reportError(String msg){
		if(mEnabled == false) return;
		if(!Util.isNetworkAvaliable(mContext)) return;
		
		String m = createCrashInfo(null, msg);
		Request.rpcPost("device", "error",
				this, "c=?", m);
	}
	
	/**
	 * With ex set, the output reads
	 * "sdkver1,model:M,sdk:N,release:R,network:true,wifi\n<label>,package:P, version:V\n" followed
	 * by the stack trace. ",wifi" appears only when the network and Wi-Fi checks both pass, the
	 * label and package line only when mContext is non-null, and msg, if given, is appended last.
	 */
	private String createCrashInfo(Throwable ex, String msg){
		StringBuilder sb = new StringBuilder();
		sb.append("sdkver1");
		
		sb.append(",model:" + Build.MODEL);
		sb.append(",sdk:" + Build.VERSION.SDK_INT);
		sb.append(",release:" + Build.VERSION.RELEASE);
		
		boolean ns = Util.isNetworkAvaliable(mContext);
		sb.append(",network:" + ns);
		if(ns && Util.isWiFiAvaliable(mContext))
			sb.append(",wifi");
		
		if(mContext != null){
			sb.append("\n" + mContext.getApplicationInfo()
					.loadLabel(mContext.getPackageManager()).toString());
			sb.append(",package:" + mContext.getPackageName() + 
					", version:" + Util.getVersionCode(mContext) + "\n");
		}
		
		if(ex != null){
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);
	        printWriter.close();
	        String result = writer.toString();
	        sb.append(result);
		}
		
		if(msg != null){
			sb.append(msg);
		}
		
		return sb.toString();
	}

	@Override
	public void onRequestOpen(Request req) {
	}

	@Override
	public void onResponse(Response response) {
		response.getText();
		response.cycle();
	}

	@Override
	public void onRequestError(Exception ex) {
		Log.d(TAG, "error upload failed.", ex);
	}
}
