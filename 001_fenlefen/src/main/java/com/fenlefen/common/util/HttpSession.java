/*
 * Adds retries, HTTP/1.0 header filtering and Basic or Digest authentication on top of
 * HTTPConnection for HttpRequest objects. Subclasses supply how a Response is parsed from the
 * socket stream and which error Response stands for a failed connection. Credentials come from
 * authenticate, which must be called before send for any authentication to happen. After a 401 the
 * request is given an Authorization header once and resent; a 401 that remains is mapped to status
 * code 4, 5 or 6. Authorization headers are set on the caller's request object and stay there.
 */
package com.fenlefen.common.util;

import com.fenlefen.common.base64.Encoder;
import com.fenlefen.common.soap.HttpHeader;
import com.fenlefen.system.ThreadUtil;
import com.fenlefen.trace.Trace;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLSocketFactory;

public abstract class HttpSession extends HTTPConnection
{
	private static final int MAX_RETRY_ATTEMPTS = 5;
	public static final int AUTH_NONE = 0;
	public static final int AUTH_BASIC_ALWAYS = 1;
	public static final int AUTH_BASIC_PROMPT = 2;
	public static final int AUTH_DIGEST = 3;
	
	private static final String ERROR_HTTP_AUTH		= "General HTTP authentication failure.";
	private static final String ERROR_HTTP_BASIC	= "HTTP basic authentication failed.";
	private static final String ERROR_HTTP_DIGEST	= "HTTP digest authentication failed.";
	/**
	 * Header names dropped from HTTP/1.0 requests; the set lookup is case-sensitive, so only names
	 * returned in lowercase match.
	 */
	private static Set<String> oneone = new HashSet<String> ();
	static
	{
		oneone.add ("accept");
		oneone.add ("age");
		oneone.add ("cache-control");
		oneone.add ("connection");
		oneone.add ("content-language");
		oneone.add ("content-location");
		oneone.add ("content-md5");
		oneone.add ("content-range");
		oneone.add ("etag");
		oneone.add ("expect");
		oneone.add ("if-match");
		oneone.add ("if-none-match");
		oneone.add ("if-range");
		oneone.add ("if-unmodified-since");
		oneone.add ("max-forwards");
		oneone.add ("proxy-authenticate");
		oneone.add ("proxy-authorization");
		oneone.add ("range");
		oneone.add ("retry-after");
		oneone.add ("te");
		oneone.add ("trailer");
		oneone.add ("transfer-encoding");
		oneone.add ("upgrade");
		oneone.add ("vary");
		oneone.add ("via");
		oneone.add ("warning");
	}

	private String	username	= null;
	private String	password	= null;
	private int		authtype	= AUTH_NONE;

	/**
	 * Called while the socket is still open; the socket is closed right after this returns, so the
	 * full response must be read here.
	 */
	public abstract Response getResponseFromInputStream(BufferedInputStream bistr) throws IOException;
	
	/**
	 * Called with 0 when no socket could be opened.
	 */
	public abstract Response getErrorResponse(int statuscode);
	
	public HttpSession (URL url, int port, String proxyHost, int proxyPort, SSLSocketFactory factory) throws UnknownHostException, IOException
	{
		super(url, port, proxyHost, proxyPort, factory);
	}

	public void authenticate (String username, String password, int type)
	{
		this.username = username;
		this.password = password;
		this.authtype = type;
	}

	public Response send (HttpRequest request, int timeout) throws IOException
	{
		// Basic credentials are sent up front without waiting for a challenge.
		if (authtype == AUTH_BASIC_ALWAYS)
		{
			addBasicAuthToken (request, null);
		}
		return send (request, timeout, true, MAX_RETRY_ATTEMPTS);
	}

	public Response send (HttpRequest request, int timeout, int numRetries) throws IOException
	{
		if (authtype == AUTH_BASIC_ALWAYS)
		{
			addBasicAuthToken (request, null);
		}
		return send (request, timeout, true, numRetries);
	}

