/*
 * Application subclass that passes itself to Entry.ready when the process starts.
 */
package com.sydato.gamesdk;

import android.app.Application;

public class App extends Application{
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Entry.ready(this);
	}
}
