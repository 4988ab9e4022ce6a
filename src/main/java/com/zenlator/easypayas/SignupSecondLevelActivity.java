/*
 * Second signup screen: collects a full name and a password and posts them, with the username and
 * contact from the intent, to the server's "APICall/CreateUser" endpoint. On success it moves on
 * to AddAccountActivity. The Next button runs validateForm, which starts SignupTask only when
 * every check passes. SignupTask calls submitSignup off the UI thread, so submitSignup posts its
 * UI changes back with runOnUiThread. The Back button returns to SignupActivity with the username
 * and contact.
 */
package com.zenlator.easypayas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupSecondLevelActivity extends Activity {
	String username, password, contact;
	PrefsStore prefs;
	
    public void returnToSignup() {
		Intent addAccountIntent = new Intent(SignupSecondLevelActivity.this, SignupActivity.class);
		// The "ApplicationPurchaseID" extra is passed on so the signup flow keeps the same
		// purchase.
		addAccountIntent.putExtra("ApplicationPurchaseID", getIntent().getExtras().getString("ApplicationPurchaseID"));
	    addAccountIntent.putExtra("Username", username);
	    addAccountIntent.putExtra("Contact", contact.substring(1)); // without the "0" that SignupActivity put in front
		startActivity(addAccountIntent);
		finish();
    }
	
	/**
	 * Checks run in order, and only the first failing field gets focus and an error. Lengths are
	 * bounded with "<=": a 4-character name such as "Anna" fails and "Annie" passes; a 7-character
	 * password fails and an 8-character one passes. The R.id.Email field holds the full name.
	 */
	public void validateForm() {
		  EditText Name = (EditText) findViewById(R.id.Email);
		  EditText Password = (EditText) findViewById(R.id.Password);
		  EditText rePassword = (EditText) findViewById(R.id.rePassword);
		  boolean error = false;
		  if(Name.getText().toString().equals("")) {
			  error = true;
			  Name.requestFocus();
			  Name.setError("Please Enter Full Name.");
		  }
		  else if(Name.getText().toString().length() <= 4) {
			  error = true;
			  Name.requestFocus();
			  Name.setError("Full Name must be atleast 5 characters long.");
		  }
		  else if(Password.getText().toString().equals("")) {
			  error = true;
			  Password.requestFocus();
			  Password.setError("Please Enter a Password.");
		  }
		  else if(Password.getText().toString().length() <= 7) {
			  error = true;
			  Password.requestFocus();
			  Password.setError("Password must be atleast 8 characters long.");
		  }
		  else if(rePassword.getText().toString().equals("")) {
			  error = true;
			  rePassword.requestFocus();
			  rePassword.setError("Please Re Type Password.");
		  }
		  else if(!Password.getText().toString().equals(rePassword.getText().toString())) {
			  error = true;
			  rePassword.requestFocus();
			  rePassword.setError("Password Does Not Match.");
		  }
		  if(!error) {
			  SignupTask loadPost = new SignupTask();
			  loadPost.execute();
			  }
	  }
	
	  /**
	   * Runs on SignupTask's background thread because postForm blocks on the network.
	   */
	  public void submitSignup() {
		  EditText Password = (EditText) findViewById(R.id.Password);
		  EditText Name = (EditText) findViewById(R.id.Email);
		  String name = Name.getText().toString();
	      String pass = Password.getText().toString();
	      // Kept in a field because the Runnable that saves the password reads it later on the UI
	      // thread.
	      password = pass;
	         try {
	             List<NameValuePair> postParameters = new ArrayList<NameValuePair>(2);
	             postParameters.add(new BasicNameValuePair("name", URLEncoder.encode(name, "UTF-8")));
	             postParameters.add(new BasicNameValuePair("email", username));
	             postParameters.add(new BasicNameValuePair("password", pass));
	             postParameters.add(new BasicNameValuePair("contact", contact));

				// postForm returns "" on any failure; the JSONObject constructor then throws and
				// the failure ends in reportFailure.
				String response = HttpUtils.postForm(postParameters, getString(R.string.app_url) + "APICall/CreateUser");				
				 
				JSONObject json;
				try {
				  json = new JSONObject(response);
				  // opt returns null for a missing key, so a reply without "status" throws at
				  // equals. That exception escapes the inner catch and reaches the outer one,
				  // which also calls reportFailure.
				  final String status = (String) json.opt("status");
				  final String details = (String) json.opt("details");
				  if(status.equals("Success")) {
					  runOnUiThread(new Runnable() {
						     @Override
						     public void run() {
						    	 // The username stays plain under "PDU"; the password goes through
						    	 // putSecret under "PDP", which stores "" where the keystore is
						    	 // unavailable.
						    	 prefs.putValue("PDU", username);
								 prefs.putSecret("PDP", password);
						     }
						});
					 Intent addAccountIntent = new Intent(SignupSecondLevelActivity.this, AddAccountActivity.class);
					  // CLEAR_TOP removes screens above an existing AddAccountActivity in the
					  // task, and finish below removes this one.
					  addAccountIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					  addAccountIntent.putExtra("ApplicationPurchaseID", getIntent().getExtras().getString("ApplicationPurchaseID"));
					  startActivity(addAccountIntent);
					  finish();
				  }
				  else {
					  runOnUiThread(new Runnable() {
					     @Override
					     public void run() {
					    	 EditText Name = (EditText) findViewById(R.id.Email);
							  Name.requestFocus();
							  // details is the server's message, shown on the name field; it is
							  // null when the reply has none.
							  Name.setError(details);
					     }
					});
					  
				  }
				} catch (JSONException e) {
				  e.printStackTrace();
				  HttpUtils.reportFailure(this);
				}	
				
	         }
	         catch(Exception exception) {
	        	 HttpUtils.reportFailure(this);
	         }
	  }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_signup_second_level);
		
		prefs = new PrefsStore(this);
		
		// getExtras() must be non-null: this screen needs "Username" and "Contact" from the
		// intent.
		username = getIntent().getExtras().getString("Username");
		contact = getIntent().getExtras().getString("Contact");
		
		EditText Name = (EditText) findViewById(R.id.Email);
		Name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		
		Button ButtonNext = (Button) findViewById(R.id.buttonNext);
		ButtonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				validateForm();
			}
		});
		
		Button buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				returnToSignup();
			}
		});
	}

	
	private class SignupTask extends AsyncTask<String, Void, Void> {
	    ProgressDialog progressDialog;
	    @Override
	    protected void onPreExecute() {
	        // Built and shown on the UI thread before submitSignup starts, and dismissed in
	        // onPostExecute after it returns; an exception from dismiss is only printed.
	        progressDialog = new ProgressDialog(SignupSecondLevelActivity.this);
	        progressDialog.setMessage("Loading...");
	        progressDialog.show();
	    }

	    @Override
	    protected Void doInBackground(String... params) {
	    	submitSignup();
	        return null;
	    }

	    protected void onProgressUpdate(Void... progress) {
	       
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	try {
	            progressDialog.dismiss();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	}
}
