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
        x store = x.a(RuntimeEnvironment.getApplication());
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        store.a(GoogleSignInAccount.fromJson("{\"id\":\"7\",\"email\":\"g@example.org\"}"), options);
        assertEquals("g@example.org", store.a().getEmail());
        assertEquals(options.toJson(), store.b().toJson());

        store.c();
        assertNull(store.a());
        assertNull(store.b());
    }
}
