/*
 * Shows a product fetched from the server and takes its payment through Easy Paisa, either at an
 * outlet (OTC) or from a mobile account. onCreate picks the route first: with no stored user token
 * it opens the login screen, and with a stored payment token and order id it goes straight to the
 * OTC screen. Otherwise PurchaseCheckTask asks the server whether this purchase id is already
 * bought, and only if it is not does ProductDetailsTask load the product. Each network call runs
 * in an AsyncTask's doInBackground behind a progress dialog and hands UI work back through
 * runOnUiThread. Results are shared through PrefsStore keys prefixed with the purchase id, so the
 * payment requests read the price and product id that loadProductDetails saved.
 */
package com.zenlator.easypayas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseItemsActivity extends FragmentActivity implements
		GoogleApiClient.OnConnectionFailedListener {
	PrefsStore preferences;

	// Widgets
	TextView productNameView;
	TextView productPriceView;

	/**
	 * Starts as the "Token" extra and is replaced in onCreate by the stored user token when one
	 * exists; every server request sends it.
	 */
	String token;
	String applicationPurchaseId;
	/**
	 * Raw ANDROID_ID, sent as-is to the purchase check; hashedDeviceId hashes the same id for
	 * local keys instead.
	 */
	String deviceId;
	String mobileAccountNumber;

	GoogleApiClient googleApiClient;

	/**
	 * Builds a per-device key by hashing ANDROID_ID, a dash and the given value, so the same value
	 * gives a different key on another device.
	 */
	public String hashedDeviceId(String value) {
		String hashedDeviceId = md5Hex(Settings.Secure.getString(
				getContentResolver(), Settings.Secure.ANDROID_ID)
				+ "-" + value);
		return hashedDeviceId;
	}

	/**
	 * Returns the MD5 of the string's default-charset bytes as lowercase hex, or an empty string
	 * if MD5 is unavailable.
	 */
	public String md5Hex(String message) {
		String digest = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(message.getBytes());
			byte[] hash = md.digest();

			// converting byte array to Hexadecimal String
			StringBuilder sb = new StringBuilder(2 * hash.length);
			for (byte b : hash) {
				// Masking with 0xff turns the signed byte into 0..255 so %02x prints two digits,
				// e.g. byte -1 becomes "ff" and 10 becomes "0a"; 16 digest bytes give 32
				// characters.
				sb.append(String.format("%02x", b & 0xff));
			}

			digest = sb.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			digest = "";
		}
		return digest;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	/**
	 * Clears the stored login keys, including PDUT, which onCreate reads to decide whether the
	 * user is logged in, then signs out of Google and reopens account setup for the same purchase
	 * id.
	 */
	public void changeAccount() {
		preferences.putValue("PDU", "");
		preferences.putValue("PDP", "");
		preferences.putValue("PDUT", "");

		// Uses the client built at the end of onCreate.
		Auth.GoogleSignInApi.signOut(googleApiClient);

		Intent in = new Intent(this, AddAccountActivity.class);
		in.putExtra("ApplicationPurchaseID", (String) getIntent().getExtras().getString("ApplicationPurchaseID"));
		startActivity(in);
		finish();
	}

	 // ==============================================OTC FUNCTIONS
	 // START==============================================================
	 public void startOutletPayment(){
	 // The request runs on a worker thread; the task shows a non-cancelable dialog until it
	 // returns.
	 OtcOrderTask task = new OtcOrderTask();
	 task.execute();
	 }

	 public void openOtcScreen(){
	 Intent in = new Intent(this, EasyPaisaOTCActivity.class);
	 in.putExtra("ApplicationPurchaseID", (String)
	 getIntent().getExtras().getString("ApplicationPurchaseID"));
	 in.putExtra("Token", token);
	 startActivity(in);
	 finish();
	 }

	 /**
	  * Asks for the mobile account number in a dialog and starts the mobile account payment only
	  * when the input is accepted.
	  */
	 public void promptMobileAccount(){
	 final AlertDialog.Builder alert = new AlertDialog.Builder(this);
	 alert.setTitle("Easy Paisa");
	 alert.setMessage("Telenor Mobile Account Number");
	
	 // Set an EditText view to get user input
	 final EditText input = new EditText(this);
	 input.setInputType(InputType.TYPE_CLASS_NUMBER);
	 alert.setView(input);
	
	 alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	 public void onClick(DialogInterface dialog, int whichButton) {
	 Editable value = input.getText();
	 // Accepts 11 to 14 digits; e.g. a 10-digit entry fails the check and the dialog simply closes
	 // with no request and no message.
	 if(value.toString().length() > 10 && value.toString().length() < 15){
	 mobileAccountNumber = value.toString();
	 MobileAccountPaymentTask task = new MobileAccountPaymentTask();
	 task.execute();
	 }
	 }
	 });
	
	 alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	 public void onClick(DialogInterface dialog, int whichButton) {
	 // Canceled.
	 }
	 });
	
	 alert.show();
	 }
	
	 /**
	  * Called from OtcOrderTask.doInBackground, so it blocks on the network and must not run on
	  * the UI thread.
	  */
	 public void requestOtcOrder(){
	 String url = null;
	 try {
	 url = getString(R.string.app_url) + "APICall/EasyPaisaService";
	
	 // When no saved order id is used, the fallback joins the purchase id and stored UID, e.g.
	 // "P1" and "42" give "P1-42".
	 String orderId = (String)preferences
	 .getValue(applicationPurchaseId + "_PDOI")
	 != ""
	 ? (String) preferences.getValue(applicationPurchaseId
	 + "_PDOI")
	 : (String) applicationPurchaseId + "-"
	 + (String) preferences.getValue("UID");
	
	 final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
	 nameValuePairs.add(new BasicNameValuePair("token", token));
	 nameValuePairs.add(new BasicNameValuePair("PaymentType", "OTC"));
	 nameValuePairs.add(new BasicNameValuePair("orderId", orderId));
	 nameValuePairs.add(new BasicNameValuePair("mobileAccountNo", ""));
	 // Product id and price come from the keys loadProductDetails wrote for this purchase id.
	 nameValuePairs.add(new BasicNameValuePair("PurchaseID",
	 (String) preferences.getValue(applicationPurchaseId
	 + "_product_id")));
	 nameValuePairs.add(new BasicNameValuePair("PaymentAmount",
	 (String) preferences.getValue(applicationPurchaseId
	 + "_product_price")));
	
	 String jsonStr = HttpUtils.postForm(nameValuePairs, url);
	
	 try {
	 JSONObject json = new JSONObject(jsonStr);
	 String details = "";
	
	 // opt returns null for a missing field, so absent fields are stored as null rather than
	 // throwing.
	 String sessionRequest = (String) json.opt("responseCode");
	 String orderid = (String) json.opt("orderId");
	 String paymentToken = (String) json.opt("paymentToken");
	 String storeId = (String) json.opt("storeId");
	 String transactionDateTime = (String) json.opt("transactionDateTime");
	 String paymentTokenExpiry = (String) json.opt("paymentTokenExiryDateTime");
	 String paymentTokenExpiryEdited = (String) json.opt("paymentTokenExiryDateTimeEditted");
	
	 // Saves the payment token, order id and expiry fields under purchase-prefixed keys for the
	 // OTC screen to read.
	 preferences.putValue(applicationPurchaseId + "_PDTK", paymentToken);
	 preferences.putValue(applicationPurchaseId + "_PDOI", orderid);
	 preferences.putValue(applicationPurchaseId + "_PDRC", sessionRequest);
	 preferences.putValue(applicationPurchaseId + "_PDSI", storeId);
	 preferences.putValue(applicationPurchaseId + "_PDTD", transactionDateTime);
	 preferences.putValue(applicationPurchaseId + "_PDED", paymentTokenExpiry);
	 preferences.putValue(applicationPurchaseId + "_PDEDE", paymentTokenExpiryEdited);
	
	 details = "responseCode: " + sessionRequest + " Order ID : "
	 + orderid;
	
	 final String message = details;
	
	 // Opening the next screen must happen on the UI thread; it is reached only when the response
	 // parsed as JSON, otherwise the user stays here after the dialog closes.
	 runOnUiThread(new Runnable() {
	 @Override
	 public void run() {
	 openOtcScreen();
	 }
	 });
	 } catch (JSONException e) {
	 e.printStackTrace();
	 }
	 } catch (Exception e) {
	 }
	 }


	 /**
	  * Same service as the OTC request but with type "MA" and the number entered in
	  * promptMobileAccount; the order id is always built fresh as purchaseId-UID and no PurchaseID
	  * field is sent.
	  */
	 public void requestMobileAccountPayment(){
	 String url = null;
		 try {
			 url = getString(R.string.app_url) + "APICall/EasyPaisaService";
			 final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			 nameValuePairs.add(new BasicNameValuePair("token", token));
			 nameValuePairs.add(new BasicNameValuePair("PaymentType", "MA"));
			 nameValuePairs.add(new BasicNameValuePair("orderId", applicationPurchaseId + "-" + (String) preferences.getValue("UID")));
			 nameValuePairs.add(new BasicNameValuePair("mobileAccountNo",mobileAccountNumber));
			 nameValuePairs.add(new BasicNameValuePair("PaymentAmount",(String) preferences.getValue(applicationPurchaseId + "_product_price")));

			 String jsonStr = HttpUtils.postForm(nameValuePairs, url);

			 try {
				 JSONObject json = new JSONObject(jsonStr);
				 String details = "";
				 String sessionRequest = (String) json.opt("responseCode");
				 String orderid = (String) json.opt("orderId");
				 details = "responseCode: " + sessionRequest + " Order ID : " + orderid;
				 final String message = details;

				runOnUiThread(new Runnable(){
					public void run(){
					}
				});
			 } catch (JSONException e) {
			 e.printStackTrace();
			 }
		 } catch (Exception e) {
		 }
	 }
	 // ==============================================OTC FUNCTIONS
	 // END==============================================================

	public void loadProductDetails() {
		String url = null;

		try {
			url = getString(R.string.app_url) + "APICall/getProductDetailsWithIdentifier";

			final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("pidf", applicationPurchaseId));


			String jsonStr = HttpUtils.postForm(nameValuePairs, url);

			try {
				JSONObject json = new JSONObject(jsonStr);

				String sessionRequest = (String) json.opt("product_name");
				String product_id = (String) json.opt("id");
				String product_price = (String) json.opt("product_price");
				String product_image = (String) json.opt("product_image");
				String product_description = (String) json.opt("product_description");

				preferences.putValue(applicationPurchaseId + "_product_name", sessionRequest);
				preferences.putValue(applicationPurchaseId + "_product_id", product_id);
				preferences.putValue(applicationPurchaseId + "_product_price", product_price);
				// The image is stored as a full URL by prefixing the app base URL to the relative
				// path the server returns.
				preferences.putValue(applicationPurchaseId + "_product_image", getString(R.string.app_url) + product_image);
				preferences.putValue(applicationPurchaseId + "_product_description", product_description);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						productNameView.setText((String) preferences.getValue(applicationPurchaseId + "_product_name"));
						// Shows the price in the form "Rs.250/-" for a stored price of "250".
						productPriceView.setText("Rs." + (String) preferences.getValue(applicationPurchaseId + "_product_price")+ "/-");
						String imagePath = ((String) preferences.getValue(applicationPurchaseId + "_product_image").replace(" ", "%20"));
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true only when the server's "details" field is exactly "Purchased."; a missing field
	 * throws NullPointerException, which the outer catch swallows, so the result is false.
	 */
	public boolean checkPurchased() {
		String url = null;

		try {
			url = getString(R.string.app_url) + "APICall/CheckUserPurchases";


			final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("identifier", applicationPurchaseId));
			nameValuePairs.add(new BasicNameValuePair("deviceId", deviceId));

			String jsonStr = HttpUtils.postForm(nameValuePairs, url);

			try {
				JSONObject json = new JSONObject(jsonStr);
				String status = (String) json.opt("details");

				if (status.equals("Purchased.")) {
					String g_deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
					String uniqueKey = applicationPurchaseId + "-" + g_deviceId;
					// Marks the purchase locally under a key hashed with this device's id, plus a
					// general EP_PB flag.
					preferences.putValue(hashedDeviceId(applicationPurchaseId + "_PB"), "1");
					preferences.putValue("EP_PB", "1");
					return true;
				} else {
					return false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
		}

		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // hide the title bar
		setContentView(R.layout.activity_purchase_items);

		productNameView = (TextView) findViewById(R.id.AppName);
		productPriceView = (TextView) findViewById(R.id.AppPrice);

		// Both extras are read without a null check, so the activity needs an Intent carrying
		// extras.
		token = (String) getIntent().getExtras().getString("Token");
		applicationPurchaseId = (String) getIntent().getExtras().getString("ApplicationPurchaseID");
		deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		preferences = new PrefsStore(this);

		// check if user is logged In
		String userToken = preferences.getValue("PDUT");
		// finish() does not return from onCreate, so the steps below still run after the login
		// screen is started.
		if (userToken.equals("")) {

			// User is not logged in to open Login screen
			Intent in = new Intent(this, LoginActivity.class);
			in.putExtra("ApplicationPurchaseID", (String) getIntent().getExtras().getString("ApplicationPurchaseID"));
			startActivity(in);
			finish();

		} else {
			token = userToken;
			// User is logged in.
		}

		// Checks the unprefixed PDTK and PDOI keys; if both are non-empty the user is sent to the
		// OTC screen with the current token.
		if (!preferences.getValue("PDTK").equals("")
				&& !preferences.getValue("PDOI").equals("")) {
			Intent in = new Intent(this, EasyPaisaOTCActivity.class);
			in.putExtra(
					"ApplicationPurchaseID",
					(String) getIntent().getExtras().getString(
							"ApplicationPurchaseID"));
			in.putExtra("Token", token);
			startActivity(in);
			finish();
		}

		Button purchaseBtn = (Button) findViewById(R.id.Buy);
		purchaseBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				 String selectedItem = ((Spinner)findViewById(R.id.spinner)).getSelectedItem().toString();
				 // Only the exact spinner text "Easy Paisa Outlet" selects outlet payment; any
				 // other selection asks for a mobile account number.
				 if(selectedItem.equals("Easy Paisa Outlet"))
				 {
				 startOutletPayment();
				 }
				 else
				 {
				 promptMobileAccount();
				 }
			}
		});

		Button changeAccount = (Button) findViewById(R.id.ChangeAccount);
		changeAccount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeAccount();
			}
		});

		// Starts the purchase check whose completion either closes the activity or loads product
		// details.
		new PurchaseCheckTask().execute();

		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.build();
		// build api client
		googleApiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();

	}

	/**
	 * Runs checkPurchased off the UI thread and chains the next step in onPostExecute, which runs
	 * on the UI thread.
	 */
	private class PurchaseCheckTask extends AsyncTask<String, Void, Void> {
		ProgressDialog progressDialog = new ProgressDialog(PurchaseItemsActivity.this);
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask orders these calls so the
		 * value is visible there.
		 */
		Boolean purchased = false;

		protected void onPreExecute() {
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setCancelable(false);
			this.progressDialog.setMessage("Loading...");
			this.progressDialog.show();
		}

		@Override
		protected Void doInBackground(final String... args) {
			purchased = checkPurchased();
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			// The dismissal is guarded so that a failure there is only logged and the next step
			// still runs.
			try{
				this.progressDialog.dismiss();
			}catch(Exception e){
				e.printStackTrace();
			}

			// Product details are loaded only when the item is not already bought; a purchased
			// item closes the screen.
			if (!purchased) {
				ProductDetailsTask task = new ProductDetailsTask();
				task.execute();
			} else {
				finish();
			}
		}

		@Override
		protected void onProgressUpdate(final Void... values) {
		}

	}


	/**
	 * Wraps loadProductDetails in a worker thread behind a non-cancelable loading dialog.
	 */
	private class ProductDetailsTask extends AsyncTask<String, Void, Void> {
		ProgressDialog progressDialog = new ProgressDialog(PurchaseItemsActivity.this);

		protected void onPreExecute() {
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setCancelable(false);
			this.progressDialog.setMessage("Loading...");
			this.progressDialog.show();
		}

		@Override
		protected Void doInBackground(final String... args) {
			loadProductDetails();
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			try{
				this.progressDialog.dismiss();
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(final Void... values) {
		}

	}

	/**
	 * Wraps requestOtcOrder; the OTC screen is opened from inside that method, not from
	 * onPostExecute.
	 */
	private class OtcOrderTask extends AsyncTask<String, Void, Void> {
		ProgressDialog progressDialog = new ProgressDialog(PurchaseItemsActivity.this);

		protected void onPreExecute() {
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setCancelable(false);
			this.progressDialog.setMessage("Loading...");
			this.progressDialog.show();
		}

		@Override
		protected Void doInBackground(final String... args) {
			requestOtcOrder();
		return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			try{
				this.progressDialog.dismiss();
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(final Void... values) {
		}

	}

	/**
	 * Wraps requestMobileAccountPayment; mobileAccountNumber must already be set by the prompt
	 * before execute.
	 */
	private class MobileAccountPaymentTask extends AsyncTask<String, Void, Void> {
		ProgressDialog progressDialog = new ProgressDialog(PurchaseItemsActivity.this);

		protected void onPreExecute() {
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setCancelable(false);
			this.progressDialog.setMessage("Loading...");
			this.progressDialog.show();
		}

		@Override
		protected Void doInBackground(final String... args) {
			requestMobileAccountPayment();
		return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			try{
				this.progressDialog.dismiss();
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(final Void... values) {
		}

	}

}
