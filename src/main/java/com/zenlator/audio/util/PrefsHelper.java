/*
 * Thin wrappers over the default SharedPreferences of AppUtils.getContext(), so
 * AppUtils.appContext must be set before any call. Each getter returns the passed value when the
 * key is absent, and throws ClassCastException when the key holds a value of another type.
 */
package com.zenlator.audio.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsHelper {

	public static float getFloatPref(String key, float value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppUtils.getContext());
		return sharedPref.getFloat(key, value);

	}
	
	public static int getIntPref(String key, int value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppUtils.getContext());
		return sharedPref.getInt(key, value);

	}
	public static String getStringPref(String key, String value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppUtils.getContext());
		return sharedPref.getString(key, value);

	}

	public static boolean getBoolPref(String key, boolean value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppUtils.getContext());
		return sharedPref.getBoolean(key, value);

	}
	
	public static void putIntPref(String key, int value) {

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppUtils.getContext());
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(key, value);
		// commit writes to storage synchronously on the calling thread before returning.
		editor.commit();
	}
	public static void putBoolPref(String key, boolean value) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppUtils.getContext());
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
}
