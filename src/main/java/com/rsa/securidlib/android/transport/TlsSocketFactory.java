/*
 * SSLSocketFactory that builds a TLS SSLContext seeded with extra entropy and hands every socket
 * request to that context's factory. It then limits each resulting SSLSocket to TLSv1.2 and
 * TLSv1.1. The verifyPeers flag chooses between AcceptAllTrustManager, which defers to the
 * platform trust manager, and the context's default trust managers. HttpTransport installs it on
 * https connections.
 */
package com.rsa.securidlib.android.transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class TlsSocketFactory extends SSLSocketFactory {
	private SSLSocketFactory delegate;
	private SecureRandom random;

	/**
	 * Passed to setEnabledProtocols; a socket whose provider supports neither version throws
	 * IllegalArgumentException there.
	 */
	static private final String[] protocols = {"TLSv1.2", "TLSv1.1"};
	static private final String[] blockedCiphers = {"DES", "MD5", "RC4", "EXPORT", "TLS_ECDH_"};
	
	
	
	static private Socket applyProtocols(Socket socket) 
	{
		// Non-SSL sockets pass through unchanged; the instanceof test already excludes null.
		if (socket != null && socket instanceof SSLSocket) {

			SSLSocket sslSocket = (SSLSocket) socket;

			//Restrict the socket to the listed protocols
			sslSocket.setEnabledProtocols(protocols);

			String[] enabledProtocols = sslSocket.getEnabledProtocols();
			String[] enabledCiphers = sslSocket.getEnabledCipherSuites();

			Arrays.toString(enabledProtocols);
			Arrays.toString(enabledCiphers);
			
		}

		return socket;
	}

	public TlsSocketFactory(boolean verifyPeers) throws KeyManagementException, NoSuchAlgorithmException
	{
		random = new SecureRandom();

		//Seed the generator from the current time and an identity hash
		ByteBuffer bbuf = ByteBuffer.allocate(64);
		
		try {
			bbuf.putLong(System.nanoTime());  
			// Two longs of 8 bytes each leave the position at 16, well inside the 64-byte buffer,
			// so seedBytes below holds 16 bytes.
			bbuf.putLong((long) System.identityHashCode(bbuf)); 
			
		} catch (BufferOverflowException e) {
			//the seed then holds whatever was written
		}

		byte[] seedBytes = new byte[bbuf.position()];
		((Buffer) bbuf).flip();
		bbuf.get(seedBytes);

		// setSeed on a SecureRandom adds to its existing seed rather than replacing it.
		random.setSeed(seedBytes);

		TrustManager tm[] = { new AcceptAllTrustManager(this) };

		SSLContext sslContext;

		
		sslContext = SSLContext.getInstance("TLS");
		//When verifyPeers is set, the context uses a trust manager that checks against the platform's trusted certificates
		if (verifyPeers) {
			sslContext.init(null, tm, random);
		} else {
			// Passing null trust managers makes SSLContext fall back to the installed provider's
			// default trust managers.
			sslContext.init(null, null, random);
		}

		// All createSocket overloads below go through this factory and then applyProtocols, so the
		// protocol limit holds for each socket type, including layered sockets.
		delegate = sslContext.getSocketFactory();
	}


	@Override
	public final Socket createSocket(String host, int port) throws IOException, UnknownHostException
	{
		return applyProtocols(delegate.createSocket(host, port));
	}

	@Override
	public final Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
			throws IOException, UnknownHostException
			{
		return applyProtocols(delegate.createSocket(host, port, localAddress, localPort));
			}

	@Override
	public final Socket createSocket(InetAddress host, int port) throws IOException
	{
		return applyProtocols(delegate.createSocket(host, port));
	}

	@Override
	public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException
			{
		return applyProtocols(delegate.createSocket(address, port, localAddress, localPort));
			}

	@Override
	public final Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
	{
		return applyProtocols(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public final String[] getDefaultCipherSuites() 
	{
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public final String[] getSupportedCipherSuites() 
	{
		return delegate.getSupportedCipherSuites();
	}
}
