package com.fenlefen.circuit.smtp;

import com.fenlefen.trace.Trace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends e-mail to an SMTP server (RFC 5321) over a plain socket. The connection type is
 * "SSL" (TLS from the start), "TLS" (plain, then STARTTLS, which the server must offer)
 * or anything else for plain SMTP. With an {@link Authenticator} the client logs in
 * with AUTH PLAIN. The body is sent in UTF-8, as it is when it is short-lined ASCII,
 * else base64 encoded. With debug on, the SMTP dialogue goes to the trace.
 */
public class SendEmail
{
	/** The user name and password to log in to the SMTP server with. */
	public static class Authenticator
	{
		private final String username;
		private final String password;

		public Authenticator(String username, String password)
		{
			this.username = username;
			this.password = password;
		}
	}

	private final String host;
	private final int port;
	private final Authenticator authenticator;
	private final boolean debug;
	private final String connectionType;

	private BufferedReader in;
	private OutputStream out;

	/**
	 * @param smtp the SMTP server's host
	 * @param authenticator the login, null for none
	 * @param debug true to trace the SMTP dialogue
	 * @param port the SMTP server's port
	 * @param connectionType "SSL", "TLS" or plain
	 */
	public SendEmail(String smtp, Authenticator authenticator, Boolean debug, String port, String connectionType)
	{
		this.host = smtp;
		// The port arrives as text; a value that is not a number throws NumberFormatException
		// here.
		this.port = Integer.parseInt(port.trim());
		this.authenticator = authenticator;
		// A null debug flag means debug is off.
		this.debug = Boolean.TRUE.equals(debug);
		this.connectionType = connectionType;
	}

