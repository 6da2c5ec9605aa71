/*
 * Entry is a process-wide hub for the game SDK: ready(Application) builds the single instance,
 * resolves the track id, watches connectivity and registers the "User" and "pay" components, and
 * ready(Context) later attaches an Activity and notifies those components. Components are looked
 * up by name and run through exec, and all get the exit and tryExit calls. A small event bus (on,
 * fire, fireOnce, removeEventObserver) shares one lock and can store the last source and data per
 * event to replay to later subscribers. Configer keeps settings as strings in a private
 * SharedPreferences file. ready(Application) must run before getInstance, exec, exit or
 * ready(Context), which all rely on sInst.
 */
package com.sydato.gamesdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sydato.gamesdk.pay.Pay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Entry {
	private static final String TAG="Entry";
	public static final int DISCONNECTED=0;
	public static final int CONNECTED=1;
	public static final String EVT_NETWORK_STATE_CHANGED="NETWORK_STATE_CHANGED";
	public static final String EVT_DESTROY="DESTROY";
	public static final String EVT_RESUME="RESUME";
	/**
	 * Set only by ready(Application); getInstance throws until then.
	 */
	private static Entry sInst;

	private Context mAppCtx;
	private Activity mInitActivity;
	/**
	 * Keys are case-sensitive module names, such as "User" and "pay" from onInstanceReady.
	 */
	private HashMap<String, Component> mComps=new HashMap<String,Component>();
	private JSONObject mAssetCfg;
	private Object mEvtLock=new Object();
	private HashMap<String, ArrayList<EventObserver>> mEvtObs;
	/**
	 * Event name to {src, data}; on() replays the stored pair to each new observer.
	 */
	private HashMap<String, Object[]> mStateableEvtDatas;
	private Configer mCfg;
	private boolean mReady, mIsEvtIterating /*同步修饰读写fire和on/ff方法,因为他们可能被多线程调用*/;
	private BroadcastReceiver mReceiver;
	private ConnectivityManager mConnectivityManager;
	/**
	 * Set in onInstanceReady and then by each connectivity broadcast in onReceive.
	 */
	private int mNetworkState=DISCONNECTED;
	/**
	 * 0 means no track id; only a nonzero value is sent as the "_tid" request parameter.
	 */
	private int mTrackId=0;
	private Entry(Context appCtx){
		mAppCtx=appCtx.getApplicationContext();
	}
	private Entry(Activity activity){
		mAppCtx=activity.getApplicationContext();
		mInitActivity=activity;
	}
	public Activity getInitActivity(){
		return mInitActivity;
	}


	public static Entry getInstance(){
		if(sInst==null){
			throw new RuntimeException("Instance not yet created, Call ready first!");
		}
		return sInst;
	}

	public static void exit(){
		getInstance().notifyExit();
	}
	
	/**
	 * 传入Activity, 需先调用ready(Application)
	 */
	public static void ready(Context activity){
		if(sInst==null){
			throw new RuntimeException("未初始化App类, 请设置Application类为SDK App类或在Application类中调用SDK App.onCreate().");
		}
		sInst.mInitActivity=(Activity) activity;
		sInst.onActivityReady();
	}
	/**
	 * 创建实例并通知各组件Application已就绪
	 */
	public static void ready(Application app){
		// Components are registered inside onInstanceReady, so they exist before
		// onApplicationReady calls onApplicationConnected on them.
		sInst=new Entry(app.getApplicationContext());
		sInst.onInstanceReady();
		sInst.onApplicationReady();
	}

	/**
	 * Uses sInst directly, so it needs ready(Application) first; an unknown module name throws
	 * RuntimeException.
	 */
	public static void exec(String module, Context ctx, Intent extra, Callback cb){
		Component c=sInst.getComponent(module);
		if(c==null){
			throw new RuntimeException("Component "+module+" not found!");
		}
		if(c!=null)
			c.exec(ctx, extra, cb);
	}

	public JSONObject getAssetConfig(){
		// The result is cached even when parsing fails, so a bad dlsdk.js yields an empty object
		// and is not parsed again.
		if(mAssetCfg==null){
			try {
				mAssetCfg=new JSONObject(Util.getRawString(mAppCtx, "dlsdk.js", "utf-8"));
			} catch (JSONException e) {
				e.printStackTrace();
				mAssetCfg=new JSONObject();
			}
		}
		return mAssetCfg;
	}

	private void onApplicationReady(){
		Collection<Component> vs=mComps.values();
		for(Component c : vs){
			c.onApplicationConnected(this);
		}
	}
	private void onActivityReady(){
		Collection<Component> vs=mComps.values();
		for(Component c : vs){
			c.onActivityConnected(this);
		}
	}

	private void notifyExit(){
		Collection<Component> vs=mComps.values();
		for(Component c : vs){
			c.onExit();
		}
	}

	private void onInstanceReady(){
		// mReady limits this setup to one run per Entry instance.
		if(!mReady){
			mReady=true;
			CrashReport.createInstance(mAppCtx);
			mCfg=new Configer(mAppCtx);
			// The saved preference wins; if it is absent or 0, the asset's "trackid" is used, and
			// optInt gives 0 when that key is missing too.
			mTrackId=getConfiger().getInt(Configer.TRACK_ID, 0);
			if(mTrackId==0){
				mTrackId=getAssetConfig().optInt("trackid");
			}
			if(mTrackId!=0){
				Request.addConstParam("_tid", mTrackId+"");
			}
			IntentFilter ifi=new IntentFilter();
			ifi.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mReceiver=new BroadcastReceiver(){
				@Override
				public void onReceive(Context ctx, Intent i) {
					Entry.this.onReceive(ctx, i);
				}
			};
			this.mAppCtx.registerReceiver(mReceiver, ifi);
			// The initial state comes from Util, because no connectivity broadcast has been
			// handled yet.
			mNetworkState=Util.isNetworkAvaliable(mAppCtx) ? CONNECTED :DISCONNECTED;
			regComponent("User", new User());
			regComponent("pay", new Pay());
			// Fired with saveStatus true so observers that subscribe later still get CONNECTED;
			// when offline at start nothing is stored until the first broadcast.
			if(mNetworkState==CONNECTED){
				fire(EVT_NETWORK_STATE_CHANGED, this, CONNECTED, true);
			}
		}
	}
	/**
	 * Every branch fires with source this, so fire's rule that the stored source stays the same
	 * for one event name holds. A null active NetworkInfo falls back to Util's check, and any
	 * exception is reported rather than thrown.
	 */
	private boolean onReceive(Context ctx, Intent i){
		String action=i.getAction();
		try {
			if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				if(mConnectivityManager==null){
					mConnectivityManager=(ConnectivityManager) mAppCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
				}
				NetworkInfo nwi=this.mConnectivityManager.getActiveNetworkInfo();
				if(nwi!=null){
					if(nwi.isAvailable()){
						mNetworkState=CONNECTED;
						fire(EVT_NETWORK_STATE_CHANGED, this, CONNECTED, true);
					}else{
						mNetworkState=DISCONNECTED;
						fire(EVT_NETWORK_STATE_CHANGED, this, DISCONNECTED, true);
					}
				}else{
					if(Util.isNetworkAvaliable(mAppCtx)){
						mNetworkState=CONNECTED;
						fire(EVT_NETWORK_STATE_CHANGED, this, CONNECTED, true);
					}else{
						mNetworkState=DISCONNECTED;
						fire(EVT_NETWORK_STATE_CHANGED, this, DISCONNECTED, true);
					}
				}
			}
		} catch (Exception e) {
			CrashReport.getInstance().report(e);
		}
		return true;
	}

	/**
	 * Observers get the event once and are dropped. The saved pair is overwritten without fire's
	 * source check.
	 */
	public void fireOnce(String evt, Object src, Object data, boolean saveStatus){
		if(mEvtObs!=null){
			synchronized (mEvtLock) {
				// Taken out of the map before the loop, so an observer that removes itself or
				// subscribes again during its call does not disturb it.
				ArrayList<EventObserver> list=mEvtObs.remove(evt);
				if(list!=null){
					for(EventObserver eo: list){
						eo.onReceive(evt, src, data);
					}
					list.clear();
				}
			}
		}
		if(saveStatus){
			if(mStateableEvtDatas==null)
				mStateableEvtDatas=new HashMap<String,Object[]>(2);
			mStateableEvtDatas.put(evt, new Object[]{src,data});
		}
	}
	/**
	 * Calls every observer under mEvtLock; if an observer removes or adds one during the call,
	 * removeEventObserver or on swaps in a copy of the list so this iterator is not disturbed. If
	 * saveStatus is true, the (src,data) pair is kept so later on() calls get it right away.
	 */
	public void fire(String evt, Object src, Object data, boolean saveStatus){
		if(mEvtObs!=null){
			synchronized (mEvtLock) {
				try{
					ArrayList<EventObserver> list=mEvtObs.get(evt);
					if(list!=null){
						Iterator<EventObserver> iter=list.iterator();
						mIsEvtIterating=true;
						while(iter.hasNext()){
							EventObserver eo=iter.next();
							eo.onReceive(evt, src,data);
						}
						mIsEvtIterating=false;
					}
				}catch(ConcurrentModificationException e){
					CrashReport.getInstance().report(e);
				}
			}
		}
		if(saveStatus){
			Object[] d;
			if(mStateableEvtDatas==null){
				mStateableEvtDatas=new HashMap<String,Object[]>(2);
			}
			// Example: fire(e, A, 1, true) stores {A,1}; fire(e, A, 2, true) updates it to {A,2};
			// fire(e, B, 3, true) notifies observers and then throws.
			d=mStateableEvtDatas.get(evt);
			if(d!=null){
				if(d[0]==src){
					d[1]=data;
				}else{
					throw new IllegalArgumentException("The event source must be unique to the event name.");
				}
			}
			else
				mStateableEvtDatas.put(evt, new Object[]{src,data});
		}
	}

	@SuppressWarnings("unchecked")
	public void on(String evt, EventObserver observer){
		if(mStateableEvtDatas!=null && mStateableEvtDatas.containsKey(evt)){
			Object[] data=mStateableEvtDatas.get(evt);
			observer.onReceive(evt, data[0], data[1]);
		}
		synchronized (mEvtLock) {
			if(mEvtObs==null)
				mEvtObs=new HashMap<String,ArrayList<EventObserver>>();
			ArrayList<EventObserver> list=mEvtObs.get(evt);
			if(list==null){
				list=new ArrayList<EventObserver>(3);
				mEvtObs.put(evt, list);
			}
			// Adding the same observer twice is ignored, so it is notified at most once per fire.
			// While fire is iterating, the observer is added to a copy, as in removeEventObserver.
			if(!list.contains(observer)){
				if(mIsEvtIterating){
					list=(ArrayList<EventObserver>) list.clone();
					mEvtObs.put(evt, list);
				}
				list.add(observer);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void removeEventObserver(String evt, EventObserver observer){
		synchronized (mEvtLock) {
			if(mEvtObs!=null){
				ArrayList<EventObserver> list=mEvtObs.get(evt);
				if(list!=null){
					if(this.mIsEvtIterating){
						list=(ArrayList<EventObserver>) list.clone();
						list.remove(observer);
						mEvtObs.put(evt, list);
					}
					else{
						list.remove(observer);
					}
				}
			}
		}
	}

	public Component getComponent(String module){
		synchronized (mComps) {
			return mComps.get(module);
		}
	}

	public void regComponent(String module, Component c){
		synchronized (mComps) {
			mComps.put(module, c);
		}
	}


	public boolean isNetworkAvaliable(){
		return mNetworkState==CONNECTED;
	}
	public Context getApplicationContext(){
		return mAppCtx;
	}

	public Configer getConfiger(){
		return mCfg;
	}
	public int getTrackId() {
		return mTrackId;
	}
	public void setTrackId(int trackId) {
		this.mTrackId = trackId;
	}


	/**
	 * Components are asked in HashMap order, which is unspecified; the first one that returns true
	 * stops the loop.
	 */
	public boolean tryExit(Activity ui){
		Collection<Component> vs=mComps.values();
		for(Component c : vs){
			if(c.tryExit(ui)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Every value is stored as its toString() text in the "doule_cfg" preferences file, and the
	 * typed getters parse it back.
	 */
	public static class Configer{
		private static final String TRACK_ID = "track_id";
		private static final String FILE="doule_cfg";
		private Context mContext;
		public Configer(Context ctx){
			mContext=ctx;
		}

		public void setCfg(String key, Object value){
			SharedPreferences preferences=mContext.getSharedPreferences(FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor e=preferences.edit();
			if(value==null){
				e.remove(key);
			}else{
				e.putString(key, value.toString());
			}
			// commit() writes to storage before returning, so a following read sees the new value.
			e.commit();
		}
		
		public String getString(String key, String defVal){
			SharedPreferences preferences=mContext.getSharedPreferences(FILE, Context.MODE_PRIVATE);
			return preferences.getString(key, defVal);
		}
		public int getInt(String key, int defVal){
			SharedPreferences preferences=mContext.getSharedPreferences(FILE, Context.MODE_PRIVATE);
			String vs=preferences.getString(key, null);
			// A stored value that is not an integer makes parseInt throw NumberFormatException
			// instead of returning defVal.
			return vs!=null ? Integer.parseInt(vs) : defVal;
		}
		public float getFloat(String key, float defVal){
			SharedPreferences preferences=mContext.getSharedPreferences(FILE, Context.MODE_PRIVATE);
			String vs=preferences.getString(key, null);
			return vs!=null ? Float.parseFloat(vs) : defVal;
		}
	}

	public static interface EventObserver{
		public void onReceive(String evt, Object src, Object data);
	}
	/**
	 * onApplicationConnected runs during ready(Application), onActivityConnected during
	 * ready(Context), and onExit during exit().
	 */
	public static interface Component{
		public void onApplicationConnected(Entry entry);
		public void onActivityConnected(Entry entry);
		public void onExit();
		public void exec(Context ctx, Intent extra, Callback cb);
		boolean tryExit(Activity ui);
	}
	public static interface Callback{
		public void onFinish(JSONObject res);
	}
}
