/*
 * Decides how the user pays for an item, either through Google Play via PaymentGateway or through
 * the Easy Paisa screens, and records whether it is paid. checkPayment or startOtcFlow must run
 * first, because they set appPackageId and easyPayId, which the gateway callbacks use. Each check
 * stores "1" or "0" under encryptId(easyPayId + "_PB") and tells the PaymentCallback. startOtcFlow
 * either opens EasyPaisaOTCActivity directly or runs PlayStoreCheckTask, which routes the user by
 * detected country and by whether the Play Store is present.
 */
package com.zenlator.easypayas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TimeZone;

import com.zenlator.billing.PaymentGateway;
import com.zenlator.billing.PaymentResult;

public class PaymentManager implements PaymentGateway.PaymentGatewayListener {

	/**
	 * easyPayId stays null until checkPayment or startOtcFlow assigns it, so a callback before
	 * then builds its key from "null_PB".
	 */
	public String purchaseId, appPackageId, secondaryId, easyPayId, verificationState, dialogMessage, dialogTitle;
	private PaymentCallback listener;
	/**
	 * Static, so each showPaymentDialog call replaces the builder shared by every PaymentManager.
	 */
	public static AlertDialog.Builder alertBuilder;
	public boolean checkCountry;
	PaymentGateway gateway;
	Activity activity;


	public PaymentManager(String purchaseId, String appPackageId, Activity activity, PaymentCallback listener, boolean checkCountry) {
		this.checkCountry = checkCountry;
		this.listener = listener;
		this.activity = activity;
		this.purchaseId = purchaseId;
		this.appPackageId = appPackageId;
		// The gateway reports back to this object through the PaymentGatewayListener callbacks
		// below.
		gateway =  new PaymentGateway(this.activity, purchaseId, this);
	}

	

	
	/**
	 * Returns "PK" when the network country ISO contains "pk" or "AF", or when the default zone's
	 * display name contains "Pakistan" or "Afghanistan". Returns "" when the ISO is empty and the
	 * zone name contains "GMT", and "Other" in any other case. For example, ISO "us" with "Pacific
	 * Standard Time" gives "Other", and ISO "" with "GMT+05:00" gives "". Callers only compare the
	 * result with "PK".
	 */
	public static String detectCountry(Context context, ProgressDialog progress) {
		TimeZone tz = TimeZone.getDefault();

		TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = manager.getNetworkCountryIso();

		String tzName = tz.getDisplayName();

		// Order matters: an empty ISO with a "Pakistan" zone name returns "PK" here before the GMT
		// test is reached.
		if(iso.contains("pk")) {
			return "PK";
		}else if(tzName.contains("Pakistan")) {
			return "PK";
		}else if(iso.contains("AF")) {
			return "PK";
		}else if(tzName.contains("Afghanistan")) {
			return "PK";
		}else if(iso.equals("") && tzName.contains("GMT")) {
			return "";
		}else if(iso.contains("pk")) {
			return "PK";
		}else if(tzName.contains("Pakistan")) {
			return "PK";
		}else if(iso.contains("AF")) {
			return "PK";
		}else if(tzName.contains("Afghanistan")) {
			return "PK";
		}
		else {
			return "Other";
		}
		
	}

	/**
	 * True only when the "com.android.vending" package exists and its label is non-null and not
	 * "Market"; a missing package gives false through NameNotFoundException.
	 */
	public static boolean isPlayStoreInstalled(Context cntx) {
	    PackageManager manager = cntx.getPackageManager();
	    boolean isInstalled = false;
	    try {
	        PackageInfo info = manager.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
	        String label = (String) info.applicationInfo.loadLabel(manager);
	        isInstalled = (label != null && !label.equals("Market"));
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        isInstalled = false;
	    }
	    return isInstalled;
	}
	