	/**
	 * Sends one message.
	 *
	 * @param to the recipients, separated by commas or semicolons
	 * @param contentType the body's MIME type, null for text/plain; the body is sent in
	 *        UTF-8 unless the type names a charset
	 * @throws IllegalStateException if the message cannot be sent
	 */
	public synchronized void send(String to, String from, String subject, String body, String contentType)
	{
		List<String> recipients = new ArrayList<String>();
		// Blank entries, as in "a@x,;b@y" or after a trailing separator, are skipped.
		for (String r : to.split("[,;]"))
		{
			if (!r.trim().isEmpty())
			{
				// Only the address part goes into RCPT TO; the To header keeps the full text.
				recipients.add(address(r));
			}
		}
		String type = (contentType == null) ? "text/plain" : contentType;
		// A type that already names a charset is left as given.
		if (!type.toLowerCase().contains("charset="))
		{
			type += "; charset=UTF-8";
		}
		boolean ssl = "SSL".equalsIgnoreCase(connectionType);
		// With SSL, TLS starts at the first byte. The try closes the socket on every path.
		try (Socket socket = ssl ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port))
		{
			// Host name checking is set before any data flows, so the handshake that the first
			// read triggers applies it.
			Socket s = open(ssl ? identify((SSLSocket) socket) : socket);
			reply(220);
			// EHLO takes an address literal of the local end in brackets, with an "IPv6:" prefix
			// for IPv6 addresses.
			String ehlo = "EHLO " + (s.getLocalAddress() instanceof Inet6Address ? "[IPv6:" : "[") + s.getLocalAddress().getHostAddress() + "]";
			String extensions = command(ehlo, 250);
			if ("TLS".equalsIgnoreCase(connectionType))
			{
				// The EHLO reply lists the server's extensions. Without STARTTLS the send fails
				// instead of continuing in plain text.
				if (!extensions.toUpperCase().contains("STARTTLS"))
				{
					throw new IOException("the server does not offer STARTTLS");
				}
				command("STARTTLS", 220);
				// The open plain socket is wrapped in place, and host and port are given for the
				// certificate name check.
				SSLSocket tls = identify((SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, host, port, true));
				// Handshaking now makes a certificate failure show up here as an IOException, not
				// on the next command.
				tls.startHandshake();
				open(tls);
				// SMTP requires EHLO again after STARTTLS, and the server may now list other
				// extensions, such as AUTH.
				command(ehlo, 250);
			}
			if (authenticator != null)
			{
				// AUTH PLAIN is NUL, user, NUL, password, with an empty authorization identity,
				// base64 encoded. Reply 235 means accepted.
				String plain = "\0" + authenticator.username + "\0" + authenticator.password;
				command("AUTH PLAIN " + Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8)), 235);
			}
			command("MAIL FROM:<" + address(from) + ">", 250);
			for (String r : recipients)
			{
				// Reply 251, user not local but forwarded, is also accepted.
				command("RCPT TO:<" + r + ">", 250, 251);
			}
			// Reply 354 invites the data, which ends with a line holding only ".".
			command("DATA", 354);
			write(message(to, from, subject, body, type));
			command(".", 250);
			command("QUIT", 221);
		}
		catch (IOException e)
		{
			// Every I/O failure, including an unexpected reply, surfaces as an
			// IllegalStateException that carries the server's text.
			throw new IllegalStateException("cannot send e-mail to " + to + " through " + host + ":" + port + ": " + e.getMessage(), e);
		}
	}

	/** @return the address part of "Name &lt;address&gt;" or of a bare address */
	private static String address(String s)
	{
		int lt = s.indexOf('<');
		// With no "<", or no ">" after it, the whole trimmed string is used; "Ann <a@b>" gives
		// "a@b".
		int gt = s.indexOf('>', lt);
		return (lt >= 0 && gt > lt) ? s.substring(lt + 1, gt).trim() : s.trim();
	}

	/** The header and the body, lines ended by CRLF, leading dots doubled. */
	private static String message(String to, String from, String subject, String body, String type)
	{
		// CRLF, lone CR and LF all become LF first; CRLF is restored line by line at the end.
		String text = body.replace("\r\n", "\n").replace('\r', '\n');
		// 7bit requires pure ASCII and lines of at most 998 characters, which is 1000 with CRLF;
		// anything else is sent as base64.
		boolean plain = text.chars().allMatch(c -> c < 128);
		for (String line : text.split("\n"))
		{
			plain &= line.length() <= 998;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now())).append('\n');
		sb.append("From: ").append(from.trim()).append('\n');
		// Semicolons become commas, the header's list separator.
		sb.append("To: ").append(to.trim().replace(';', ',')).append('\n');
		sb.append("Subject: ").append(headerText(subject)).append('\n');
		sb.append("MIME-Version: 1.0\n");
		sb.append("Content-Type: ").append(type).append('\n');
		if (plain)
		{
			sb.append("Content-Transfer-Encoding: 7bit\n\n").append(text);
		}
		else
		{
			sb.append("Content-Transfer-Encoding: base64\n\n");
			// The body is base64 encoded with CRLF line ends and cut into 76-character lines by
			// LF, which become CRLF below.
			sb.append(Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(text.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8)));
		}
		StringBuilder data = new StringBuilder();
		// The limit of -1 keeps a trailing empty string, so every line, the last included, ends in
		// CRLF before ".". A line starting with "." gets another dot, so it cannot end the data
		// early.
		for (String line : sb.toString().split("\n", -1))
		{
			data.append(line.startsWith(".") ? "." : "").append(line).append("\r\n");
		}
		return data.toString();
	}

	/** A header value as it is when ASCII, else as an RFC 2047 encoded word. */
	private static String headerText(String s)
	{
		if (s == null)
		{
			return "";
		}
		// Only printable ASCII passes unchanged; a tab or control character also forces encoding.
		// The value becomes one encoded word with no folding.
		if (s.chars().allMatch(c -> c >= 32 && c < 127))
		{
			return s;
		}
		return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)) + "?=";
	}

	/** Makes the handshake check the server's certificate against the host name. */
	private static SSLSocket identify(SSLSocket s)
	{
		SSLParameters p = s.getSSLParameters();
		// HTTPS identification makes the handshake require the certificate to match the host name,
		// not just chain to a trusted CA.
		p.setEndpointIdentificationAlgorithm("HTTPS");
		s.setSSLParameters(p);
		return s;
	}

	private Socket open(Socket s) throws IOException
	{
		in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		out = s.getOutputStream();
		return s;
	}

	private void write(String text) throws IOException
	{
		if (debug)
		{
			Trace.info("SMTP C: " + text);
		}
		// Each write is flushed, because a reply is awaited right after it.
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private String command(String line, int... expected) throws IOException
	{
		write(line + "\r\n");
		return reply(expected);
	}

	/** Reads a (multi-line) reply; @return its text; @throws IOException unless its code is expected */
	private String reply(int... expected) throws IOException
	{
		StringBuilder text = new StringBuilder();
		String line;
		do
		{
			line = in.readLine();
			// A line shorter than 3 characters cannot hold a reply code.
			if (line == null || line.length() < 3)
			{
				throw new IOException("the SMTP server closed the connection or sent no reply code");
			}
			if (debug)
			{
				Trace.info("SMTP S: " + line);
			}
			text.append(line).append('\n');
		}
		while (line.length() > 3 && line.charAt(3) == '-');
		for (int code : expected)
		{
			// Only the last line's code is checked, by prefix; 250 matches "250 OK".
			if (line.startsWith(String.valueOf(code)))
			{
				return text.toString();
			}
		}
		throw new IOException("SMTP server replied " + text.toString().trim());
	}
}
