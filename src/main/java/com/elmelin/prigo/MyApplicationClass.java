/*
 * Application subclass whose onCreate only calls the framework's own.
 */
package com.elmelin.prigo;

import android.app.Application;

public class MyApplicationClass extends Application{
	

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
