/*
 * Sends one HTTP/1.0 POST over a raw socket and parses the reply into an HTTPResponse. The
 * constructor fixes the target port, falling back first to the URL's port and then to URLUtil's
 * default for the scheme. A proxyPort above zero switches every path to proxy mode. getSocket
 * opens a plain socket or, for https, a TLS socket, tunnelling through the proxy with CONNECT when
 * one is set. postData builds the header text with generateRawHTTPHeaders, writes header, body and
 * terminator, and retries on socket errors; the charset in encoding is static and shared by all
 * instances.
 */
package com.fenlefen.common.util;

import com.fenlefen.common.soap.HttpHeader;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Hashtable;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/*
*  A very simple HTTP/HTTPS POST handler - nothing more
*/
public class HTTPConnection {

    //variables designed to appear in HTTP PDU for changing encodings
    private static String encoding = "utf-8";
    /**
     * Written after the request body on every send; Content-Length does not count these four
     * bytes.
     */
    private static String terminator = "\r\n\r\n";

    //correspond to HTTP related conventions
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

    public String getHost() {
        return url.getHost();
    }

    public int getPort() {
        // port may have been set to something different than url.getPort()
        return port;
    }

    public HTTPConnection(URL url, int port, String proxyHost, int proxyPort,
                          SSLSocketFactory sslSocketFactory) throws IOException {

        this.url = url;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.sslSocketFactory = sslSocketFactory;
        // A caller port above zero wins; otherwise, for a URL with no port, url.getPort() is -1
        // and the scheme default from URLUtil is used.
        if (port > 0) {
            this.port = port;
        } else {

            this.port = url.getPort();
            if (this.port < 0) {
                this.port = URLUtil.getDefaultPort(url.getProtocol());
            }
        }

    }

    public String getFile() {
        // Proxy mode is keyed on proxyPort alone. Through a proxy the request line carries the
        // absolute URL; otherwise URL.getFile gives path plus query, e.g. "/svc?a=1".
        return (proxyPort > 0) ? url.toString() : url.getFile();
        // returns the full URL for web proxy, and the file minus protocol et al for a 
        // straight server
    }

    public String toString() {
        return (proxyPort > 0)
                ? url.toString() + " via [" + proxyHost + ':' + proxyPort + ']'
                : url.toString();
    }

    public Socket getSocket(int timeout) throws UnknownHostException, IOException {

        if (url.getProtocol().equalsIgnoreCase("https")) {
            return sslSocket(timeout);
        }
        return plainSocket(timeout);
    }

    private Socket plainSocket(int timeout) throws UnknownHostException, IOException {

        Socket s = (proxyPort > 0)
                ? new Socket(proxyHost, proxyPort)
                : new Socket(url.getHost(), port);
        try {
            // Any failure while setting TCP_NODELAY or the read timeout is swallowed and the
            // socket is returned anyway; a timeout of zero or less leaves the socket's default.
            s.setTcpNoDelay(true);
            if (timeout > 0) {
                s.setSoTimeout(timeout);
            }
        } catch (Exception e) {
        }
        return s;
    }

