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
    public static GoogleSignInAccount a(String json) throws JSONException {
        return new GoogleSignInAccount(new JSONObject(json));
    }

    /** The id token. */
    public String a() {
        return json.optString("idToken");
    }

    /** The display name. */
    public String b() {
        return json.optString("displayName");
    }

    /** The email address. */
    public String c() {
        return json.optString("email");
    }

    /** The account id. */
    public String e() {
        return json.optString("id");
    }

    /** The key the account is stored under. */
    public String j() {
        return e();
    }

    /** The JSON form. */
    public String l() {
        return json.toString();
    }
}
