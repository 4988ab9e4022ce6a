/*
 * Keeps one default signed-in account and its sign-in options in a private SharedPreferences file,
 * each stored as JSON text. A save writes the account's storage key under the fixed key
 * "defaultGoogleSignInAccount", then writes the account and options JSON under "prefix:id" keys.
 * The readers fetch that id first, then the prefixed entry, and parse it. Each single read, write
 * or removal takes the instance lock separately, so the three writes of a save, or the three
 * removals of a delete, are separate locked steps rather than one.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

/**
 * Per-process store for sign-in state, backed by one SharedPreferences file; all reads and writes
 * of that file go through the instance lock.
 */
public final class Storage {
    private static Storage instance;
    private static final Lock instanceLock = new ReentrantLock();
    private final Lock lock = new ReentrantLock();
    private final SharedPreferences preferences;

    private Storage(Context context) {
        this.preferences = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the id is null or empty, when no entry is stored, or when the stored JSON
     * fails to parse. The JSONException is swallowed, so a corrupt entry reads the same as no
     * account.
     */
    private final GoogleSignInAccount getAccount(String id) {
        String json;
        if (!(TextUtils.isEmpty(id) || (json = getFromStore(storageKey("googleSignInAccount", id))) == null)) {
            try {
                return GoogleSignInAccount.fromJson(json);
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * The first call builds the single instance under the static lock, so two threads cannot build
     * two instances. It passes the application context to the constructor. Later calls return that
     * first instance, whatever context they pass.
     */
    public static Storage getInstance(Context context) {
        Preconditions.checkNotNull(context);
        instanceLock.lock();
        try {
            if (instance == null) {
                instance = new Storage(context.getApplicationContext());
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    private final GoogleSignInOptions getOptions(String id) {
        String json;
        // Same null rules as getAccount: an empty id, a missing entry or unparseable JSON all give
        // null.
        if (!(TextUtils.isEmpty(id) || (json = getFromStore(storageKey("googleSignInOptions", id))) == null)) {
            try {
                return GoogleSignInOptions.fromJson(json);
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * For example, storageKey("googleSignInAccount", "7") gives "googleSignInAccount:7".
     */
    private static String storageKey(String prefix, String id) {
        return prefix + ":" + id;
    }

    private final String getFromStore(String key) {
        this.lock.lock();
        try {
            // The null default makes an absent key read as null, which the account and options
            // readers treat as nothing saved.
            return this.preferences.getString(key, null);
        } finally {
            this.lock.unlock();
        }
    }

    private final void removeFromStore(String key) {
        this.lock.lock();
        try {
            // apply changes the in-memory map at once and writes to disk in the background, so
            // later reads in this process already see the removal.
            this.preferences.edit().remove(key).apply();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Gives null when no default id is stored, because getAccount rejects a null id.
     */
    public final GoogleSignInAccount getSavedDefaultGoogleSignInAccount() {
        return getAccount(getFromStore("defaultGoogleSignInAccount"));
    }

    /**
     * Stores account and options under keys derived from the same account id and saves that id as
     * the default, so the two readers find both with one id.
     */
    final void saveDefaultGoogleSignInAccount(GoogleSignInAccount googleSignInAccount, GoogleSignInOptions googleSignInOptions) {
        Preconditions.checkNotNull(googleSignInAccount);
        Preconditions.checkNotNull(googleSignInOptions);
        // This one id links the default key to the account entry and the options entry.
        String id = googleSignInAccount.getStorageKey();
        saveToStore("defaultGoogleSignInAccount", id);
        saveToStore(storageKey("googleSignInAccount", id), googleSignInAccount.toJson());
        saveToStore(storageKey("googleSignInOptions", id), googleSignInOptions.toJson());
    }

    protected final void saveToStore(String key, String value) {
        this.lock.lock();
        try {
            this.preferences.edit().putString(key, value).apply();
        } finally {
            this.lock.unlock();
        }
    }

    public final GoogleSignInOptions getSavedDefaultGoogleSignInOptions() {
        return getOptions(getFromStore("defaultGoogleSignInAccount"));
    }

    public final void removeDefaultGoogleSignInAccount() {
        // The id is read before its key is removed, because it is needed to find the account and
        // options entries.
        String defaultId = getFromStore("defaultGoogleSignInAccount");
        removeFromStore("defaultGoogleSignInAccount");
        // With no default id stored, only the default key is removed, which changes nothing.
        if (!TextUtils.isEmpty(defaultId)) {
            removeFromStore(storageKey("googleSignInAccount", defaultId));
            removeFromStore(storageKey("googleSignInOptions", defaultId));
        }
    }

    public final void clear() {
        this.lock.lock();
        try {
            // clear empties the whole preferences file, including any key not written through this
            // class.
            this.preferences.edit().clear().apply();
        } finally {
            this.lock.unlock();
        }
    }
}