    private Socket sslSocket(int timeout) throws IOException {
        SSLSocket socket;
        if (proxyPort > 0) {
            Socket proxySocket = new Socket(proxyHost, proxyPort);
            try {
                proxySocket.setTcpNoDelay(true);
            } catch (Exception e) {
            }

            // Set before reading the proxy reply, so the getLine reads below also time out when a
            // positive timeout is given.
            if (timeout > 0) {
                proxySocket.setSoTimeout(timeout);
            }

            OutputStream os = proxySocket.getOutputStream();
            InputStream is = proxySocket.getInputStream();

            //"CONNECT <destination host> HTTP/1.0\r\n\r\n";
            //Format for destination host is <hostname:port>
            String command = "CONNECT " + url.getHost() + ":" + port + " " + HTTP_HEADER_VERSION_10 + HTTP_HEADER_CRLF + HTTP_HEADER_CRLF;

            os.write(command.getBytes());

            String line = getLine(is);
            if (!line.startsWith("HTTP/1.")) {
                throw new IOException("Invalid response from proxy to CONNECT request");
            }
            // Characters 9 to 11 hold the status code: in "HTTP/1.0 200 Connection established",
            // substring(9, 12) is "200". Any code other than 200 aborts.
            int responseCode = Integer.parseInt(line.substring(9, 12));

            if (responseCode != 200) {
                throw new IOException("HTTP error from proxy server: " + responseCode);
            }
            // skip the remaining proxy response headers up to the blank line
            do {
                // getLine returns lines with their terminator, so the loop ends at the first line
                // that is exactly CR LF; the proxy's headers are discarded.
                line = getLine(is);
            } while (!line.equals(HTTPConnection.HTTP_HEADER_CRLF));

            // Layers TLS over the open tunnel; the true flag makes closing the SSL socket also
            // close the proxy socket.
            socket = (SSLSocket) sslSocketFactory.createSocket(proxySocket, url.getHost(), port, true);
        } else {
            socket = (SSLSocket) sslSocketFactory.createSocket(url.getHost(), port);
            if (timeout > 0) {
                socket.setSoTimeout(timeout);
            }
        }

        SSLParameters params = socket.getSSLParameters();
        // Setting the endpoint identification algorithm makes the handshake check the server
        // certificate against the host name.
        params.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(params);

        // Handshaking now makes certificate and trust failures surface from getSocket rather than
        // on the first write.
        socket.startHandshake();

        return socket;
    }

    //utility functions
    private static String getLine(InputStream is) throws IOException {
        // Reads one byte per call, so nothing past the newline is pulled off the stream before TLS
        // takes it over. A line longer than 256 bytes overwrites the buffer from its start, so
        // only the last chunk is returned: a 300-byte line yields its final 44 bytes.
        byte[] bytes = new byte[256];
        for (; ; ) {
            for (int i = 0; i < bytes.length; i++) {
                int val = is.read();
                if (val == -1) {
                    throw new IOException("no newline at end of stream");
                }
                bytes[i] = (byte) val;

                if (bytes[i] == '\n') {
                    return new String(bytes, 0, i + 1);
                }
            }
        }
    }

    public void setEncoding(String encoding) {
        // Writes the static field, so the charset changes for every HTTPConnection in the JVM, not
        // just this one.
        HTTPConnection.encoding = encoding;
    }

    public HTTPResponse post(String req, Hashtable fields, int timeout)
            throws IOException, UnsupportedEncodingException {
        // Both overloads delegate to postData; this one passes false for includeHeaderAndBody.
        return postData(req, fields, timeout, false);
    }

    public HTTPResponse post(String req, Hashtable fields, int timeout, boolean includeHeaderAndBody)
            throws IOException, UnsupportedEncodingException {
        return postData(req, fields, timeout, includeHeaderAndBody);
    }

    public static String generateRawHTTPHeaders(URL url, Hashtable fields, int postLen) {
        // Uses getPath, so a query string is dropped, unlike the instance methods, which pass
        // getFile; a missing port becomes the scheme default.
        return generateRawHTTPHeaders(url.getPath(),
                url.getHost(),
                url.getPort() == -1 ? URLUtil.getDefaultPort(url.getProtocol()) : url.getPort(),
                fields,
                postLen);
    }

