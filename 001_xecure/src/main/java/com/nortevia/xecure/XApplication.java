package com.nortevia.xecure;

import android.app.Application;
import android.content.Context;

/**
 * The application of Xecure Smart Sample. It keeps the application context for the classes that
 * have no activity of their own.
 */
public class XApplication extends Application {
	private static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
	}

	public static Context getContext() {
		return mContext;
	}
}
