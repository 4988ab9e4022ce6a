/*
 * Loads the native QuranData1 library and declares its static native entry points for Quran text,
 * sura names, index tables, script, base path and translation settings. The native methods need
 * the library loaded, which happens here in the constructor. The constructor also keeps a script
 * id in a static field shared by all instances. It then finishes the host activity unless the
 * activity's package name contains one of four accepted strings.
 */
package com.zenlator.libquran;

import android.app.Activity;

public class Cache1 {
	public static int scriptId;
    Activity activity;
    public boolean supportedPackage = false;

    public Cache1(Activity _activity, int _scriptId) {
        activity = _activity;
        // Zero means "keep the current value", so new Cache1(a, 0) after new Cache1(a, 3) leaves
        // scriptId at 3.
        if (_scriptId != 0) {
            scriptId = _scriptId;
        }
        System.loadLibrary("QuranData1");
        checkPackageName();
    }

    public static native int ArrQuran(int index, int indexInfo);

    public static native String ArrSuraNameCstr(int sura);

    public static native String getAya1(int sura, int aya);

    public static native int ArrSura(int index);

    public static native int ArrSuraRoukh(int index);

    public static native int ArrRoukh(int index);

    public static native void setScript1(String script);

    public static native void setBasePath1(String stringPath, Activity activity);

    public static native void setTranslation1(String _Script, int TranSelected);

    /**
     * The test is a substring match, not equality. With no match the activity is finished, but the
     * constructor still returns normally.
     */
    private String checkPackageName() {
        String packageName = activity.getPackageName();

        if (packageName.contains("com.zenlator.QuranMajeed")) {
            supportedPackage = true;
        } else if (packageName.contains("com.zenlator.qurantv")) {
            supportedPackage = true;
        } else if (packageName.contains("com.zenlator.quranaya")) {
            supportedPackage = true;
        } else if (packageName.contains("com.quranexplorer.QuranExplorer")) {
            supportedPackage = true;
        }

        if (!supportedPackage) {
            activity.finish();
        }

        return packageName;
    }
}
