/*
 * Sends one HTTP/1.0 POST over a raw socket and wraps the reply in an HTTPResponse, using TLS when
 * the URL scheme is https. The constructor fixes the target port. getSocket then picks a plain or
 * TLS socket, and tunnels TLS through the proxy with CONNECT when proxyPort is positive.
 * generateRawHTTPHeaders builds the request line and headers, and postData or sendNoRead write the
 * headers, the encoded body and a blank-line terminator in that order. The body encoding is a
 * static field, so setEncoding on any instance changes it for every instance.
 */
package com.fenlefen.common.util;

import com.fenlefen.common.soap.HttpHeader;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Hashtable;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 *
 * http connection, supports POST and can use SSL if user uses https: on URL
 */
public class HTTPConnection
{
	/**
	 * Shared by all instances: it encodes the body, the headers and the terminator, and is also
	 * appended to the Content-Type value.
	 */
	private static String encoding = "utf-8";
	private static String terminator = "\r\n\r\n";
	private static final String HTTP_HEADER_POST = "POST ";
	protected static final String HTTP_HEADER_VERSION_10 = "HTTP/1.0";
    protected static final String HTTP_HEADER_VERSION_11 = "HTTP/1.1";
	private static final String HTTP_HEADER_HOST = "Host";
	private static final String HTTP_HEADER_AGENT = "UserAgent";
	private static final String HTTP_HEADER_LENGTH = "Content-Length";
	private static final String HTTP_HEADER_CONTENT = "Content-Type";
	private static final String HTTP_HEADER_CRLF = "\r\n";
	private static final String HTTP_HEADER_SEPARATOR = ": ";

	private URL url;
	private int port;
	private String proxyHost;
	private int proxyPort;
	private final SSLSocketFactory sslSocketFactory;

	protected static final String CLIENT_AUTH_REQUIRED = "The server requires SSL client authentication.";
	protected static final String CLIENT_AUTH_NOTRUST = "The server does not trust your SSL client certificate.";
		
    public String getHost()
    {
        return url.getHost();
    }
    
    public int getPort()
    {
        return port;
    }

    public HTTPConnection(URL url, int port, String proxyHost, int proxyPort, SSLSocketFactory sslSocketFactory) throws IOException
    {
		this.url = url;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.sslSocketFactory = sslSocketFactory;
		if (port > 0)
		{
			this.port = port;
		}
		else
		{
			this.port = url.getPort();
			if (this.port < 0)
				this.port = URLUtil.getDefaultPort(url.getProtocol());
		}
    }
    
    /**
     * Through a proxy the request target must be the absolute URL; on a direct connection it is
     * the path plus the query string.
     */
    public String getFile() 				{ return proxyPort > 0 ? url.toString() : url.getFile(); }

    public String toString()
	{
		if (proxyPort > 0) {
			return url.toString() + " via [" + proxyHost + ':' + proxyPort + ']';
		} else {
            return url.toString();
		}
    }

    public Socket getSocket(int timeout) throws UnknownHostException, IOException
    {
		// The scheme test ignores case, so "HTTPS" also gets a TLS socket; any other scheme gets a
		// plain one.
		return url.getProtocol().equalsIgnoreCase("https") ? sslSocket(timeout) : plainSocket(timeout);
    }

    private Socket plainSocket(int timeout) throws UnknownHostException, IOException
	{
		Socket s = proxyPort > 0 ? new Socket(proxyHost, proxyPort) : new Socket(url.getHost(), port);
		// Option failures are ignored so that a connected socket is still returned; a timeout of
		// zero or less leaves the socket's default read timeout.
		try { s.setTcpNoDelay(true); if (timeout > 0) s.setSoTimeout(timeout);} catch (Exception e) {}
		return s;
	}

