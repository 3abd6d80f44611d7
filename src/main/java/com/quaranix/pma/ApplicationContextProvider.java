package com.quaranix.pma;

import android.app.Application;
import android.content.Context;

/**
 * The application class. It keeps the application context so that the parsers, fragments and
 * DataBaseManager can reach it without being handed one.
 */
public class ApplicationContextProvider extends Application {

	private static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
	}

	public static Context getContext() {
		return sContext;
	}
}
