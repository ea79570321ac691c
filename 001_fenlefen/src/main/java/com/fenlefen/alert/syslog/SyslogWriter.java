/*
 * Parses a syslog target once, resolving its address at construction, then sends each written
 * string as one UTF-8 UDP datagram to that address. The socket opens on the first write and is
 * shared by later writes. Close drops it, and a later write opens a new one.
 */
package com.fenlefen.alert.syslog;

import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Sends each string written to it as one UDP datagram to a syslog server.
 */
public class SyslogWriter extends Writer {
	private static final int SYSLOG_PORT = 514;

	private final String host;
	private InetAddress address;
	private int port = SYSLOG_PORT;
	private DatagramSocket socket;

	/**
	 * @param syslogHost the server: "host", "host:port", or "[ipv6-address]:port";
	 *                   the port is 514 when not given
	 */
	public SyslogWriter(String syslogHost) {
		String h = syslogHost == null ? "" : syslogHost.trim();
		int colon = h.lastIndexOf(':');
		// A colon counts as the port separator only when it is the only colon or it follows ']'.
		// For example, "[::1]:600" gives port 600 and host "::1", while a bare "::1" keeps port
		// 514.
		if (colon > 0 && (h.indexOf(':') == colon || h.charAt(colon - 1) == ']')) {
			port = Integer.parseInt(h.substring(colon + 1));
			h = h.substring(0, colon);
		}
		if (h.startsWith("[") && h.endsWith("]")) {
			h = h.substring(1, h.length() - 1);
		}
		host = h;
		try {
			address = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			Trace.error("Could not find the syslog host " + host);
		}
	}

	@Override
	public synchronized void write(String string) throws IOException {
		// A host that failed to resolve at construction is reported here, on every write.
		if (address == null) {
			throw new IOException("unknown syslog host " + host);
		}
		if (socket == null) {
			try {
				socket = new DatagramSocket();
			} catch (SocketException e) {
				throw new IOException("cannot open a socket for syslog: " + e.getMessage(), e);
			}
		}
		byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(bytes, bytes.length, address, port));
	}

	@Override
	public void write(char[] buf, int off, int len) throws IOException {
		write(new String(buf, off, len));
	}

	@Override
	public void flush() {
	}

	@Override
	public synchronized void close() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}
}