	private Response send (HttpRequest request, int timeout, boolean resend, int numRetries) throws IOException
	{
		request.setPostFile (getFile ());
		HttpHeader header = request.getHeader ();
		
		// a request without a protocol is sent as HTTP/1.0
		String protocol = request.getProtocol ();
		if (protocol == null || protocol.equalsIgnoreCase (HTTP_HEADER_VERSION_10))
		{
			// filter the headers for HTTP/1.0.
			String [] fields = header.getNames ();
			for (int i = 0; i < fields.length; i++)
			{
				// these are HTTP/1.1 only headers.
				if (oneone.contains (fields[i])) header.remove (fields[i]);
			}
		}
		else if (protocol.equalsIgnoreCase (HTTP_HEADER_VERSION_11))
		{
			// HTTP/1.1 needs a Host header, which is set here as host:port.
			header.setHost (getHost() + ":" + getPort());
			header.remove ("accept");
			header.remove ("connection");
		}
		
		long start = new Date().getTime ();
		long max = start + timeout;
		long currentTime = start;
		String postURL = toString ();
		Response response = null;
		
		Socket socket = null;
		OutputStream out=null;
		InputStream in=null;
		BufferedInputStream bin=null;
		
		try
		{
			// retry socket creation, sleeping between failed attempts
			int i = 0;
			// With a negative timeout, max is before start, so the loop is skipped and the error
			// response below is returned. Each failed connect sleeps for timeout milliseconds and
			// counts as one attempt.
			while (i < numRetries && currentTime <= max)
			{
				try
				{
					socket = getSocket (timeout);
					break;
				}
				catch (Exception e)
				{
					IOUtil.closeQuietly(socket);
	
					Trace.error(e);
					if (i < numRetries)
					{
						ThreadUtil.sleepNoInterrupt (timeout);
						i++;
					}
					else
					{
						return getErrorResponse(0);
					}
				}
			}
			
			// The Attempt value logged is the number of failed connects before this one.
			if (Trace.isDebugEnabled())
				Trace.debug("HttpSession.post:Attempt to post to " + postURL + " Attempt=" + i);

			if (socket == null)
				return getErrorResponse(0);
			
			out = new BufferedOutputStream (socket.getOutputStream (), socket.getSendBufferSize ());
			request.writeHttpRequest (out);
			out.flush ();
			
			in = socket.getInputStream ();
			bin = new BufferedInputStream (in);
			
			response = getResponseFromInputStream(bin);
		}
		finally
		{
			IOUtil.closeQuietly (socket);
		}
		
		// A 401 triggers one resend, and only for prompted Basic or Digest with both credentials
		// set; AUTH_BASIC_ALWAYS has already sent its token.
		if (response.getReturnCode () == 401 && resend && username != null && password != null)
		{
			if (authtype == AUTH_BASIC_PROMPT || authtype == AUTH_DIGEST)
				response = resend (response, request, timeout);
		}

		// Also reached when the resend still got a 401. The challenge scheme picks status 5 for
		// Basic, 6 for Digest and 4 otherwise.
		if ((response.getReturnCode() == 401))
		{
			header = response.getHeader();
			String auth = header.getField ("WWW-Authenticate");
			if ((auth != null) && auth.startsWith ("Basic"))
			{
				Trace.error (ERROR_HTTP_BASIC);
				response.setStatusCode (5);
			}
			else if ((auth != null) && auth.startsWith ("Digest"))
			{
				Trace.error (ERROR_HTTP_DIGEST);
				response.setStatusCode (6);
			}
			else
			{
				Trace.error (ERROR_HTTP_AUTH);
				response.setStatusCode (4);
			}
		}
		long stop = new Date ().getTime ();
		// When a resend happened, this overwrites the inner call's time with the total across both
		// exchanges.
		response.setResponseTime (stop - start);
		return response;
	}

	private Response resend (Response response, HttpRequest request, int timeout) throws IOException
	{
		HttpHeader header = response.getHeader();
		String auth = header.getField ("WWW-Authenticate");
		if (auth != null && auth.length () != 0)
		{
			if (auth.startsWith("Basic"))
			{
				// A Digest-only session refuses a Basic challenge and returns the original 401.
				if (authtype == AUTH_DIGEST) return response;
				addBasicAuthToken (request, auth);
			}
			else if (auth.startsWith("Digest"))
			{
				addDigestAuthToken (request, auth);
			}
			// resend is false and only one attempt is allowed, so a second 401 does not come back
			// here. A challenge with any other scheme is resent with whatever headers the request
			// already holds.
			return send (request, timeout, false, 1);
		}
		return response;
	}

	private void addBasicAuthToken (HttpRequest request, String prompt)
	{
		// don't bother looking at the prompt, just blast in the data
		StringBuffer buf = new StringBuffer();
		buf.append(username);
		buf.append(':');
		buf.append(password);
	
		String token = buf.toString ();
		try
		{
			// username:password is encoded as ISO-8859-1 and then base64 on a single line, e.g.
			// "a:b" becomes "YTpi".
			token = Encoder.encodeNoLineBreaks (token.getBytes ("iso-8859-1"));
		}
		catch (Exception e)
		{
			// fall back to the platform encoding
			token = Encoder.encodeNoLineBreaks (token.getBytes ());
		}
		
		request.getHeader().setField ("Authorization", "Basic " + token);
		return;
	}

