/*
 * Drives account setup through Google Sign-In and a chain of server requests. When PDU and PDP are
 * already stored, onCreate goes straight to navigateAfterLogin. Otherwise the sign-in button opens
 * the Google sign-in screen, and its result fills the userEmail and userPassword fields that every
 * later request reads. startLoginCheck asks the server for a token: on success it saves the
 * credentials and opens PurchaseItemsActivity; otherwise checkUserName decides whether to create a
 * user, ask for a mobile number again, or update the existing account's password. Each request
 * runs in its own AsyncTask, and UI work that follows a response is posted back with
 * runOnUiThread.
 */
package com.zenlator.easypayas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives sign-in button clicks through onClick and Google API connection failures through
 * onConnectionFailed, because enableAutoManage in onCreate registers this activity as the failure
 * listener.
 */
public class AddAccountActivity
        extends FragmentActivity
        implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Created in onCreate, so every method and task that reads or writes the PDU, PDP, PDUT and
     * UID keys expects onCreate to have run first.
     */
    PrefsStore prefs;
    /**
     * Shown by startSignIn and dismissed by handleSignInResult or onConnectionFailed; each
     * AsyncTask below declares its own dialog with the same name, which hides this one inside the
     * task.
     */
    ProgressDialog progressDialog;
    /**
     * Tags the sign-in intent so onActivityResult can tell its result apart from any other result
     * this activity receives.
     */
    int signInRequestCode = 111;
    GoogleApiClient googleApiClient;
    String logTag = "GoogleSignInTest";
    /**
     * The three fields below are shared state: handleSignInResult and the mobile number dialog
     * write them on the UI thread, and the request methods read them on AsyncTask background
     * threads.
     */
    String userEmail = "";
    String userPassword = "";
    String contactNumber = "";

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for any other request code pass through untouched after the super call.
        if (requestCode == signInRequestCode) {
            final GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            handleSignInResult(result);
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.sign_in_button:
                startSignIn();
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_signup_google_play);

        prefs = new PrefsStore(this);

        progressDialog = new ProgressDialog(this);

        // A user whose stored name and password are both non-empty skips sign-in; whether they
        // reach LoginActivity or PurchaseItemsActivity depends on PDUT inside navigateAfterLogin.
        if (!prefs.getValue("PDU").equals("") && !prefs.getValue("PDP").equals(""))
            navigateAfterLogin();

        findViewById(R.id.sign_in_button).setOnClickListener(this);

        Button btnLogin = (Button) findViewById(R.id.buttonExistingAccount);
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                navigateAfterLogin();
            }
        });

        // Only the email is requested on top of the default sign-in options; handleSignInResult
        // reads both the email and the ID token from the returned account.
        final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connection to this activity's lifecycle and sends
        // failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {

        // Only the sign-in dialog is closed here; the user stays on this screen and can press the
        // button again.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleSignInResult(final GoogleSignInResult result) {
        Log.d(logTag, "handleSignInResult:" + result.isSuccess());

        // The dialog is dismissed on both branches, so a failed or cancelled sign-in leaves the
        // screen usable with no further action.
        if (result.isSuccess()) {
            final GoogleSignInAccount acct = result.getSignInAccount();

            Log.w(logTag, "Logged In:" + acct.getId());
            Log.w(logTag, "Logged In:" + acct.getEmail());
            Log.w(logTag, "Logged In:" + acct.getDisplayName());

            // The account's ID token becomes the password sent to every server call below, and is
            // later stored under PDP.
            userEmail = acct.getEmail();
            userPassword = acct.getIdToken();

            try {
                progressDialog.dismiss();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // Runs only after the fields above are set, since TokenRequestTask reads them from its
            // background thread.
            startLoginCheck();
        } else {

            try {
                progressDialog.dismiss();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Accepts exactly ten characters starting with '3': "3123456789" passes, while "03123456789"
     * fails on length and "4123456789" on the first digit. An empty string fails the length test
     * before charAt is reached.
     */
    public boolean isValidMobileNumber(final String strMobileNumber) {
        return strMobileNumber.length() == 10 && strMobileNumber.charAt(0) == '3';
    }

    public void startSignIn() {
        // The progress dialog is shown after startActivityForResult returns; it is closed in
        // handleSignInResult once the result arrives, or in onConnectionFailed.
        final Intent intent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);

        startActivityForResult(intent, signInRequestCode);

        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");

        progressDialog.show();
    }

    /**
     * Reads the stored token under PDUT; an empty value sends the user to LoginActivity, anything
     * else opens PurchaseItemsActivity with that token. Both branches finish this activity.
     */
    public void navigateAfterLogin() {

        final String strToken = prefs.getValue("PDUT");

        if (strToken.equals("")) {

            final Intent intent = new Intent(this, LoginActivity.class);

            // getIntent().getExtras() must be non-null here, so this activity has to be launched
            // with extras; the same holds for every other place that forwards
            // ApplicationPurchaseID.
            intent.putExtra("ApplicationPurchaseID", getIntent().getExtras().getString("ApplicationPurchaseID"));

            startActivity(intent);

            finish();
        } else {

            final Intent intent = new Intent(this, PurchaseItemsActivity.class);

            intent.putExtra("ApplicationPurchaseID", getIntent().getExtras().getString("ApplicationPurchaseID"));
            intent.putExtra("Token", strToken);

            startActivity(intent);

            finish();
        }
    }

    public void startLoginCheck() {
        Log.w(logTag, "Start Login Check ...");

        // requestToken then runs on the task's background thread, not on the UI thread.
        new TokenRequestTask().execute();
    }

    /**
     * Runs on a background thread. It posts the signed-in email and ID token to APICall/getToken
     * and branches on the JSON status. On "Success" it stores PDU, PDP, PDUT and UID, opens
     * PurchaseItemsActivity with the token and finishes. Any other status starts
     * UserNameCheckTask. Parse errors and every other exception, including a network failure, end
     * in HttpUtils.reportFailure.
     */
    public void requestToken() {
        final String strUserName = userEmail;
        final String strPassword = userPassword;

        try {
            final List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);

            pairs.add(new BasicNameValuePair("username", strUserName));
            pairs.add(new BasicNameValuePair("password", strPassword));

            final String strResponse = HttpUtils.postForm(
                    pairs, getString(R.string.app_url) + "APICall/getToken");

            try {
                final JSONObject jsonObject = new JSONObject(strResponse);

                // opt returns null for a missing key, so a reply without "status" makes the equals
                // call below throw; that NullPointerException falls to the outer catch and
                // reportFailure.
                final String strStatus = (String) jsonObject.opt("status");
                final String strDetails = (String) jsonObject.opt("details");
                final String strUserID = (String) jsonObject.opt("user_id");

                if (strStatus.equals("Success")) {

                    final Intent intent = new Intent(this, PurchaseItemsActivity.class);

                    intent.putExtra("ApplicationPurchaseID", getIntent().getExtras().getString("ApplicationPurchaseID"));
                    // The "details" value of a successful reply is the token, passed as the Token
                    // extra and saved under PDUT.
                    intent.putExtra("Token", strDetails);

                    prefs.putValue("PDU", strUserName);
                    prefs.putSecret("PDP", strPassword);
                    prefs.putValue("PDUT", strDetails);
                    prefs.putValue("UID", strUserID);

                    startActivity(intent);

                    finish();

                    // The toast is posted to the UI thread because this code runs in
                    // doInBackground.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            Toast.makeText(AddAccountActivity.this, "User Successfully Logged In.", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {

                    // The new task is started from the UI thread through runOnUiThread rather than
                    // directly from this background thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            new UserNameCheckTask().execute();
                        }
                    });
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                HttpUtils.reportFailure(this);
            }
        } catch (Exception e) {
            HttpUtils.reportFailure(this);
        }
    }

    /**
     * Each press of Ok with an invalid number opens a fresh dialog, so the user is asked again as
     * many times as needed; Cancel ends the flow with no request sent.
     */
    public void showMobileNumberDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Enter Mobile Number To Create Account");
        alert.setMessage("Enter Mobile Number (3XXXXXXXXX)");

        final EditText input = new EditText(this);

        // Limits the keyboard to digits; isValidMobileNumber still enforces the length and first
        // digit.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
                final Editable strTaskName = input.getText();

                if (isValidMobileNumber(strTaskName.toString())) {
                    // Stored before ContactCheckTask starts, because checkUserName reads
                    // contactNumber on its background thread.
                    contactNumber = strTaskName.toString();

                    new ContactCheckTask().execute();
                } else
                    showMobileNumberDialog();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
            }
        });

        alert.show();
    }

    /**
     * Posts the email and contact to APICall/CheckUserName. When reached from requestToken,
     * contactNumber is still empty, so the contact sent is "0"; after the dialog, "3123456789" is
     * sent as "03123456789". The response picks the next step: "Success" starts CreateUserTask,
     * and a "details" message of a taken contact or email reopens the number dialog or starts
     * UpdatePasswordTask. Any other failure message leads to no further step.
     */
    public void checkUserName() {
        final String strUserName = userEmail;
        final String strPassword = userPassword;

        try {
            final List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);

            pairs.add(new BasicNameValuePair("name", userEmail));
            pairs.add(new BasicNameValuePair("contact", "0" + contactNumber));

            final String strResponse = HttpUtils.postForm(
                    pairs, getString(R.string.app_url) + "APICall/CheckUserName");

            try {
                final JSONObject jsonObject = new JSONObject(strResponse);

                final String strStatus = (String) jsonObject.opt("status");
                final String strDetails = (String) jsonObject.opt("details");

                // strDetails is read inside the Runnable below only on this failure branch; if
                // "details" is missing there, its equals call throws on the UI thread, not inside
                // this try.
                if (strStatus.equals("Success")) {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            new CreateUserTask().execute();
                        }
                    });

                    Log.w(logTag, "User Can SignUp");
                } else {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Both checks are independent ifs; since each compares the same string
                            // to a different literal, at most one of them fires.
                            if (strDetails.equals("Contact Already exists."))
                                showMobileNumberDialog();

                            if (strDetails.equals("Email Already exists.")) {

                                Toast.makeText(AddAccountActivity.this, "Email Address Already Registered to Acme ID Upgrading to Google Sign In.", Toast.LENGTH_SHORT).show();

                                new UpdatePasswordTask().execute();
                            }
                        }
                    });
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                HttpUtils.reportFailure(this);
            }
        } catch (Exception e) {
            HttpUtils.reportFailure(this);
        }
    }

    /**
     * Posts the new account to APICall/CreateUser with isGoogle set to "1". On success it saves
     * PDU and PDP and restarts this activity; on failure it toasts the server's "details" text.
     */
    public void createUser() {

        try {

            final List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);

            pairs.add(new BasicNameValuePair("name", URLEncoder.encode(userEmail, "UTF-8")));
            pairs.add(new BasicNameValuePair("email", userEmail));
            pairs.add(new BasicNameValuePair("password", userPassword));
            pairs.add(new BasicNameValuePair("contact", contactNumber));
            pairs.add(new BasicNameValuePair("isGoogle", "1"));

            final String strResponse = HttpUtils.postForm(
                    pairs, getString(R.string.app_url) + "APICall/CreateUser");

            try {
                final JSONObject jsonObject = new JSONObject(strResponse);

                final String strStatus = (String) jsonObject.opt("status");
                final String strDetails = (String) jsonObject.opt("details");

                if (strStatus.equals("Success")) {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            prefs.putValue("PDU", userEmail);
                            prefs.putSecret("PDP", userPassword);
                        }
                    });

                    // NEW_TASK with CLEAR_TOP starts a fresh instance of this activity carrying
                    // ApplicationPurchaseID; its onCreate calls navigateAfterLogin whenever PDU
                    // and PDP read back non-empty.
                    final Intent intent = new Intent(this, AddAccountActivity.class);

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    intent.putExtra("ApplicationPurchaseID", getIntent().getExtras().getString("ApplicationPurchaseID"));

                    startActivity(intent);

                    finish();
                } else {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(AddAccountActivity.this, strDetails, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                HttpUtils.reportFailure(this);
            }
        } catch (Exception e) {
            HttpUtils.reportFailure(this);
        }
    }

    /**
     * Mirrors createUser against APICall/UpdateUserPassword, used when checkUserName reports the
     * email as already registered. Success saves PDU and PDP and restarts this activity; failure
     * toasts the server's "details" text.
     */
    public void updateUserPassword() {

        try {

            final List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);

            // Here the encoding is reversed from createUser: email is URL-encoded and name is sent
            // raw. contactNumber may still be empty when this runs straight after requestToken.
            pairs.add(new BasicNameValuePair("email", URLEncoder.encode(userEmail, "UTF-8")));
            pairs.add(new BasicNameValuePair("name", userEmail));
            pairs.add(new BasicNameValuePair("password", userPassword));
            pairs.add(new BasicNameValuePair("contact", contactNumber));
            pairs.add(new BasicNameValuePair("isGoogle", "1"));

            final String strResponse = HttpUtils.postForm(
                    pairs, getString(R.string.app_url) + "APICall/UpdateUserPassword");

            try {
                final JSONObject jsonObject = new JSONObject(strResponse);

                final String strStatus = (String) jsonObject.opt("status");
                final String strDetails = (String) jsonObject.opt("details");

                if (strStatus.equals("Success")) {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            prefs.putValue("PDU", userEmail);
                            prefs.putSecret("PDP", userPassword);
                        }
                    });

                    final Intent intent = new Intent(this, AddAccountActivity.class);

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    intent.putExtra("ApplicationPurchaseID", getIntent().getExtras().getString("ApplicationPurchaseID"));

                    startActivity(intent);

                    finish();
                } else {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(AddAccountActivity.this, strDetails, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                HttpUtils.reportFailure(this);
            }
        } catch (Exception e) {
            HttpUtils.reportFailure(this);
        }
    }

    /**
     * Wraps requestToken with a blocking progress dialog; onPreExecute and onPostExecute run on
     * the UI thread, so the dialog is shown and dismissed there while the request runs in
     * doInBackground.
     */
    private class TokenRequestTask extends AsyncTask<String, Void, Void> {

        /**
         * One dialog per task instance; AsyncTask instances run only once, so each execute call
         * above uses a new task and a new dialog.
         */
        ProgressDialog progressDialog = new ProgressDialog(AddAccountActivity.this);

        @Override
        protected Void doInBackground(final String... params) {
            Log.i("PDMS", "doInBackground");

            requestToken();

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            Log.i("PDMS", "onPostExecute");

            // requestToken may already have called finish() by this point; any exception from
            // dismiss is printed rather than passed on.
            try {
                progressDialog.dismiss();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            Log.i("PDMS", "onPreExecute");

            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");

            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(final Void... values) {
            Log.i("PDMS", "onProgressUpdate");
        }
    }

    /**
     * Started from the mobile number dialog after a valid number is stored; it runs the same
     * checkUserName call as UserNameCheckTask, now with the entered contact.
     */
    private class ContactCheckTask extends AsyncTask<String, Void, Void> {

        ProgressDialog progressDialog = new ProgressDialog(AddAccountActivity.this);

        @Override
        protected Void doInBackground(final String... params) {
            Log.i("PDMS", "doInBackground");

            checkUserName();

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            Log.i("PDMS", "onPostExecute");

            try {
                progressDialog.dismiss();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            Log.i("PDMS", "onPreExecute");

            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");

            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(final Void... values) {
            Log.i("PDMS", "onProgressUpdate");
        }
    }

    /**
     * Started when requestToken gets a non-success status, before any mobile number has been
     * entered.
     */
    private class UserNameCheckTask extends AsyncTask<String, Void, Void> {

        ProgressDialog progressDialog = new ProgressDialog(AddAccountActivity.this);

        @Override
        protected Void doInBackground(final String... params) {
            Log.i("PDMS", "doInBackground");

            checkUserName();

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            Log.i("PDMS", "onPostExecute");

            try {
                progressDialog.dismiss();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            Log.i("PDMS", "onPreExecute");

            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");

            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(final Void... values) {
            Log.i("PDMS", "onProgressUpdate");
        }
    }

    /**
     * Started by checkUserName on a "Success" reply; createUser runs in the background while this
     * task's dialog blocks the screen.
     */
    private class CreateUserTask extends AsyncTask<String, Void, Void> {

        ProgressDialog progressDialog = new ProgressDialog(AddAccountActivity.this);

        @Override
        protected Void doInBackground(final String... params) {
            Log.i("PDMS", "doInBackground");

            createUser();

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            Log.i("PDMS", "onPostExecute");

            try {
                progressDialog.dismiss();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            Log.i("PDMS", "onPreExecute");

            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");

            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(final Void... values) {
            Log.i("PDMS", "onProgressUpdate");
        }
    }

    /**
     * Started by checkUserName when the email is already registered; updateUserPassword runs in
     * the background behind this task's own progress dialog.
     */
    private class UpdatePasswordTask extends AsyncTask<String, Void, Void> {

        ProgressDialog progressDialog = new ProgressDialog(AddAccountActivity.this);

        @Override
        protected Void doInBackground(final String... params) {
            Log.i("PDMS", "doInBackground");

            updateUserPassword();

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            Log.i("PDMS", "onPostExecute");

            try {
                progressDialog.dismiss();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            Log.i("PDMS", "onPreExecute");

            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");

            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(final Void... values) {
            Log.i("PDMS", "onProgressUpdate");
        }
    }
}