    public static String generateRawHTTPHeaders(String path, String host, int port, Hashtable fields, int postLen) {

        HttpHeader header = new HttpHeader(fields);
        StringBuffer buf = new StringBuffer();

        //Write the request line
        buf.append(HTTPConnection.HTTP_HEADER_POST);
        buf.append(path);
        buf.append(' ');
        buf.append(HTTPConnection.HTTP_HEADER_VERSION_10);
        buf.append(HTTPConnection.HTTP_HEADER_CRLF);

        //Write the host header
        buf.append(HTTPConnection.HTTP_HEADER_HOST);
        buf.append(HTTPConnection.HTTP_HEADER_SEPARATOR);
        buf.append(host);
        // The Host line always carries an explicit port, e.g. port 8080 gives "Host: h:8080".
        buf.append(':'); // (Web server port)
        buf.append(port);
        buf.append(HTTPConnection.HTTP_HEADER_CRLF);

        // User agent and content type are filled only when the caller's fields lack them, whereas
        // Content-Length below always replaces any caller value with postLen.
        if (header.getField(HTTPConnection.HTTP_HEADER_AGENT) == null) {
            header.setField(HTTPConnection.HTTP_HEADER_AGENT, HTTPConnection.HTTP_HEADER_SEPARATOR + "FenlefenSecure");
        }

        //Write the content length header
        header.setField(HTTPConnection.HTTP_HEADER_LENGTH, "" + postLen);

        //Write the content type header
        if (header.getField(HTTPConnection.HTTP_HEADER_CONTENT) == null) {
            // With the default encoding the stored value is ": text/xml; utf-8", separator
            // included.
            header.setField(HTTPConnection.HTTP_HEADER_CONTENT, HTTPConnection.HTTP_HEADER_SEPARATOR +
                    "text/xml; " + encoding);
        }

        // The request line and Host line come first, followed by the header map's own rendering.
        return buf.append(header.toString()).toString();
    }

    public InputStream sendNoRead(String request, Hashtable fields, int timeout) throws IOException {

        // Content-Length is the byte count in the current encoding, not the character count, so
        // multi-byte text is measured correctly.
        byte[] raw = request.getBytes(encoding);

        String header = generateRawHTTPHeaders(proxyPort > 0 ? url.toString() : url.getFile(),
                url.getHost(),
                port,
                fields,
                raw.length);

        Socket socket = null;

        if ((socket = getSocket(timeout)) == null) {
            return null;
        }

        // A zero timeout is set explicitly as infinite, because getSocket only applies positive
        // timeouts.
        if (timeout == 0) {
            socket.setSoTimeout(0);
        }

        BufferedOutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());
        outputStream.write(header.getBytes(encoding));
        outputStream.write(raw);
        outputStream.write(terminator.getBytes(encoding));
        outputStream.flush();

        InputStream istream = socket.getInputStream();

        // The caller owns the socket through this stream; closing the stream closes the socket,
        // and nothing here reads the reply.
        return istream;
    }

    public HTTPResponse postData(String request, Hashtable fields, int timeout, boolean includeHeaderAndBody)
            throws IOException, UnsupportedEncodingException {

        // The body bytes and header text are built once and resent unchanged on each attempt.
        byte[] raw = request.getBytes(encoding);

        String header = generateRawHTTPHeaders(proxyPort > 0 ? url.toString() : url.getFile(),
                url.getHost(),
                port,
                fields,
                raw.length);

        Socket socket = null;
        HTTPResponse response = null;

        final int MAX_ATTEMPTS = 5;
        long start = new Date().getTime();

        // Up to five attempts are made. Only a SocketException triggers another try; other
        // IOExceptions propagate at once, and the fifth SocketException is rethrown.
        for (int attempts = 0; attempts < MAX_ATTEMPTS; attempts++) {
            try {
                if ((socket = getSocket(timeout)) == null) {
                    return null;
                }

                BufferedOutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());
                outputStream.write(header.getBytes(encoding));
                outputStream.write(raw);
                outputStream.write(terminator.getBytes(encoding));
                outputStream.flush();

                InputStream istream = socket.getInputStream();
                response = new HTTPResponse(istream);
                break;  //break out of multiple attempt loop
            } catch (SocketException expt) {
                if (attempts == MAX_ATTEMPTS - 1) {
                    throw expt;
                }
            }
            //Socket/Communications problem - retry
        }

        // Reached only after a successful break, so socket and response are both set.
        socket.close();
        socket = null;

        long stop = new Date().getTime();
        // The elapsed milliseconds cover every attempt and the reply parsing, and are cast to int
        // for setResponseTime.
        long time = stop - start;

        response.setResponseTime((int) time);

        return response;
    }

}
