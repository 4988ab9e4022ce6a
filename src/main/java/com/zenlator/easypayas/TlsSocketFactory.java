/*
 * Adapts a given SSLContext to HttpClient's SSLSocketFactory. The constructor calls the superclass
 * with a null KeyStore, and both createSocket overloads then use the given context's socket
 * factory instead of the one the superclass set up.
 */
package com.zenlator.easypayas;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {
	  /**
	   * This initializer's getInstance call is why the constructor declares
	   * NoSuchAlgorithmException; the constructor then replaces the value with the given context.
	   */
	  SSLContext sslContext = SSLContext.getInstance("TLS");
	
	  public TlsSocketFactory(SSLContext context) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
	    super((KeyStore)null);
	    sslContext=context;
	  }
	
	  @Override
	  public Socket createSocket() throws IOException {
	    return sslContext.getSocketFactory().createSocket();
	  }
	
	  @Override
	  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
	    // Layers TLS over the existing socket s for host and port; autoClose decides whether
	    // closing the TLS socket also closes s.
	    return sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
	  }
	}