	private void addDigestAuthToken(HttpRequest request, String prompt)
	{
		// Drops the 6-character word "Digest", leaving the comma-separated parameters; names are
		// lowercased, so "Nonce" and "nonce" both match.
		prompt = prompt.trim().substring(6);
		
		Properties props = new HeaderTokeniser(prompt, true);
		String nonce = props.getProperty("nonce");
		String qop = props.getProperty("qop");
		// A list of offered options such as auth,auth-int collapses to plain auth, the only one
		// computed here.
		if (qop != null && qop.indexOf(',') >= 0)
			qop = "auth";
		String realm = props.getProperty("realm");
		String opaque = props.getProperty("opaque");
		String file = request.getPostFile ();
	
		// These are HA2 and HA1 of MD5 digest access authentication; the method in HA2 is fixed to
		// POST.
		String postHash = digest("POST:" + file);
		String passHash = digest(username + ':' + realm + ':' + password);
		String cnonce = null;
		String nc = null;

		StringBuffer buf = new StringBuffer();
		
		// With qop the response is MD5(HA1:nonce:nc:cnonce:qop:HA2); without it,
		// MD5(HA1:nonce:HA2). nc stays 00000001 because each challenge is answered only once.
		if (qop != null && qop.length() > 0)
		{
			cnonce = generateCNonce ();
			nc = "00000001";

			buf.append(passHash);
			buf.append(':');
			buf.append(nonce);
			buf.append(':');
			buf.append(nc);
			buf.append(':');
			buf.append(cnonce);
			buf.append(':');
			buf.append(qop);
			buf.append(':');
			buf.append(postHash);
		}
		else
		{
			buf.append(passHash);
			buf.append(':');
			buf.append(nonce);
			buf.append(':');
			buf.append(postHash);
		}

		String token = digest(buf.toString ());

		buf = new StringBuffer();
		buf.append("Digest username=\"");
		buf.append(username);
		buf.append("\", realm=\"");
		buf.append(realm);

		if (qop != null && qop.length() > 0)
		{
			buf.append("\", qop=\"");
			buf.append(qop);
		}
	
		buf.append("\", algorithm=\"MD5\", uri=\"");
		buf.append(file);
		buf.append("\", nonce=\"");
		buf.append(nonce);
				
		if (nc != null && cnonce != null)
		{
			buf.append("\", nc=\"");
			buf.append(nc);
			buf.append("\", cnonce=\"");
			buf.append(cnonce);
		}
		if (opaque != null)
		{
			buf.append("\", opaque=\"");
			buf.append(opaque);
		}
		buf.append("\", response=\"");
		buf.append(token);
		buf.append('"');
	
		request.getHeader().setField("Authorization", buf.toString());
		return;
	}

	private static final char [] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Masking with 0x0f removes the sign extension of negative bytes: for 0xff, (val >> 4) is -1
	 * and masks to 15, so the byte prints as "ff".
	 */
	private String toHex (byte [] hash)
	{
		StringBuffer buf = new StringBuffer (hash.length * 2);
		for (int i = 0; i < hash.length; i++)
		{
			byte val = hash[i];
			buf.append (HEX [(val >> 4) & 0x0f]);
			buf.append (HEX [val & 0x0f]);
		}
		return buf.toString ();
	}

	private final String generateCNonce ()
	{
		try
		{
			// 20 random bytes give a 40-character hex cnonce; if the generator is unavailable, a
			// fixed string is used instead.
			SecureRandom random = SecureRandom.getInstance ("SHA1PRNG");
			byte [] cnonce = new byte [20];
			random.nextBytes (cnonce);
			return toHex(cnonce);
		}
		catch (Exception e)
		{
			return "0123456789";
		}
	}
	
	/**
	 * Returns the 32-character lowercase hex MD5 of the ISO-8859-1 bytes, or null if the charset
	 * or the algorithm is missing.
	 */
	private String digest(String value)
	{
		try
		{
			MessageDigest sha = MessageDigest.getInstance ("MD5");
			sha.update (value.getBytes ("iso-8859-1"));
			return toHex (sha.digest ());
		}
		catch (UnsupportedEncodingException e)
		{
			Trace.debug (e);
			return null;
		}
		catch (NoSuchAlgorithmException e)
		{
			Trace.debug (e);
			return null;
		}
	}

	/**
	 * Sends the raw bytes and drains the reply until the server closes the connection. Returns
	 * true only when that finishes without any error, including a read timeout.
	 */
	public boolean test (byte [] request, int timeout)
	{
		try
		{
			Socket socket = getSocket (timeout);
			if (socket == null) return false;
			OutputStream ostr = null;
			InputStream istr = null;
			BufferedInputStream bistr = null;
			try
			{
				ostr = socket.getOutputStream ();
				ostr.write(request);
				ostr.flush();
				istr = socket.getInputStream ();
				bistr = new BufferedInputStream (istr);

				int size = 4096;
				byte[] buffer = new byte[size];
				while(bistr.read(buffer) > -1) {}
				return true;
			}
			catch (Throwable e)
			{
				return false;
			}
			finally
			{
				IOUtil.closeQuietly (socket);
			}
		}
		catch (Throwable e)
		{
			return false;
		}
	}
}