	/**
	 * The positive button opens AddAccountActivity for easyPayId and the negative one starts a
	 * Google Play purchase of appPackageId, so both fields must be set before the dialog is shown.
	 */
	private void showPaymentDialog(Context context) {
		// Alert dialog for selecting payment gateway
		String title = dialogTitle;
		String msg = "" + dialogMessage;
	    alertBuilder = new AlertDialog.Builder(activity);
		alertBuilder.setTitle(title);
        alertBuilder.setMessage(msg);
        alertBuilder.setPositiveButton("Easy Paisa", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	Intent addAccountIntent = new Intent(activity, AddAccountActivity.class);
				addAccountIntent.putExtra("ApplicationPurchaseID", String.valueOf(easyPayId));
				activity.startActivity(addAccountIntent);
            }
        });
         
        alertBuilder.setNegativeButton("Google Play", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                 gateway.purchase(activity, appPackageId);
            }
        });
        alertBuilder.show();
	}
	
	/**
	 * A stored "EP_PB" of "1" short-circuits: the listener gets onPaymentChecked(true) at once and
	 * the gateway isn't asked. Otherwise the gateway's isPurchased decides, and the listener isn't
	 * called here. Either way the outcome is stored as "1" or "0" under the hashed easyPayId key
	 * and returned.
	 */
	public Boolean checkPayment(String appPackageId, String secondaryId) {
		String appPackageName = activity.getApplicationContext().getPackageName();
		this.appPackageId = appPackageId;
		this.secondaryId = secondaryId;
		Log.d("***** Easy Pay Id *****", appPackageName + "." + appPackageId);
		// Example: package "com.example.app" and appPackageId "pro" give "com.example.app.pro".
		easyPayId = appPackageName + "." +appPackageId;
		boolean status = false;
		
		PrefsStore prefs = new PrefsStore(activity);
		if(prefs.getValueOrDefault("EP_PB", "0").equals("1")) {
			status = true;
			if(listener != null) listener.onPaymentChecked(true);
		}
		else {
			status = gateway.isPurchased(this.appPackageId);
		}
		if(status) {
			prefs.putValue(encryptId(easyPayId + "_PB"), "1");
		}
		else {
			prefs.putValue(encryptId(easyPayId + "_PB"), "0");
		}
		return status;
	}
	
	
	
	/**
	 * Returns 32 lowercase hex digits: the MD5 of the device's ANDROID_ID, a dash and id. The same
	 * id therefore maps to a different key on another device.
	 */
	public String encryptId(String id) {
		String encryptedPath = "";
		String androidID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID); 
		encryptedPath = md5Hex(androidID + "-" + id);
		return encryptedPath;
	
	}
	
	
	@Override
	public void onPurchasesRestored() {
		// Stores the outcome the same way checkPayment does, then calls onPaymentSuccess whether
		// or not the item turned out to be purchased.
		boolean status = gateway.isPurchased(appPackageId);
		PrefsStore prefs = new PrefsStore(activity);
		if(prefs.getValueOrDefault("EP_PB", "0").equals("1")) {
			status = true;
		}
		if(status) {
			prefs.putValue(encryptId(easyPayId + "_PB"), "1");
		}
		else {
			prefs.putValue(encryptId(easyPayId + "_PB"), "0");
		}
		if(listener != null) listener.onPaymentSuccess();
	}
	@Override
	public void onBillingError(int arg0, Throwable arg1) {
		gateway.isPurchased(appPackageId);
		PrefsStore prefs = new PrefsStore(activity);
		// Sets "SHOULDVERFIY" to "1" before passing the gateway's error code and throwable on
		// unchanged.
		prefs.putValue("SHOULDVERFIY", "1");
		if(listener != null) listener.onError(arg0, arg1);
	}
	@Override
	public void onProductPurchased(String arg0, PaymentResult arg1) {
		// Only a purchased result reaches onPaymentResult. When neither the gateway nor "EP_PB"
		// confirms the purchase, "0" is stored and the listener hears nothing.
		boolean status = gateway.isPurchased(arg0);
		PrefsStore prefs = new PrefsStore(activity);
		if(prefs.getValueOrDefault("EP_PB", "0").equals("1")) {
			status = true;
		}
		if(status) {
			prefs.putValue(encryptId(easyPayId + "_PB"), "1");

			if(listener != null) listener.onPaymentResult(arg0, arg1);
		}
		else {
			prefs.putValue(encryptId(easyPayId + "_PB"), "0");			
		}
	}

	
	
	public void startOtcFlow(String appPackageId, String secondaryId, String title, String message) {
		PrefsStore prefs = new PrefsStore(activity);
		String appPackageName = activity.getApplicationContext().getPackageName();
		dialogTitle = title;
		dialogMessage = message;
		this.appPackageId = appPackageId;
		this.secondaryId = secondaryId;
		easyPayId = appPackageName + "." + appPackageId;
		// getValue returns "" for a missing key, so the task runs whenever either value is absent
		// or empty. Only when both are present does EasyPaisaOTCActivity open straight away.
		if(prefs.getValue(easyPayId + "_PDTK").equals("") || prefs.getValue(easyPayId + "_PDEDE").equals("")) {
			PlayStoreCheckTask loadPost = new PlayStoreCheckTask();
			// The task gets copies of these fields, but its Google Play branch reads the outer
			// gateway.
			loadPost.setup(gateway, this.appPackageId, this.secondaryId, this.purchaseId, this.easyPayId);
			loadPost.execute();
		}
		else {
			Intent addAccountIntent = new Intent(activity, EasyPaisaOTCActivity.class);
			addAccountIntent.putExtra("ApplicationPurchaseID", String.valueOf(easyPayId));
			activity.startActivity(addAccountIntent);
		}
	}
		
	public interface PaymentCallback {
		void onPaymentResult(String purchaseId, PaymentResult result);
		void onPaymentChecked(Boolean paid);
		void onPaymentSuccess();
		void onVerificationComplete();
		void onError(int var, Throwable error);
	}

	/**
	 * Hashes the platform-default bytes of message and hex-encodes each digest byte. 0xFF & b
	 * turns a negative byte such as -1 into 255 ("ff"), and the loop pads single digits, so 0x0A
	 * becomes "0a" and each byte gives two characters. Returns "" if MD5 is unavailable.
	 */
	public String md5Hex (String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            byte[] digest = md.digest();
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                String h = Integer.toHexString(0xFF & b);
                while (h.length() < 2)
                    h = "0" + h;
                hex.append(h);
            }
            message = hex.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
        return message;
    }

	public void resetGateway() {
		gateway.reset();
	}

	@Override
	public void onBillingInitialized() {
		// Starts true so that the "EP_PB" path stores "1" without asking the gateway;
		// onVerificationComplete is called last on both paths.
		boolean status = true;
		PrefsStore prefs = new PrefsStore(activity);
		if(prefs.getValueOrDefault("EP_PB", "0").equals("1")) {
			if(listener != null) listener.onPaymentChecked(true);
		}
		else {
			status = gateway.isPurchased(appPackageId);
		}
		if(status) {
			prefs.putValue(encryptId(easyPayId + "_PB"), "1");
		}
		else {
			prefs.putValue(encryptId(easyPayId + "_PB"), "0");
		}

		if(listener != null) listener.onVerificationComplete();
	}




	/**
	 * Chooses the payment route off the UI thread and posts UI work back with runOnUiThread. The
	 * progress dialog is shown and dismissed only when both the network ISO and the zone display
	 * name are empty.
	 */
	private class PlayStoreCheckTask extends AsyncTask<String, Void, Void> {
	    PaymentGateway gateway;
	    public String appPackageId, secondaryId, purchaseId, easyPayId;
	    ProgressDialog progressDialog = new ProgressDialog(activity);

	    @Override
	    protected void onPreExecute() {
	    	TimeZone tz = TimeZone.getDefault();
			TelephonyManager manager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
			String iso = manager.getNetworkCountryIso();
			String tzName = tz.getDisplayName();
			if(iso.equals("") && tzName.equals("")) {
		        progressDialog.setMessage("Loading...");
		        progressDialog.show();
			}
	    }

	    @Override
	    protected Void doInBackground(String... params) {
	    	PrefsStore prefs = new PrefsStore(activity);
	    	// Unless detection runs below, the stored "CC" value is used as it is; the detected
	    	// country is not written back here.
	    	String country = prefs.getValue("CC");
	    	String expiry = prefs.getValue("CC-Expiry");
	    	if(checkCountry) {
	    		// If no expiry set or Country code last fetched is greater than 3 days
		    	if(expiry != "") {
		    		// Example: a stored expiry of 1,000,000,000,000 and a clock of
		    		// 1,000,300,000,000 differ by 300,000,000 ms, which is above 259,200,000, so
		    		// detection runs again. Math.abs also triggers it when the stored time is that
		    		// far in the future, and a non-numeric value makes parseLong throw.
		    		Long ccExpiry = Long.parseLong(expiry);
		                Long diff = Math.abs(ccExpiry - (System.currentTimeMillis()));
		                if(Math.abs(ccExpiry - (System.currentTimeMillis())) > 259200000L) {
		                	// If 3 days passed, detect country again
		                	country = detectCountry(activity, progressDialog);
				    	}
		    	}
		    	else {
		    		// If no expiry set, detect country
		    		country = detectCountry(activity, progressDialog);
		    	}
	    	}
	    	else {
	    		
	    		// Anything other than "PK" takes the non-PK branches, so with checkCountry off the
	    		// Easy Paisa choice never appears.
	    		country = "other";
	    	}
	    	

	    	// This writes the outer field from the task's background thread.
	    	verificationState = "0";
	    	// Check if Play Store is installed
    		if(isPlayStoreInstalled(activity)) {
	    		// Routing: with the Play Store present, non-PK users go to Google Play and PK
	    		// users get the two-button dialog. Without it, non-PK users get a toast and PK
	    		// users go straight to AddAccountActivity.
	    		if(!country.equals("PK")) {
	    			// If country is NOT PK, forward them to Google Play
	    			activity.runOnUiThread(new Runnable() {
						     @Override
						     public void run() {
						    	 // PaymentManager.this is needed because this task's own gateway
						    	 // field shadows the outer one.
						    	 PaymentManager.this.gateway.purchase(activity, appPackageId);
						     }
						});
		        }
	    		else {
			        // Show payment options for PK
	    			activity.runOnUiThread(new Runnable() {
					     @Override
					     public void run() {
					    	 showPaymentDialog(activity);
					     }
					});
		        }
	        }
	        else {
	        	if(!country.equals("PK")) {
	    			// Notify non-PK users Play Store is not installed
	    			activity.runOnUiThread(new Runnable() {
						     @Override
						     public void run() {
						    	 Toast.makeText(activity.getApplicationContext(), "Play Store not Installed." , Toast.LENGTH_LONG).show();
						     }
						});
		        }
	    		else {
		    		Intent addAccountIntent = new Intent(activity, AddAccountActivity.class);
					// Reads the outer easyPayId, which setup also copied into this task.
					addAccountIntent.putExtra("ApplicationPurchaseID", String.valueOf(PaymentManager.this.easyPayId));
					activity.startActivity(addAccountIntent);
	    		}
	        }
	        return null;
	    }
	    
	    void setup(PaymentGateway gateway, String appPackageId, String secondaryId, String purchaseId, String easyPayId) {
	    	this.gateway = gateway;
	    	this.appPackageId = appPackageId;
	    	this.secondaryId = secondaryId;
	    	this.purchaseId = purchaseId;
	    	this.easyPayId = easyPayId;
	    }

	    protected void onProgressUpdate(Void... progress) {
	        
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	// The ISO and zone name are read again, so the dialog is dismissed only if both are
	    	// still empty, matching the test that showed it. Any exception from dismiss is only
	    	// printed.
	    	TimeZone tz = TimeZone.getDefault();
			TelephonyManager manager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
			String iso = manager.getNetworkCountryIso();
			String tzName = tz.getDisplayName();
			if(iso.equals("") && tzName.equals("")) {
				try {
		            progressDialog.dismiss();
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
			}
	        
	    }
	}

}
