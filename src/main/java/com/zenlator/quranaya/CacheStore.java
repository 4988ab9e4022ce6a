package com.zenlator.quranaya;

import android.app.Activity;

import com.zenlator.libquran.Cache1;

/**
 * Holds the one Cache1 of the process; initialize builds it over the files folder and tells the
 * activity, which must be a CacheListener.
 */
public class CacheStore {

    public static Cache1 cache;

    public interface CacheListener {
        void onCacheInitialized();
    }

    public static void initialize(Activity activity) {
        // Set before the listener call, so onCacheInitialized sees it. An activity that is not a
        // CacheListener fails the cast below with a ClassCastException.
        cache = new Cache1(activity, 0);
        Cache1.setBasePath1(MainActivity.filesPath, activity);
        ((CacheListener) activity).onCacheInitialized();
    }
}
