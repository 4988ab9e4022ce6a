/*
 * Runs the first sign-up step: checks two email fields and a contact number locally, then asks the
 * server whether they are free. validateForm runs the local checks and starts CheckUserNameTask
 * only when all pass; checkUserName runs on its worker thread. On success it opens
 * SignupSecondLevelActivity with the email and contact, otherwise it puts the server's message on
 * the matching field. The contact is entered without its leading zero and sent with "0" prepended.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends Activity {
	/**
	 * Runs every check rather than stopping at the first, so each bad field gets its error; each
	 * requestFocus overrides the previous one, so focus ends on the last failing check.
	 */
	public void validateForm(){
		EditText Name = (EditText) findViewById(R.id.Name);
		EditText Name2 = (EditText) findViewById(R.id.Name2);
		EditText Contact = (EditText) findViewById(R.id.Contact);
		
		int errors = 0;
		
		if(Contact.getText().toString().equals(""))
		{
			Contact.requestFocus();
			Contact.setError("Please Enter a contact Number.");
			errors++;
		}
		
		if(Name.getText().toString().equals(""))
		{
			Name.requestFocus();
			Name.setError("Please Enter a Email Address.");
			errors++;
		}
		
		if(Name2.getText().toString().equals(""))
		{
			Name2.requestFocus();
			Name2.setError("Please Renter Email Address.");
			errors++;
		}
		
		// Two empty email fields match here and are caught instead by the empty and format checks.
		if(!Name2.getText().toString().equals(Name.getText().toString()))
		{
			Name.requestFocus();
			Name.setError("Email Address does not match.");
			errors++;
		}
		
		if(!isValidContact(Contact.getText().toString()))
		{
			Contact.requestFocus();
			Contact.setError("Invalid Contact Number. (Format 3XXXXXXXXX)");
			errors++;
		}
		
		if(!isValidEmail(Name2.getText().toString()))
		{
			Name2.requestFocus();
			Name2.setError("Invalid Email Address.");
			errors++;
		}
		
		if(!isValidEmail(Name.getText().toString()))
		{
			Name.requestFocus();
			Name.setError("Invalid Email Address.");
			errors++;
		}
		
		// The server check starts only when no check failed.
		if(errors == 0)
		{
			new CheckUserNameTask().execute();
		}
	}
	
	public boolean isValidEmail(String email) {
		Pattern pattern;
	    Matcher matcher;
		String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		pattern = Pattern.compile(EMAIL_PATTERN);
		matcher = pattern.matcher(email);
		return matcher.matches();
		
	}
	
	/**
	 * Runs from CheckUserNameTask.doInBackground and blocks on the network; failures to reach or
	 * parse the server go to HttpUtils.reportFailure.
	 */
	public void checkUserName(){
		EditText Name = (EditText) findViewById(R.id.Name);
		EditText Contact = (EditText) findViewById(R.id.Contact);
		String url = null;

		try {
			url = getString(R.string.app_url) + "APICall/CheckUserName";

			final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("name", Name.getText().toString()));
			// The stored format carries a leading zero, e.g. input "3001234567" is sent as
			// "03001234567".
			nameValuePairs.add(new BasicNameValuePair("contact", "0" + Contact.getText().toString()));
			
			String jsonStr = HttpUtils.postForm(nameValuePairs, url);
			String details = "";

			try {
				JSONObject json = new JSONObject(jsonStr);
				String status = (String) json.opt("status");
				details = (String) json.opt("details");
				
				if(status.equals("Success"))
				{
					Intent in = new Intent(this, SignupSecondLevelActivity.class);
					in.putExtra("Username", Name.getText().toString());
					in.putExtra("Contact", "0" + Contact.getText().toString());
					in.putExtra("ApplicationPurchaseID", (String)getIntent().getExtras().getString("ApplicationPurchaseID"));
					startActivity(in);
					finish();
				}
				else
				{
					
					final String message = details;
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Only these two exact messages are shown on a field; any other
							// failure message is ignored.
							if(message.equals("Contact Already exists."))
							{
								EditText Contact = (EditText) findViewById(R.id.Contact);
								Contact.requestFocus();
								Contact.setError(message);
							}
							if(message.equals("Email Already exists."))
							{
								EditText Name = (EditText) findViewById(R.id.Name);
								Name.requestFocus();
								Name.setError(message);
							}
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
	 * Checks only that the input is 10 characters long and starts with '3', e.g. "3001234567"
	 * passes and "03001234567" fails on length.
	 */
	public  boolean isValidContact(String contact) {
		if(contact.length() != 10){return false;}
		if(contact.charAt(0) != '3'){return false;}
			return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //hide the title bar
		setContentView(R.layout.activity_signup);
		
		Bundle extras = getIntent().getExtras();
		// Extras are present when the form is reopened with earlier values, which refill both
		// email fields and the contact.
		if(extras !=null)
		{
			String Username =  extras.getString("Username");
			String Contact =  extras.getString("Contact");

			System.out.println("yeah" + Username + " -- " + Contact);
			
			EditText Name = (EditText) findViewById(R.id.Name);
			EditText Name2 = (EditText) findViewById(R.id.Name2);
			Name.setText(Username);
			Name2.setText(Username);
			
			EditText Contact_edit = (EditText) findViewById(R.id.Contact);
			Contact_edit.setText(Contact);
		}
		
		Button buttonNext = (Button) findViewById(R.id.buttonNext);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			 
            @Override
            public void onClick(View v) {
            	validateForm();
            }
        });
	}
	

	private class CheckUserNameTask extends AsyncTask<String, Void, Void> {
		ProgressDialog progressDialog = new ProgressDialog(SignupActivity.this);

		protected void onPreExecute() {
			this.progressDialog.setMessage("Loading...");
			this.progressDialog.show();
		}

		@Override
		protected Void doInBackground(final String... args) {
			checkUserName();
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
