// Stand-in for the sign-in service (not served by a registry): a signed-in account and its JSON
// form.
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {
    private final JSONObject json;

    private GoogleSignInAccount(JSONObject json) {
        this.json = json;
    }

    /** Reads an account from its JSON form (id, email, displayName, idToken). */
    public static GoogleSignInAccount fromJson(String json) throws JSONException {
        return new GoogleSignInAccount(new JSONObject(json));
    }

    /**
     * Absent fields give an empty string here, where the real getters give null.
     */
    public String getIdToken() {
        return json.optString("idToken");
    }

    public String getDisplayName() {
        return json.optString("displayName");
    }

    public String getEmail() {
        return json.optString("email");
    }

    public String getId() {
        return json.optString("id");
    }

    /** The key the account is stored under. */
    public String getStorageKey() {
        return getId();
    }

    public String toJson() {
        return json.toString();
    }
}