	private Socket sslSocket(int timeout) throws IOException
	{
		SSLSocket socket;
		if (proxyPort > 0)
		{
			Socket proxySocket = null;
			try
			{
				proxySocket = new Socket(proxyHost, proxyPort);
				try { proxySocket.setTcpNoDelay(true); } catch (Exception e) {}
				if (timeout > 0) proxySocket.setSoTimeout(timeout);
				OutputStream os = proxySocket.getOutputStream();
    	        InputStream is = proxySocket.getInputStream();

				// Asks the proxy to open a raw tunnel to the target host and port; the request is
				// ended by an empty line.
				os.write(("CONNECT " + url.getHost() + ":" + port + " " + HTTP_HEADER_VERSION_10 + HTTP_HEADER_CRLF + HTTP_HEADER_CRLF).getBytes());

        	    String line = getLine(is);
            
				// Accepts any status line from the proxy that starts with "HTTP/1.".
				if (!line.startsWith(HTTP_HEADER_VERSION_10.substring(0, 7)))
					throw new IOException("Invalid response from proxy to CONNECT request");

				// Characters 9 to 12 hold the status code, so "HTTP/1.0 200 Connection
				// established" gives "200".
				int responseCode = Integer.parseInt(line.substring(9, 12));
            
            	if (responseCode != 200)
            		throw new IOException("HTTP error from proxy server: " + responseCode);

				// Skips the proxy's remaining headers up to the empty CRLF line, so the TLS
				// handshake starts on the first tunnelled byte.
				do { line = getLine(is); } while (!line.equals(HTTP_HEADER_CRLF));
				// The TLS socket is layered over the tunnel; the true flag makes closing it close
				// the proxy socket too.
				socket = (SSLSocket) sslSocketFactory.createSocket(proxySocket, url.getHost(), port, true);
			}
			catch (Throwable t)
			{
				// Any failure closes the proxy socket before the error is rethrown, so no
				// half-open tunnel is left behind.
				IOUtil.closeQuietly(proxySocket);
				throw t;
			}
		}
		else
		{
			socket = (SSLSocket) sslSocketFactory.createSocket(url.getHost(), port);
			if (timeout > 0) socket.setSoTimeout(timeout);
		}
		try
		{
			// The handshake is forced here so that certificate and handshake errors surface from
			// getSocket rather than on the first write.
			socket.startHandshake();
			return socket;
		}
		catch (Throwable t)
		{
			IOUtil.closeQuietly(socket);
			throw t;
		}
	}
    
    /**
     * Reads byte by byte up to and including the first LF, and decodes the result with the
     * platform charset. If 256 bytes pass without an LF, the buffer is refilled from index 0, so
     * only the last partial chunk is returned. End of stream before any LF throws.
     */
    private static String getLine(InputStream is) throws IOException
    {
		byte [] bytes = new byte [256];
		while (true)
		{
			for (int i = 0; i < bytes.length; i++)
			{
				int val = is.read();
				if (val == -1) throw new IOException("no newline at end of stream");
				bytes[i] = (byte) val;
				if (bytes[i] == 10)	return new String(bytes, 0, i + 1);
			}
		}
    }
	
	public void setEncoding(String encoding) { HTTPConnection.encoding = encoding; }

	public HTTPResponse post(String req, Hashtable<?,?> fields, int timeout) throws IOException, UnsupportedEncodingException
	{
		return postData(req, fields, timeout, false);
	}

	public HTTPResponse post(String req, Hashtable<?,?> fields, int timeout, boolean includeHeaderAndBody)
		throws IOException, UnsupportedEncodingException
	{
		return postData(req, fields, timeout, includeHeaderAndBody);
	}

    // Helper methods to mocking the post so that HTTP headers can be generated without opening a socket and sending data
    public static String generateRawHTTPHeaders (URL url, Hashtable<?,?> fields, int postLen)
    {
    	return generateRawHTTPHeaders (url.getPath(), url.getHost(),
    			(url.getPort() == -1 ? URLUtil.getDefaultPort (url.getProtocol()) : url.getPort()), fields, postLen);
    }

