// Stand-in for the sign-in service (not served by a registry). The sign-in intent leads nowhere;
// a result succeeds only for an intent that carries an account's JSON under EXTRA_ACCOUNT.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONException;

public class GoogleSignInApi {
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data != null && data.hasExtra(EXTRA_ACCOUNT)) {
            try {
                return new GoogleSignInResult(GoogleSignInAccount.fromJson(data.getStringExtra(EXTRA_ACCOUNT)));
            } catch (JSONException e) {
                return new GoogleSignInResult(null);
            }
        }
        return new GoogleSignInResult(null);
    }

    /**
     * This does nothing here, while the real method returns a pending result.
     */
    public void signOut(GoogleApiClient client) {
    }
}
