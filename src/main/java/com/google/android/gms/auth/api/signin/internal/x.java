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
 * of that file go through the instance lock c.
 */
public final class x {
    private static x b;
    private static final Lock a = new ReentrantLock();
    private final Lock c = new ReentrantLock();
    private final SharedPreferences d;

    private x(Context context) {
        this.d = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    /**
     * Looks up the account JSON stored under "googleSignInAccount:<id>"; returns null for an empty
     * id, a missing entry or JSON that fails to parse.
     */
    private final GoogleSignInAccount a(String str) {
        String json;
        if (!(TextUtils.isEmpty(str) || (json = c(b("googleSignInAccount", str))) == null)) {
            try {
                GoogleSignInAccount account = GoogleSignInAccount.fromJson(json);
                return account;
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * Lazily creates the single instance under the static lock so two threads cannot each build
     * one; the application context is kept rather than the caller's context.
     */
    public static x a(Context context) {
        Preconditions.checkNotNull(context);
        a.lock();
        try {
            if (b == null) {
                b = new x(context.getApplicationContext());
            }
            x instance = b;
            return instance;
        } finally {
            a.unlock();
        }
    }

    /**
     * Same lookup as the account reader but for the options stored under
     * "googleSignInOptions:<id>".
     */
    private final GoogleSignInOptions b(String str) {
        String json;
        if (!(TextUtils.isEmpty(str) || (json = c(b("googleSignInOptions", str))) == null)) {
            try {
                GoogleSignInOptions options = GoogleSignInOptions.fromJson(json);
                return options;
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * Joins a prefix and an id with a colon, e.g. ("googleSignInOptions", "42") gives
     * "googleSignInOptions:42".
     */
    private static String b(String str, String str2) {
        String valueOf = String.valueOf(":");
        StringBuilder stringBuilder = new StringBuilder((String.valueOf(str).length() + String.valueOf(valueOf).length()) + String.valueOf(str2).length());
        stringBuilder.append(str).append(valueOf).append(str2);
        return stringBuilder.toString();
    }

    private final String c(String str) {
        this.c.lock();
        try {
            String string = this.d.getString(str, null);
            return string;
        } finally {
            this.c.unlock();
        }
    }

    private final void d(String str) {
        this.c.lock();
        try {
            this.d.edit().remove(str).apply();
        } finally {
            this.c.unlock();
        }
    }

    public final GoogleSignInAccount a() {
        return a(c("defaultGoogleSignInAccount"));
    }

    /**
     * Stores account and options under keys derived from the same account id and saves that id as
     * the default, so the two readers find both with one id.
     */
    final void a(GoogleSignInAccount googleSignInAccount, GoogleSignInOptions googleSignInOptions) {
        Preconditions.checkNotNull(googleSignInAccount);
        Preconditions.checkNotNull(googleSignInOptions);
        String id = googleSignInAccount.getStorageKey();
        a("defaultGoogleSignInAccount", id);
        a(b("googleSignInAccount", id), googleSignInAccount.toJson());
        a(b("googleSignInOptions", id), googleSignInOptions.toJson());
    }

    protected final void a(String str, String str2) {
        this.c.lock();
        try {
            this.d.edit().putString(str, str2).apply();
        } finally {
            this.c.unlock();
        }
    }

    /**
     * Reads options for the id saved under the default account key, so account and options stay
     * paired by that id.
     */
    public final GoogleSignInOptions b() {
        return b(c("defaultGoogleSignInAccount"));
    }

    /**
     * Reads the default id before removing its key, since the per-account entries can only be
     * found through that id afterwards.
     */
    public final void c() {
        String defaultId = c("defaultGoogleSignInAccount");
        d("defaultGoogleSignInAccount");
        if (!TextUtils.isEmpty(defaultId)) {
            d(b("googleSignInAccount", defaultId));
            d(b("googleSignInOptions", defaultId));
        }
    }

    /**
     * Drops every entry in the file, including entries for accounts other than the default one.
     */
    public final void d() {
        this.c.lock();
        try {
            this.d.edit().clear().apply();
        } finally {
            this.c.unlock();
        }
    }
}