    public static String generateRawHTTPHeaders (String path, String host, int port, Hashtable<?,?> fields, int postLen)
    {
    	HttpHeader header = new HttpHeader(fields);
        StringBuffer buf = new StringBuffer();
        buf.append (HTTP_HEADER_POST);
        buf.append (path);
        buf.append (' ');
        buf.append (HTTP_HEADER_VERSION_10);
        buf.append (HTTP_HEADER_CRLF);
        buf.append (HTTP_HEADER_HOST);
        buf.append (HTTP_HEADER_SEPARATOR);
        buf.append (host);
        buf.append (':');
        buf.append (port);
        buf.append (HTTP_HEADER_CRLF);
        // A user agent field supplied by the caller is kept; only a missing one gets the default.
        if (header.getField (HTTP_HEADER_AGENT) == null) header.setField (HTTP_HEADER_AGENT, ": FenlefenSecure");
        // Content-Length is always overwritten with postLen, the byte count of the already-encoded
        // body.
        header.setField (HTTP_HEADER_LENGTH, "" + postLen);
        if (header.getField (HTTP_HEADER_CONTENT) == null)
        	header.setField (HTTP_HEADER_CONTENT, ": text/xml; " + encoding);        
        buf.append(header.toString());
        return buf.toString();
    }

	  // send the request but don't read the response
	// just return the input stream after sending the request
	// the caller must close the input stream when done. 
	public InputStream sendNoRead(String request, Hashtable<?,?> fields, int timeout) throws IOException
	{
		byte [] raw = request.getBytes(encoding);
		String header = generateRawHTTPHeaders (proxyPort > 0 ? url.toString() : url.getFile(), url.getHost(), port, fields, raw.length);
		
		Socket socket = null;
		if((socket = getSocket(timeout)) == null)
			return null;
		try
		{
			// A zero timeout clears any read timeout, so reads on the returned stream may block
			// indefinitely.
			if (timeout == 0)
				socket.setSoTimeout(0);
			BufferedOutputStream outputStream = new BufferedOutputStream (socket.getOutputStream());

			outputStream.write (header.getBytes(encoding));
			outputStream.write (raw);
			outputStream.write (terminator.getBytes(encoding));
			outputStream.flush();
			InputStream istream = socket.getInputStream();
			// Unlike postData, the socket stays open after the write; closing the returned stream
			// is the caller's job.
			return istream;
		}
		catch (Throwable t)
		{
			IOUtil.closeQuietly(socket);
			throw t;
		}
	}

	public HTTPResponse postData(String request, Hashtable<?,?> fields, int timeout, boolean includeHeaderAndBody)
		throws IOException, UnsupportedEncodingException
	{
		byte [] 	 raw   = request.getBytes(encoding);
		String		header = generateRawHTTPHeaders (proxyPort > 0 ? url.toString() : url.getFile(), url.getHost(), port, fields, raw.length);
		HTTPResponse response = null;
		
		Socket socket = null;
		long start = new Date().getTime();
		// Each attempt opens a new socket. getSocket sits outside the try, so a failure to connect
		// is thrown at once; only IOExceptions while writing or building the response are retried.
		int MAX_ATTEMPTS = 5;

		// Open and close a connection for each attempt.
		for (int attempts = 0; attempts < MAX_ATTEMPTS; ++attempts) {
			if ((socket = getSocket (timeout)) == null)
				return null;
			try
			{
				BufferedOutputStream outputStream = new BufferedOutputStream (socket.getOutputStream());
				
				outputStream.write (header.getBytes(encoding));
				outputStream.write (raw);
				outputStream.write (terminator.getBytes(encoding));
				outputStream.flush();
				InputStream istream = socket.getInputStream();
				// The finally block closes the socket right after this, so whatever HTTPResponse
				// needs must be read inside its constructor.
				response = new HTTPResponse (istream);
				break;

			}
			catch (IOException e) {
				// Earlier IOExceptions are dropped and the loop tries again; the fifth failure is
				// rethrown.
				if (attempts == MAX_ATTEMPTS - 1) {
					throw e;
				}
			}
			finally
			{
				IOUtil.closeQuietly(socket);
				socket = null;
			}
		}
		long stop = new Date().getTime();
		// The measured time covers every attempt, from building the headers to the last response,
		// and is narrowed to int milliseconds.
		long time = stop - start; 
		response.setResponseTime ((int) time);
		return response;
	}
}
