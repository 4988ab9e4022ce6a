/*
 * Sends URL-encoded form posts over HTTP/1.1 and returns the response body as text. It also has a
 * helper that shows a failure toast on the UI thread. postForm builds its client through
 * withTlsSupport, which registers an "https" scheme on port 443 backed by TlsSocketFactory. The
 * body is read line by line only for status 200. Network failures don't reach the caller as
 * exceptions: it gets an empty string and decides whether to call reportFailure.
 */
package com.zenlator.easypayas;

import android.app.Activity;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpUtils {

	/**
	 * Returns the body, or "" for any status other than 200 and for the caught timeout, protocol
	 * and I/O errors, so a 404 and a timeout look the same to the caller. The call blocks on the
	 * network and must run off the UI thread, as it does from SignupTask.
	 */
	public static String postForm(List<NameValuePair> postParameters, String URL) {
		String returnValue = "";
		StringBuilder result = new StringBuilder();
		// withTlsSupport returns null if any step of its TLS setup throws.
		HttpClient client = withTlsSupport(new DefaultHttpClient());
		HttpParams params = new BasicHttpParams();
	    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	    HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
         try {
        	
		HttpPost post = new HttpPost(URL);
		// Replaces the request's own parameters with the ones built above, so the post goes out as
		// HTTP/1.1 with a UTF-8 content charset.
		post.setParams(params);
		post.setEntity(new UrlEncodedFormEntity(postParameters));
		HttpResponse response = client.execute(post);
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		if (statusCode == 200) {
		   HttpEntity entity = response.getEntity();
		   InputStream content = entity.getContent();
		   BufferedReader reader = new BufferedReader(new InputStreamReader(content));
		   
		   String line;
		   while ((line = reader.readLine()) != null) {
		      // readLine drops line terminators, so each line gets "\n" again; a body "a\r\nb"
		      // comes back as "a\nb\n".
		      result.append(line + "\n");
		   }
		   reader.close();
		   returnValue = result.toString();
		}
		 
         }
         catch(ConnectTimeoutException exception) {
           
         } catch (ClientProtocolException exception) {
             
        } catch (SocketException exception) {
             
       } catch (IOException exception) {
           
       }	    
      return returnValue;
	}
	
	/** Tells the user that a request failed or that the server's answer could not be read. */
	public static void reportFailure(final Activity activity) {
		// Toasts must be shown on the UI thread, so this can be called from a background task such
		// as SignupTask's doInBackground.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, "Could not reach the server. Please try again.", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Builds a new DefaultHttpClient that shares the given client's connection manager and
	 * parameters, with "https" on port 443 served by a TlsSocketFactory that checks hostnames
	 * strictly.
	 */
	public static HttpClient withTlsSupport(HttpClient client) {
		DefaultHttpClient ret = null;
		try {
			SSLContext sslcontext = SSLContext.getInstance("TLS");
	        // Use the platform's default trust managers to validate server certificates
	        sslcontext.init(null, null, null);
		    SSLSocketFactory sf = new TlsSocketFactory(sslcontext);
		    sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
		    // Register our new socket factory with the typical SSL port and the correct protocol name.
		    ClientConnectionManager ccm = client.getConnectionManager();
		    SchemeRegistry sr = ccm.getSchemeRegistry();
		    // register replaces any earlier "https" scheme in this shared registry, so the given
		    // client also uses the new factory.
		    sr.register(new Scheme("https", sf, 443));
		    ret = new DefaultHttpClient(ccm, client.getParams());
		} catch (Exception e) {
		   
		}
		return ret;
	}
}
