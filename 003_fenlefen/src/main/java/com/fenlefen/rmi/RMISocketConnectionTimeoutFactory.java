/*
 * Supplies RMI sockets whose outbound connect is bounded by a millisecond timeout, read once from
 * a system property when the class loads and logged at that point; server sockets are created with
 * no extra settings.
 */
package com.fenlefen.rmi;

import com.fenlefen.common.SystemProperty;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

public class RMISocketConnectionTimeoutFactory extends RMISocketFactory {
  static int timeout = SystemProperty.RMISocketConnectTimeout.getInt();

  static {
    Trace.info("RMI socket connect timeout: " + timeout + "ms");
  }

  public static int getTimeout() {
    return timeout;
  }

  public Socket createSocket(String host, int port) throws IOException {
    Socket socket = new Socket();
    // A null host resolves through InetAddress.getByName(null) to the loopback address; connect
    // throws SocketTimeoutException if it does not finish within timeout, and a timeout of 0 waits
    // without limit.
    socket.connect((host != null) ? new InetSocketAddress(host, port) :
        new InetSocketAddress(InetAddress.getByName(null), port), timeout);
    if (Trace.isDebugEnabled())
      Trace.debug("RMISocketConnectionTimeoutFactory socket created. timeout: " + timeout + " host: " + host + " port: " + port);
    return socket;
  }

  public ServerSocket createServerSocket(int port) throws IOException {
    return new ServerSocket(port);
  }
}
