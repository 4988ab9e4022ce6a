/*
 * Login screen that fills in the stored user name and password and, on click, posts them as form
 * fields to the server's getToken call on an AsyncTask. On status "Success" it stores the user
 * name, the password as a secret, the returned token and the user id, then opens
 * PurchaseItemsActivity with the token and the ApplicationPurchaseID this screen was started with.
 * Any other status shows the server's details text as an error on the password field. An
 * unreadable reply or any thrown error goes to HttpUtils.reportFailure. The sign-up button
 * forwards the same purchase id to SignupActivity.
 */
package com.zenlator.easypayas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	PrefsStore prefs;
	/**
	 * Set by the click handler on the UI thread just before the task starts, then read by login on
	 * the background thread.
	 */
	String username, password;

	/**
	 * Runs on the AsyncTask's background thread, so any view change here goes through
	 * runOnUiThread.
	 */
	public void login() {
		try {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
			pairs.add(new BasicNameValuePair("username", username));
			pairs.add(new BasicNameValuePair("password", password));

			String response = HttpUtils.postForm(pairs, getString(R.string.app_url) + "APICall/getToken");

			try {
				JSONObject json = new JSONObject(response);
				// When "status" is missing, opt returns null and status.equals throws
				// NullPointerException. That exception is caught by the outer catch and reported
				// as a failure, the same as a network error.
				final String status = (String) json.opt("status");
				final String details = (String) json.opt("details");
				if (status.equals("Success")) {
					prefs.putValue("PDU", username);
					prefs.putSecret("PDP", password);
					prefs.putValue("PDUT", details);
					prefs.putValue("UID", (String) json.opt("user_id"));

					Intent intent = new Intent(this, PurchaseItemsActivity.class);
					// Forwards the purchase id so the next screen works on the same item.
					intent.putExtra("ApplicationPurchaseID", getIntent().getExtras().getString("ApplicationPurchaseID"));
					intent.putExtra("Token", details);
					startActivity(intent);
					finish();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							EditText Password = (EditText) findViewById(R.id.Password);
							Password.requestFocus();
							Password.setError(details);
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		prefs = new PrefsStore(this);

		final EditText Name = (EditText) findViewById(R.id.UserName);
		final EditText Password = (EditText) findViewById(R.id.Password);
		Name.setText(prefs.getValue("PDU"));
		Password.setText(prefs.getSecret("PDP"));

		Button buttonLogin = (Button) findViewById(R.id.buttonLogin);
		buttonLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				username = Name.getText().toString();
				password = Password.getText().toString();
				// A new task is needed for each click because an AsyncTask can run only once.
				new LoginTask().execute();
			}
		});

		Button buttonSignup = (Button) findViewById(R.id.buttonSignup);
		buttonSignup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
				intent.putExtra("ApplicationPurchaseID", getIntent().getExtras().getString("ApplicationPurchaseID"));
				startActivity(intent);
				finish();
			}
		});
	}

	private class LoginTask extends AsyncTask<String, Void, Void> {
		ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this);

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("Loading...");
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			login();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Any exception from dismiss is only printed, so it never reaches the caller.
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
