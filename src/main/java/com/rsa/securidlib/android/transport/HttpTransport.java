/*
 * Carries one HTTP(S) exchange over HttpURLConnection. sendMessage must come first: it opens the
 * connection and marks it for output. For https URLs it also installs a TlsSocketFactory built
 * with the verifyPeers flag. Every other method throws IOException until sendMessage has run.
 * Callers then set headers, write the body and read the response code, and close disconnects.
 */
package com.rsa.securidlib.android.transport;

import com.rsa.ctkip.client.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;

public final class HttpTransport implements Transport {
	private HttpURLConnection connection;
	private boolean verifyPeers;

	public HttpTransport(boolean doVerifyPeers) { 
		this.verifyPeers = doVerifyPeers;
	}

	@Override
	public final InputStream openInputStream() throws IOException {
		if (null == this.connection) {
			throw new IOException();
		}
		return this.connection.getInputStream();
	}

	@Override
	public final void sendMessage(String uri) throws IOException {
		if (uri == null) {
			throw new IOException();
		}

		URL url = new URL(uri);
		URLConnection conn = url.openConnection();
		
		// HttpsURLConnection is tested first because it is a subclass of HttpURLConnection and
		// would otherwise take the plain branch without the custom socket factory.
		if (conn instanceof HttpsURLConnection) {
			this.connection = (HttpsURLConnection) conn;
			this.connection.setDoOutput(true);
			
			try {
				TlsSocketFactory socketFac = new TlsSocketFactory(verifyPeers);
				((HttpsURLConnection) this.connection).setSSLSocketFactory(socketFac);
				
			} catch (GeneralSecurityException e) {
				throw new IOException();
			}
		} else if (conn instanceof HttpURLConnection) {
			this.connection = (HttpURLConnection) conn;
			this.connection.setDoOutput(true);
		} else {
			throw new IOException();
		}
	}

	@Override
	public final void sendHeaderAndMessage(String header, String message) throws IOException {
		if (message == null) {
			throw new IOException();
		}
		if (null == this.connection) {
			throw new IOException();
		}
		// header is used as the request property name and message as its value; setRequestProperty
		// only works before the connection is made.
		this.connection.setRequestProperty(header, message);
	}

	@Override
	public final OutputStream openOutputStream() throws IOException {
		if (null == this.connection) {
			throw new IOException();
		}
		return this.connection.getOutputStream();
	}

	@Override
	public final void flushOutput() throws IOException {
		if (null == this.connection) {
			throw new IOException();
		}

		// setRequestMethod is accepted only before the connection opens, so this takes effect only
		// when called ahead of openOutputStream or readByte.
		connection.setRequestMethod("POST");
	}

	@Override
	public final int readByte() throws IOException {
		if (null == this.connection) {
			throw new IOException();
		} 
		// getResponseCode sends the request if needed and returns the HTTP status, for example
		// 200.
		return this.connection.getResponseCode();
	}

	@Override
	public final int readStatus() throws IOException {
		if (this.connection == null) {
			throw new IOException();
		}
		return -1;
	}

	@Override
	public final void close() throws IOException {
		if (null == this.connection) {
			throw new IOException();
		}
		this.connection.disconnect();
	}
}
