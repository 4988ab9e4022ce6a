/*
 * Robolectric test of Storage's round trip. Saving an account with its options makes both readable
 * as the default, with the options JSON unchanged. Removing the default then makes both readers
 * return null.
 */
package com.google.android.gms.auth.api.signin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInStoreTest {

    @Test
    public void aSavedAccountAndItsOptionsAreTheDefaultUntilCleared() throws Exception {
        Storage store = Storage.getInstance(RuntimeEnvironment.getApplication());
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        // The account is built from minimal JSON holding only an id and an email.
        store.saveDefaultGoogleSignInAccount(GoogleSignInAccount.fromJson("{\"id\":\"7\",\"email\":\"g@example.org\"}"), options);
        assertEquals("g@example.org", store.getSavedDefaultGoogleSignInAccount().getEmail());
        assertEquals(options.toJson(), store.getSavedDefaultGoogleSignInOptions().toJson());

        store.removeDefaultGoogleSignInAccount();
        // Both are null because the removal deletes the default id, so neither reader has an id to
        // look up.
        assertNull(store.getSavedDefaultGoogleSignInAccount());
        assertNull(store.getSavedDefaultGoogleSignInOptions());
    }
}
