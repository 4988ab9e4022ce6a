/*
 * Drives the payment screens end to end against a stub server on port 8089 that offers one product
 * priced at 200. The flow covers two-step sign-up, account creation, login, the purchase list, and
 * outlet or mobile-account orders. Each test clicks a button, waits with waitForStart for the
 * activity the app asked to start, and builds it with open, which also checks the intent's target
 * class. Screens hand data to each other through intent extras and through PrefsStore keys such as
 * PDU, PDP and PDUT. The in-memory key store is installed before each test, and the server is
 * stopped after each one.
 */
package com.zenlator.easypayas;

import static com.zenlator.quranaya.TestSupport.idle;
import static com.zenlator.quranaya.TestSupport.nextStarted;
import static com.zenlator.quranaya.TestSupport.startReader;
import static com.zenlator.quranaya.TestSupport.text;
import static com.zenlator.quranaya.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.preference.PreferenceManager;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.zenlator.quranaya.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentTest {

    private static final String PRODUCT = "com.zenlator.quranaya.remove_ads";
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // Code that asks for the "AndroidKeyStore" provider must find the in-memory one, so it is
        // installed before any screen runs. install does nothing once the provider is registered,
        // so calling it for every test is harmless.
        TestKeyStore.install();
        server = new StubServer(8089, new File("target"));
        // The price "200" is what the purchase screen later shows as "Rs.200/-" and what an order
        // sends as PaymentAmount.
        server.addProduct(PRODUCT, "Remove Ads", "200");
    }

    @After
    public void stopServer() {
        // Each test starts its own server on the same port, so every one must be stopped,
        // including the one a test already stopped itself.
        server.stop();
    }

    /**
     * Fails at once if the app started a different screen than expected. It then creates and
     * resumes that screen from the exact intent the app built, so the extras arrive unchanged.
     */
    private static <T extends Activity> T open(Class<T> type, Intent started) {
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /**
     * Server calls finish off the main thread, so this polls until a start request appears.
     * updateAndGet keeps the first non-null intent, so a later poll cannot replace it.
     */
    private static Intent waitForStart() throws InterruptedException {
        AtomicReference<Intent> started = new AtomicReference<>();
        waitUntil(() -> started.updateAndGet(i -> i != null ? i : nextStarted()) != null);
        // Without this idle, work the app posted before the start request would still be pending
        // when the test builds the next screen.
        idle(); // what the app posted to the main thread before the start runs first, as on a device
        return started.get();
    }

    /** The stored password is kept so that its plain or Base64 form does not show. */
    private static void assertPasswordHidden(Activity activity, String password) {
        String stored = new PrefsStore(activity).getValue("PDP");
        // The check also rejects the unwrapped Base64 of the password, so storing a mere encoding
        // would fail it.
        assertFalse(stored.contains(password) || stored.contains(Base64.encodeToString(password.getBytes(), Base64.NO_WRAP)));
    }

    private static Intent forProduct(Class<?> type) {
        // The explicit component names the screen, and ApplicationPurchaseID is the extra that
        // every payment screen reads the product from.
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("ApplicationPurchaseID", PRODUCT);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The second sign-up step, filled in. */
    private static SignupSecondLevelActivity secondStep(String email, String contact) {
        // Skips the first step by passing the address and contact as extras. It then fills in a
        // name and a matching 9-character password, which pass the second step's checks.
        SignupSecondLevelActivity second = Robolectric.buildActivity(SignupSecondLevelActivity.class,
                forProduct(SignupSecondLevelActivity.class).putExtra("Username", email).putExtra("Contact", contact)).setup().get();
        type(second, R.id.Email, "Some Reader");
        type(second, R.id.Password, "secret123");
        type(second, R.id.rePassword, "secret123");
        return second;
    }

    /** Signs up through the second sign-up step and returns the login screen that follows, filled in. */
    private static LoginActivity signUp(String email, String contact) throws InterruptedException {
        // The test waits for the next start but does not build that screen. It builds the login
        // screen directly and relies on what sign-up stored to fill it in.
        secondStep(email, contact).findViewById(R.id.buttonNext).performClick();
        waitForStart();
        return Robolectric.buildActivity(LoginActivity.class, forProduct(LoginActivity.class)).setup().get();
    }

    @Test
    public void signUpLogInAndOrderAtAnOutlet() throws Exception {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, forProduct(SignupActivity.class)).setup().get();
        type(signup, R.id.Name, "reader@example.org");
        type(signup, R.id.Name2, "reader@example.org");
        type(signup, R.id.Contact, "3001234567");
        // After the first Next, Back and then Next again check that a round trip between the two
        // steps still carries what the second step needs.
        signup.findViewById(R.id.buttonNext).performClick();
        open(SignupSecondLevelActivity.class, waitForStart()).findViewById(R.id.buttonBack).performClick();
        // The test reads Back's start request without waiting, so Back is expected to start its
        // screen synchronously. Next goes through the server and is awaited.
        open(SignupActivity.class, nextStarted()).findViewById(R.id.buttonNext).performClick();

        SignupSecondLevelActivity second = open(SignupSecondLevelActivity.class, waitForStart());
        type(second, R.id.Email, "Reader Name");
        type(second, R.id.Password, "secret123");
        type(second, R.id.rePassword, "secret123");
        second.findViewById(R.id.buttonNext).performClick();

        AddAccountActivity account = open(AddAccountActivity.class, waitForStart());
        // AddAccountActivity starts LoginActivity during its own setup and finishes itself, as the
        // isFinishing check confirms.
        LoginActivity login = open(LoginActivity.class, nextStarted());
        assertTrue(account.isFinishing());
        // The login screen is filled in from storage, yet the stored form must not reveal the
        // password.
        assertEquals("reader@example.org", text(login, R.id.UserName));
        assertEquals("secret123", text(login, R.id.Password));
        assertPasswordHidden(login, "secret123");
        login.findViewById(R.id.buttonLogin).performClick();

        PurchaseItemsActivity items = open(PurchaseItemsActivity.class, waitForStart());
        // The price arrives from the server asynchronously, so the test waits for the formatted
        // text before reading the name.
        waitUntil(() -> text(items, R.id.AppPrice).equals("Rs.200/-"));
        assertEquals("Remove Ads", text(items, R.id.AppName));
        items.findViewById(R.id.Buy).performClick();

        EasyPaisaOTCActivity otc = open(EasyPaisaOTCActivity.class, waitForStart());
        // The stub names the first order after the product plus "-1". Buy with the spinner on its
        // default choice places an "OTC" order for the full 200.
        String orderId = PRODUCT + "-1";
        assertEquals("OTC", server.orders.get(orderId).get("PaymentType"));
        assertEquals("200", server.orders.get(orderId).get("PaymentAmount"));
        assertTrue(text(otc, R.id.OrderDetails).contains("Order ID: " + orderId));
    }

    @Test
    public void aPurchaseThatTheServerConfirmsRemovesTheAds() throws Exception {
        LoginActivity login = signUp("paid@example.org", "03007654321");
        // The server records the purchase before login, so the purchase screen finishes on its own
        // instead of offering to buy.
        server.markPurchased("paid@example.org", PRODUCT);
        login.findViewById(R.id.buttonLogin).performClick();
        PurchaseItemsActivity items = open(PurchaseItemsActivity.class, waitForStart());
        waitUntil(items::isFinishing);

        // A freshly started reader picks up the result: both the static purchased flag and the
        // "purchase_key" preference are set.
        MainActivity reader = startReader();
        assertTrue(MainActivity.purchased);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(reader).getBoolean("purchase_key", false));
    }

    @Test
    public void googleSignInCreatesAnAccountAndLeadsToLogin() throws Exception {
        AddAccountActivity account = Robolectric.buildActivity(AddAccountActivity.class, forProduct(AddAccountActivity.class)).setup().get();
        account.findViewById(R.id.sign_in_button).performClick();
        Intent signIn = nextStarted();
        // The account arrives as JSON under EXTRA_ACCOUNT with an id, an email and an idToken. The
        // idToken later appears as the login password.
        shadowOf(account).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT,
                "{\"id\":\"7\",\"email\":\"g@example.org\",\"idToken\":\"token-7\"}"));

        // AddAccountActivity stores the address under PDU and starts itself again. The restarted
        // instance then forwards to login with the token filled in as the password.
        Intent again = waitForStart();
        assertEquals("g@example.org", new PrefsStore(account).getValue("PDU"));
        open(AddAccountActivity.class, again);
        LoginActivity login = open(LoginActivity.class, nextStarted());
        assertEquals("token-7", text(login, R.id.Password));
        assertPasswordHidden(login, "token-7");

        // Signing in again with a new token: the address is registered, so its password is updated.
        new PrefsStore(account).putValue("PDU", "");
        // Clearing PDU sends the new screen through sign-in again. The address is already
        // registered, so the server updates its password to "token-8" instead of creating a second
        // account.
        account = Robolectric.buildActivity(AddAccountActivity.class, forProduct(AddAccountActivity.class)).setup().get();
        account.findViewById(R.id.sign_in_button).performClick();
        shadowOf(account).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT,
                "{\"id\":\"7\",\"email\":\"g@example.org\",\"idToken\":\"token-8\"}"));
        open(AddAccountActivity.class, waitForStart());
        login = open(LoginActivity.class, nextStarted());
        assertEquals("token-8", text(login, R.id.Password));
        login.findViewById(R.id.buttonLogin).performClick();
        // Login with the updated token succeeds and reaches the purchase screen.
        assertEquals(PurchaseItemsActivity.class.getName(), waitForStart().getComponent().getClassName());
    }

    @Test
    public void loginRefusesAWrongPasswordAndAnAccountWithATokenGoesToPurchase() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, forProduct(LoginActivity.class)).setup().get();
        type(login, R.id.UserName, "nobody@example.org");
        type(login, R.id.Password, "wrong");
        login.findViewById(R.id.buttonLogin).performClick();
        EditText password = login.findViewById(R.id.Password);
        // The error appears only once the server has answered, hence the wait.
        waitUntil(() -> password.getError() != null);
        assertEquals("Invalid user name or password.", password.getError().toString());

        PrefsStore prefs = new PrefsStore(login);
        prefs.putValue("PDU", "nobody@example.org");
        prefs.putSecret("PDP", "wrong");
        // With PDU, the secret PDP and a token under PDUT all stored, AddAccountActivity skips
        // login. It goes straight to purchase and passes the token as the "Token" extra, all
        // within setup, so nextStarted needs no wait.
        prefs.putValue("PDUT", "a-token");
        Robolectric.buildActivity(AddAccountActivity.class, forProduct(AddAccountActivity.class)).setup();
        Intent purchase = nextStarted();
        assertEquals(PurchaseItemsActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals("a-token", purchase.getStringExtra("Token"));
    }

    @Test
    public void aServerThatCannotBeReachedIsReportedAtEachSignUpStep() throws Exception {
        // The server is stopped before any step, so every request fails. Each step must then show
        // the same toast and start no screen.
        server.stop();
        String failure = "Could not reach the server. Please try again.";
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, forProduct(SignupActivity.class)).setup().get();
        type(signup, R.id.Name, "reader@example.org");
        type(signup, R.id.Name2, "reader@example.org");
        type(signup, R.id.Contact, "3001234567");
        signup.findViewById(R.id.buttonNext).performClick();
        waitUntil(() -> failure.equals(ShadowToast.getTextOfLatestToast()));

        // Clears the first step's toast so the second wait cannot be satisfied by it.
        ShadowToast.reset();
        secondStep("reader@example.org", "03001234567").findViewById(R.id.buttonNext).performClick();
        waitUntil(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextStarted());
    }

    @Test
    public void purchaseScreenTakesAMobileAccountAndChangesAccount() throws Exception {
        signUp("ma@example.org", "03001112223").findViewById(R.id.buttonLogin).performClick();
        PurchaseItemsActivity items = open(PurchaseItemsActivity.class, waitForStart());
        waitUntil(() -> text(items, R.id.AppPrice).equals("Rs.200/-"));

        ((Spinner) items.findViewById(R.id.spinner)).setSelection(1);
        items.findViewById(R.id.Buy).performClick();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(prompt).getView()).setText("03001234567");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The order is sent only after the dialog's positive button is clicked, and it completes
        // off the main thread, hence the wait.
        waitUntil(() -> server.orders.containsKey(PRODUCT + "-1"));
        assertEquals("MA", server.orders.get(PRODUCT + "-1").get("PaymentType"));
        assertEquals("03001234567", server.orders.get(PRODUCT + "-1").get("mobileAccountNo"));

        // ChangeAccount empties the PDUT token and returns to AddAccountActivity, so the user has
        // to sign in again.
        items.findViewById(R.id.ChangeAccount).performClick();
        assertEquals("", new PrefsStore(items).getValue("PDUT"));
        assertEquals(AddAccountActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void outletPaymentStartsWithAccountsInPakistanAndWithTheStoreElsewhere() throws Exception {
        MainActivity reader = startReader();
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Karachi"));
            new PaymentManager(reader.publicKey, "remove_ads", reader, reader, true).startOtcFlow("remove_ads", "", "Buy", "Remove the ads");
            Intent started = waitForStart();
            // In the Karachi zone with no store package installed, the flow goes straight to
            // account creation. The extra holds the full product ID, built from the short
            // "remove_ads" with the reader's package prefix.
            assertEquals(AddAccountActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(PRODUCT, started.getStringExtra("ApplicationPurchaseID"));

            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            PackageInfo store = new PackageInfo();
            store.packageName = "com.android.vending";
            store.applicationInfo = new ApplicationInfo();
            store.applicationInfo.packageName = store.packageName;
            store.applicationInfo.nonLocalizedLabel = "Google Play Store";
            // Outside Pakistan, with the store package installed, the test expects a toast saying
            // billing is not available, and nothing is marked purchased.
            shadowOf(reader.getPackageManager()).installPackage(store);
            new PaymentManager(reader.publicKey, "remove_ads", reader, reader, true).startOtcFlow("remove_ads", "", "Buy", "Remove the ads");
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Billing is not available on this device.", ShadowToast.getTextOfLatestToast());
            assertFalse(MainActivity.purchased);

            // In Pakistan with the store: a choice of Easy Paisa or the store.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Karachi"));
            new PaymentManager(reader.publicKey, "remove_ads", reader, reader, true).startOtcFlow("remove_ads", "", "Buy", "Remove the ads");
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
            // In Pakistan with the store present, a choice dialog appears whose message is
            // startOtcFlow's last argument. Its positive button takes the outlet route.
            assertEquals("Remove the ads", shadowOf(choice).getMessage().toString());
            choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(AddAccountActivity.class.getName(), nextStarted().getComponent().getClassName());

            // An order already placed opens the outlet screen.
            PrefsStore prefs = new PrefsStore(reader);
            // With a token under the product's "_PDTK" key and a value under "_PDEDE",
            // startOtcFlow skips the choice and the account steps and opens the outlet screen at
            // once, showing that token.
            prefs.putValue(PRODUCT + "_PDTK", "12345678");
            prefs.putValue(PRODUCT + "_PDEDE", "15 December 2026");
            new PaymentManager(reader.publicKey, "remove_ads", reader, reader, true).startOtcFlow("remove_ads", "", "Buy", "Remove the ads");
            EasyPaisaOTCActivity otc = open(EasyPaisaOTCActivity.class, nextStarted());
            assertTrue(text(otc, R.id.OrderDetails).contains("Payment Token: 12345678"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
