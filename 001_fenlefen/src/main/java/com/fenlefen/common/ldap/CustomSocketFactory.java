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

/** Custom socket factory for outbound SSL/TLS connections. 
 * <p>
 * The key manager and trust manager can be selected at runtime from a 
 * connection profile. All the socket creation methods delegate to an
 * SSLSocketFactory built from them.
 * <p>
 * You can use this socket factory on a per-thread basis using
 * setThreadSocketFactory().
 */
public class CustomSocketFactory extends SocketFactory {
	/**
	 * Built once in the constructor; every createSocket overload delegates to it unchanged.
	 */
	private SSLSocketFactory defaultFactory;

	/**
	 * Create a custom factory for SSL/TLS connections to a remote host.
	 * The given KeyManager and TrustManager will be used to configure
	 * any SSLSocket's created. If no KeyManager or TrustManager is provided, 
	 * the provider defaults are used.
	 */
	public CustomSocketFactory(X509KeyManager keyManager, X509TrustManager trustManager) {
		try {
			// A null array makes SSLContext.init fall back to the provider's default key or trust
			// managers.
			KeyManager keyManagers[] = null;
			if (keyManager != null) {
				keyManagers = new KeyManager[1];
				// Wrapped so that key selection is traced and a missing chain, alias or key throws
				// instead of returning null.
				keyManagers[0] = new DebugKeyManager(keyManager);
			}
			
			TrustManager trustManagers[] = null;
			if (trustManager != null) {
				trustManagers = new TrustManager[1];
				trustManagers[0] = trustManager;
			}
			
			// Requires a provider registered as "OpenJSSE". Otherwise the exception is rethrown as
			// RuntimeException.
			SSLContext sslContext = SSLContext.getInstance("TLS", "OpenJSSE");
			sslContext.init(keyManagers, trustManagers, new SecureRandom());
			defaultFactory = sslContext.getSocketFactory();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Override the default factory for this thread.
	 */
	public static void setThreadSocketFactory(CustomSocketFactory customSocketFactory) {
		// Stays set on this thread until it is set again; ContextCache sets it before connecting
		// and before handing out a context.
		request.set(customSocketFactory);
	}
	
	/** Return the factory for the current request */
	public static SocketFactory getDefault() {
		Trace.debug("CustomSocketFactory.getDefault() called.");
		return request.get();
	}
	

    @Override
	public Socket createSocket(String host, int port)
        throws IOException, UnknownHostException
    {
		Socket socket = defaultFactory.createSocket(host, port);
		return socket;
	}
	
    @Override
	public Socket createSocket()
        throws IOException, UnknownHostException
    {
		Socket socket = defaultFactory.createSocket();
		return socket;
	}
	
    @Override
    public Socket createSocket(InetAddress host, int port)
        throws IOException, UnknownHostException
    {
		Socket socket = defaultFactory.createSocket(host, port);
		return socket;
	}
	
    @Override
	public Socket createSocket(InetAddress host, int port,
        InetAddress client_host, int client_port)
        throws IOException, UnknownHostException
    {
		Socket socket = defaultFactory.createSocket(host, port, client_host, client_port);
		return socket;
	}

    @Override
	public Socket createSocket(String host, int port,
        InetAddress client_host, int client_port)
        throws IOException, UnknownHostException
    {
		Socket socket = defaultFactory.createSocket(host, port, client_host, client_port);
		return socket;
	}

	
	/**
	 * Standalone TLS listener on port 9999 that asks for client certificates. It uses the JVM
	 * default server factory, not this class.
	 */
	public static void main(String[] args) throws Exception {
		SSLServerSocketFactory factory = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
		SSLServerSocket serviceSocket = (SSLServerSocket)factory.createServerSocket(9999);
		serviceSocket.setNeedClientAuth(true);
		serviceSocket.setWantClientAuth(true);
		
		while (true) {
			SSLSocket socket = null;
			try {
				socket = (SSLSocket)serviceSocket.accept();
				
				/* Force the initial handshake */
				read(socket, "client-hello");
				write(socket, "server-hello");
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				if (socket != null)
					socket.close();
			}
		}
	}
	
	/**
	 * Write the given string and a newline to this socket.
	 */
	public static void write(SSLSocket socket, String string) throws Exception {
        OutputStream out = socket.getOutputStream();
        // Uses the platform default charset. The writer is flushed, not closed, so the socket
        // stays open.
        OutputStreamWriter writer = new OutputStreamWriter(out);
        BufferedWriter bufferedWriter = new BufferedWriter(writer);
        bufferedWriter.write(string + '\n');
        bufferedWriter.flush();
		
	}

	/**
	 * Read from this socket until we find the given string.
	 * 
	 * @param socket
	 * @param string The delimiter to look for.
	 * @throws Exception
	 */
	public static void read(SSLSocket socket, String string) throws Exception {
        InputStream in = socket.getInputStream();
        InputStreamReader reader = new InputStreamReader(in);
        BufferedReader bufferedReader = new BufferedReader(reader);
        boolean ack = false;
        // The outer loop runs only once: it returns on the first exact match, and end of stream
        // throws. Earlier lines are traced and skipped.
        while (! ack) {
        	String line;
        	while ((line = bufferedReader.readLine()) != null) {
        		Trace.debug(line);
        		System.out.flush();
				if (line.equals(string)) {
					return;
				}
			}
        	throw new IOException("Connection closed before \"" + string + "\" was received");
        }
	}

	private static ThreadLocal<CustomSocketFactory> request = new ThreadLocal<CustomSocketFactory>();
}
