package com.zenlator.easypayas;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * Shows the stored over-the-counter order of the ApplicationPurchaseID: what to pay at an Easy
 * Paisa outlet, with which token, and until when.
 */
public class EasyPaisaOTCActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_easypaisa_otc);

		PrefsStore prefs = new PrefsStore(this);
		// Every value below is read under this id plus a suffix, e.g. id "5" reads "5_PDTK". An
		// intent without extras makes getExtras() null, and this line throws.
		String id = getIntent().getExtras().getString("ApplicationPurchaseID");

		((TextView) findViewById(R.id.AppName)).setText(prefs.getValue(id + "_product_name"));
		((TextView) findViewById(R.id.AppPrice)).setText("Rs." + prefs.getValue(id + "_product_price") + "/-");
		((TextView) findViewById(R.id.OrderDetails)).setText("Payment Token: " + prefs.getValue(id + "_PDTK")
				+ "\nOrder ID: " + prefs.getValue(id + "_PDOI")
				+ "\nStore ID: " + prefs.getValue(id + "_PDSI")
				+ "\nPay before: " + prefs.getValue(id + "_PDED")
				+ "\n" + prefs.getValue(id + "_PDEDE"));
	}
}
