/*
 * Wraps one private SharedPreferences file of string values; putSecret and getSecret add AES-GCM
 * encryption under a key held in the Android Keystore. The preferences and editor are static, so
 * every constructor call rebinds them for all instances. Each write commits synchronously before
 * returning.
 */
package com.zenlator.easypayas;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class PrefsStore {
	/**
	 * Shared by all instances: the most recently constructed PrefsStore decides which context's
	 * file is used.
	 */
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor editor;

	private static String mediaPlayingKey = "is_media_playing";
	private static String mediaSyncedKey = "media_synced";
	private static String secretKeyAlias = "ZenlatorStoreLibrary";
	
	public PrefsStore(Context context) {
		prefs = context.getSharedPreferences("ZenlatorStoreLibrary", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	
	public String getValue(String key) {
		// A missing key reads as "".
		return prefs.getString(key, "");
	}
	public void putValue(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}
	
	public String getValueOrDefault(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	/** Keeps a secret encrypted with a key that stays in the Android Keystore; "" where it can't. */
	public void putSecret(String key, String value) {
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey());
			// The cipher picks the IV itself at init, which is why it is read back with getIV
			// rather than supplied.
			byte[] sealed = cipher.doFinal(value.getBytes("UTF-8"));
			// Stored as the Base64 IV, a colon, then the Base64 ciphertext with its GCM tag;
			// Base64 never emits ":", so getSecret can split on it.
			putValue(key, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP));
		} catch (Exception e) {
			putValue(key, "");
		}
	}

	/**
	 * Returns "" for a missing entry, a value putSecret stored as "", a different key, or altered
	 * data. GCM with a 128-bit tag rejects any mismatch, and every exception maps to "".
	 */
	public String getSecret(String key) {
		try {
			String[] parts = getValue(key).split(":");
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
			return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Reuses the alias if it exists; otherwise it generates an AES key restricted to GCM with no
	 * padding. Values sealed under a key that is later replaced can no longer be decrypted.
	 */
	private static SecretKey secretKey() throws Exception {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			throw new GeneralSecurityException("The Android Keystore keeps AES keys from API 23 on.");
		}
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		if (keyStore.containsAlias(secretKeyAlias)) {
			return (SecretKey) keyStore.getKey(secretKeyAlias, null);
		}
		KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		generator.init(new KeyGenParameterSpec.Builder(secretKeyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
				.build());
		return generator.generateKey();
	}
}
