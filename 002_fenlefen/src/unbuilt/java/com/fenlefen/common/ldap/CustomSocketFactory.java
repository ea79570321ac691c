/*
 * Supplies TLS sockets built from a key manager and a trust manager chosen by the caller, and
 * exposes a per-thread instance through the static getDefault. A caller constructs the factory and
 * binds it with setThreadSocketFactory; getDefault on that same thread then returns it. Every
 * createSocket overload delegates to the SSLSocketFactory made in the constructor. The static
 * main, read and write run a TLS server on port 9999 that exchanges one hello line each way.
 */
package com.fenlefen.common.ldap;

import com.fenlefen.trace.Trace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class CustomSocketFactory extends SocketFactory
{
	private SSLSocketFactory defaultFactory;
	
	public CustomSocketFactory(X509KeyManager keyManager, X509TrustManager trustManager) 
	{
		try {

			// A null manager leaves its array null, and SSLContext.init then falls back to the
			// installed default for that side.
			KeyManager[] keyManagers = null;
			if (keyManager != null) {
				keyManagers = new KeyManager[1];
				// wrap the key manager so that its calls are traced
				keyManagers[0] = new DebugKeyManager(keyManager);
			}

			TrustManager[] trustManagers = null;
			if (trustManager != null) {
				trustManagers = new TrustManager[1];
				trustManagers[0] = trustManager;
			}

			// Needs the SunJSSE provider; any failure, such as a missing provider, is rethrown
			// unchecked, so no half-built factory is returned.
			SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
			context.init(keyManagers, trustManagers, new SecureRandom());
			defaultFactory = context.getSocketFactory();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Binds the factory to the calling thread only; other threads see their own value, or null.
	 */
	public static void setThreadSocketFactory(CustomSocketFactory customSocketFactory) {
		request.set(customSocketFactory);
	}

	/**
	 * Returns null on a thread that never called setThreadSocketFactory.
	 */
	public static SocketFactory getDefault() {
		Trace.debug("CustomSocketFactory.getDefault() called.");
		return request.get();
	}

	public Socket createSocket(String host, int port) 
	throws IOException, UnknownHostException 
	{
		Socket socket = defaultFactory.createSocket(host, port);
		return socket;
	}

	public Socket createSocket(InetAddress host, int port) 
	throws IOException, UnknownHostException 
	{
		Socket socket = defaultFactory.createSocket(host, port);
		return socket;
	}

	public Socket createSocket(InetAddress host, int port, InetAddress client_host, int client_port) 
	throws IOException, UnknownHostException 
	{
		Socket socket = defaultFactory.createSocket(host, port, client_host, client_port);
		return socket;
	}

	public Socket createSocket(String host, int port, InetAddress client_host, int client_port) 
	throws IOException, UnknownHostException 
	{
		Socket socket = defaultFactory.createSocket(host, port, client_host, client_port);
		return socket;
	}
	
	/**
	 * Never returns: each accepted connection must send the line client-hello before it gets
	 * server-hello, and the socket is closed after every exchange, even when it fails.
	 */
	public static void main(String args[])
	throws Exception
	{

		// The JVM default server factory is used, so the server's keys come from the standard
		// javax.net.ssl settings and not from this class.
		SSLServerSocketFactory sslserversocketfactory = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();

		SSLServerSocket sslserversocket = (SSLServerSocket) sslserversocketfactory.createServerSocket(9999);
		sslserversocket.setNeedClientAuth(true);
		sslserversocket.setWantClientAuth(true);

		while (true) {
			SSLSocket sslsocket = null;
			try {
				sslsocket = (SSLSocket) sslserversocket.accept();

				read(sslsocket, "client-hello");
				write(sslsocket, "server-hello");
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				if (sslsocket != null) sslsocket.close();
			}
		}

	}
	
	/**
	 * The writer uses the platform charset and is flushed but not closed, so the socket stays open
	 * for the next step.
	 */
	public static void write(SSLSocket sslsocket, String message) throws Exception {
		OutputStream outputstream = sslsocket.getOutputStream();
		OutputStreamWriter outputstreamwriter = new OutputStreamWriter(outputstream);
		BufferedWriter bufferedwriter = new BufferedWriter(outputstreamwriter);
		bufferedwriter.write(message + '\n');
		bufferedwriter.flush();
	}

	/**
	 * Traces each incoming line until one equals expectedLine exactly, then returns; if the peer
	 * closes first, readLine returns null and an IOException names the expected line.
	 */
	public static void read(SSLSocket sslsocket, String expectedLine) throws Exception {
		InputStream inputstream = sslsocket.getInputStream();
		InputStreamReader inputstreamreader = new InputStreamReader(inputstream);
		BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
		boolean ack = false;
		while (!ack) {
			String line;
			while ((line = bufferedreader.readLine()) != null) {
				Trace.debug(line);
				System.out.flush();
				if (line.equals(expectedLine)) {
					return;
				}
			}
			throw new IOException("Connection closed before expected line was received: " + expectedLine);
		}
	}

	private void checkEnvironemnt() {
		try {
			Class.forName("com.rsa.jsafe.asn1.ASN1");
			Trace.error("LDAP client certificate based authentication from the gateway does not work when jsafeJCE.jar is loaded. This jar exists in the system/lib/modules folder  of the gateway install directory. You can remove this jar. TODO determine the implications of this.");
		} catch (ClassNotFoundException e) {
			// expected
		}
	}

	/**
	 * Per-thread holder behind setThreadSocketFactory and getDefault; as a static field it is set
	 * when the class initializes, before any static method runs.
	 */
	private static ThreadLocal<CustomSocketFactory> request = new ThreadLocal<CustomSocketFactory>();
}
