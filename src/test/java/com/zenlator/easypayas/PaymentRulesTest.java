/*
 * Checks the payment module's local rules without a stub server: form validation on the two
 * sign-up screens, and PaymentManager's local purchase check and country detection. The first test
 * builds both sign-up screens from one intent that carries the purchase ID, a user name and a
 * contact. It then types bad values, calls validateForm and reads the error left on each field.
 * The second test changes the JVM's default time zone and the mocked network country to see which
 * country detectCountry reports, and a finally block restores the zone so later tests are
 * unaffected.
 */
package com.zenlator.easypayas;

import static com.zenlator.quranaya.TestSupport.startReader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.zenlator.quranaya.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentRulesTest {

    /**
     * Returns the error text on the EditText with the given id, or null when the field has none,
     * so assertions can compare plain strings.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void signUpFieldsAreChecked() {
        // The extras set the first address and a valid contact. The test then types a different
        // confirmation address and a three-digit contact, so both checks fail.
        Intent intent = new Intent().putExtra("ApplicationPurchaseID", "p").putExtra("Username", "a@b.org").putExtra("Contact", "03001234567");
        SignupActivity first = Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
        type(first, R.id.Name2, "other@b.org");
        type(first, R.id.Contact, "123");
        first.validateForm();
        // The mismatch error is set on the Name field, not on Name2 where the differing address
        // was typed.
        assertEquals("Email Address does not match.", error(first, R.id.Name));
        assertEquals("Invalid Contact Number. (Format 3XXXXXXXXX)", error(first, R.id.Contact));
        // Failed validation must keep the user on this screen, so no activity may be started.
        assertNull(shadowOf(first).getNextStartedActivity());

        // The same intent serves the second step. Its Email field holds the full name, so "Abcd"
        // (4 characters) fails the 5-character minimum and "Abcde" passes it.
        SignupSecondLevelActivity second = Robolectric.buildActivity(SignupSecondLevelActivity.class, intent).setup().get();
        type(second, R.id.Email, "Abcd");
        second.validateForm();
        assertEquals("Full Name must be atleast 5 characters long.", error(second, R.id.Email));
        type(second, R.id.Email, "Abcde");
        // "1234567" is one character short of the 8-character minimum. The next value has exactly
        // 8 and passes.
        type(second, R.id.Password, "1234567");
        second.validateForm();
        assertEquals("Password must be atleast 8 characters long.", error(second, R.id.Password));
        type(second, R.id.Password, "12345678");
        // The repeat differs only in its last digit, so only the match check fails.
        type(second, R.id.rePassword, "12345679");
        second.validateForm();
        assertEquals("Password Does Not Match.", error(second, R.id.rePassword));
    }

    @Test
    public void paymentIsCheckedLocallyFirstAndTheCountryDecidesTheRoute() {
        MainActivity reader = startReader();
        PaymentManager manager = new PaymentManager(reader.publicKey, "remove_ads", reader, reader, true);
        PrefsStore prefs = new PrefsStore(reader);
        // With nothing stored, checkPayment returns false and writes "0" under the encrypted id of
        // the full product key with the "_PB" suffix. The unpaid state is therefore recorded
        // locally.
        assertFalse(manager.checkPayment("remove_ads", ""));
        assertEquals("0", prefs.getValue(manager.encryptId("com.zenlator.quranaya.remove_ads_PB")));

        Context context = RuntimeEnvironment.getApplication();
        // The default zone is shared by the whole JVM, so it is saved here and put back in
        // finally.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Karachi"));
            // With no network country mocked and null as the second argument, the zone decides the
            // result: Karachi and Kabul both give "PK", and Berlin gives "Other".
            assertEquals("PK", PaymentManager.detectCountry(context, null));
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kabul"));
            assertEquals("PK", PaymentManager.detectCountry(context, null));
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            assertEquals("Other", PaymentManager.detectCountry(context, null));
            // A network country of lowercase "pk" overrides the Berlin zone, so the telephony
            // value takes precedence over the time zone.
            shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("pk");
            assertEquals("PK", PaymentManager.detectCountry(context, null));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
