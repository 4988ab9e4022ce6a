/*
 * Starts Crashlytics crash reporting through Fabric. It then publishes the application context in
 * a static field and in AppUtils.appContext, which BookmarkListDialog uses for storage.
 */
package com.zenlator.quranaya;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.zenlator.audio.util.AppUtils;

import io.fabric.sdk.android.Fabric;

public class VisualQuran extends Application {
	private static Context appContext;

	public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        appContext = getApplicationContext();
        AppUtils.appContext = appContext;
    }
}
