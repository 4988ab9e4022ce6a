package com.zenlator.quranaya;

import android.app.Application;
import android.content.Context;

import com.zenlator.audio.util.AppUtils;

public class VisualQuran extends Application {
	private static Context appContext;

	public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before appContext is set, so getAppContext returns null to anything this call
        // reaches.
        a.a.a.a.c.a(this, new com.c.a.a_2());
        // Static holder for the application context; it is null until onCreate runs.
        appContext = getApplicationContext();
        AppUtils.appContext = appContext;
    }
}
