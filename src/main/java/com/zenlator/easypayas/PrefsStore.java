package com.zenlator.easypayas;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor editor;

	private static String mediaPlayingKey = "is_media_playing";
	private static String mediaSyncedKey = "media_synced";
	
	public PrefsStore(Context context) {
		prefs = context.getSharedPreferences("ZenlatorStoreLibrary", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	
	public String getValue(String key) {
		return prefs.getString(key, "");
	}
	public void putValue(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}
	
	public String getValueOrDefault(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}
}
