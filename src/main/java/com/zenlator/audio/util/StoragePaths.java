/*
 * Chooses the folder for QuranMajeed data and remembers it in the sdcard_path preference. When
 * primary external storage is removable, its app folder is always used and nothing is stored.
 * Otherwise a stored path that still exists is kept. Only a missing one is replaced by a new
 * choice, which is then saved.
 */
package com.zenlator.audio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class StoragePaths {
	public static String getQuranDataPath(Context context) {
		String path = getStringPref("sdcard_path", "", context);
		if (Environment.isExternalStorageRemovable()) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
					+ context.getPackageName() + "/files/QuranMajeed";
		} else if (!new File(path).exists()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				File[] externalFilesDirs = context.getExternalFilesDirs("QuranMajeed");
				// Prefers the second external files dir when there is one and it is mounted, but falls
				// back to the first if its path contains "emulated".
				File fw = externalFilesDirs.length > 1 && externalFilesDirs[1] != null ? externalFilesDirs[1] : externalFilesDirs[0];
				if (!fw.getAbsolutePath().contains("emulated")) {
					path = fw.getAbsolutePath();
				} else {
					path = externalFilesDirs[0].getAbsolutePath();
				}
			} else {
				// Below KitKat the app folder on primary external storage is used.
				path = getFallbackPath(context);
			}
			// Saved so that later calls reuse this path while it exists.
			putStringPref("sdcard_path", path, context);
		}
		return path;
	}

	public static String getStringPref(String key, String value, Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString(key, value);

	}

	/**
	 * Returns the QuranMajeed app folder under the first listed root that exists, or an empty
	 * string when none does.
	 */
	private static String getFallbackPath(Context context) {
		String test = "";
		String[] possibilities = new String[]{Environment.getExternalStorageDirectory().getAbsolutePath(),
		};
		for (int i = 0; i < possibilities.length; i++) {
			if (new File(possibilities[i]).exists()) {
				test = possibilities[i] + "/Android/data/" + context.getPackageName() + "/files/QuranMajeed";
				break;
			}
		}
		return test;
	}

	public static void putStringPref(String key, String value, Context context) {

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(key, value);
		editor.commit();

	}
}
