package com.fenlefen.common.http;

import com.fenlefen.common.DataURI;
import com.fenlefen.common.base64.Decoder;
import com.fenlefen.dwe.CachedConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.CookieStore;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.protocol.HttpContext;

/**
 * Rest Template Client
 */
public class SecureHttpClient {

    /**
     * file: URIs are read through URLConnection, not HttpClient.
     */
    private static final String FILE_SCHEME = "file";
    private static final String DATA_SCHEME = "data";
    /**
     * Read again on every route decision, so changes take effect without rebuilding anything.
     */
    private static final String NON_PROXY_HOSTS_PROPERTY = "http.nonProxyHosts";
    /**
     * Read each time a client is built; the port defaults to 80 and the scheme to "http".
     */
    private static final String PROXY_HOST_PROPERTY = "http.proxyHost";
    private static final String PROXY_PORT_PROPERTY = "http.proxyPort";
    private static final String PROXY_HTTP_SCHEME_PROPERTY = "http.proxyScheme";

    /** Host name verifier */
    private HostnameVerifier hostnameVerifier = null;
    /** Trust manager */
    private TrustManager trustManager = null;
    /** Validate http response */
    private boolean checkHttpResponse = true;
    private RedirectStrategy redirectStrategy;
    private CookieStore cookieStore;
    private List<Header> headers;

    /**
     * Each request method sets this before executing. It is returned by getUrl() and as
     * HttpResponse.source, so a request from another thread in between replaces it.
     */
    private URL url = null;

    /**
     * Sets the redirect strategy
     *
     * @param redirectStrategy The strategy
     * @return This instance for method chaining
     */
    public SecureHttpClient setRedirectStrategy(RedirectStrategy redirectStrategy) {
        this.redirectStrategy = redirectStrategy;
        return this;
    }

    /**
     * sets the host name verifier
     *
     * @param hostnameVerifier the host name verifier
     * @return This instance for method chaining
     */
    public SecureHttpClient setHostNameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
        return this;
    }

    /**
     * returns the host name verifier
     *
     * @return the host name verifier
     */
    public HostnameVerifier getHostnameVerifier() {
        return this.hostnameVerifier;
    }

    /**
     * sets the cookie store
     *
     * @param cookieStore the cookie store
     * @return This instance for method chaining
     */
    public SecureHttpClient setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
        return this;
    }

    public List<Cookie> getCookies() {
        if (cookieStore != null) {
            return cookieStore.getCookies();
        }
        return Collections.emptyList();
    }

    /**
     * Replaced by every response that carries headers; empty before the first request.
     */
    public List<Header> getHeaders() {
        if (headers != null) {
            return headers;
        }
        return Collections.emptyList();
    }

    /**
     * sets the trust manager
     *
     * @param trustManager the trust manager
     * @return This instance for method chaining
     */
    public SecureHttpClient setTrustManager(TrustManager trustManager) {
        this.trustManager = trustManager;
        return this;
    }

    /**
     * returns the trust manager
     *
     * @return the trust manager
     */
    public TrustManager getTrustManager() {
        return this.trustManager;
    }

    /**
     * Returns true if status codes are checked after each response
     *
     * @return status codes are checked after each response
     */
    public boolean isCheckHttpResponse() {
        return checkHttpResponse;
    }

    /**
     * Set true to check status codes on each response
     *
     * @param checkHttpResponse if true status codes are checked after each response
     * @return This instance for method chaining
     */
    public SecureHttpClient setCheckHttpResponse(boolean checkHttpResponse) {
        this.checkHttpResponse = checkHttpResponse;
        return this;
    }

    /**
     * POST
     *
     * @param uri The URI of the REST service
     * @param username The username to connect to REST service
     * @param password the password to connect to REST service
     * @return The response
     */
    public HttpResponse post(URI uri, String username, String password) throws IOException {
        // A file: URI is read, not posted, and its content is returned.
        if (FILE_SCHEME.equalsIgnoreCase(uri.getScheme())) {
            return getFile(uri, username, password);
        }
        this.url = toURL(uri);

        HttpPost request = new HttpPost(uri);
        setAuthorization(request, username, password);

        return execute(request);
    }

    /**
     * POST
     *
     * @param uri The URI of the REST service
     * @param entity The entity to POST as the body of the request
     * @return The response
     */
    public HttpResponse post(URI uri, HttpEntity entity) throws IOException {
        // This overload sends no Authorization header and does no scheme check.
        this.url = toURL(uri);

        HttpPost request = new HttpPost(uri);
        request.setEntity(entity);

        return execute(request);
    }

    /**
     * GET
     *
     * @param uri The URI of the REST service
     * @param username The username
     * @param password The password
     * @return The response
     */
    public HttpResponse get(URI uri, String username, String password) throws IOException {
        if (FILE_SCHEME.equalsIgnoreCase(uri.getScheme())) {
            return getFile(uri, username, password);
        }

        // data: URIs are decoded locally with no network access; the credentials are ignored.
        if (DATA_SCHEME.equalsIgnoreCase(uri.getScheme())) {
            return getData(uri, username, password);
        }

        this.url = toURL(uri);

        HttpGet request = new HttpGet(uri);
        setAuthorization(request, username, password);

        return execute(request);
    }

    /**
     * OPTIONS
     *
     * @param uri The URI of the REST service
     * @param username The username
     * @param password the password
     * @return The response
     */
    public HttpResponse options(URI uri, String username, String password) throws IOException {
        this.url = toURL(uri);

        HttpOptions request = new HttpOptions(uri);
        setAuthorization(request, username, password);

        return execute(request);
    }

    public URL getUrl() {
        return url;
    }

    /**
     * Returns the list of certificates presented by the remote server.
     *
     * @return The list of certificates.
     */
    public List<X509Certificate> getRemoteCertificates() {
        // The trust manager's class must declare a public getRemoteCertificates(); if not, the
        // reflection failure is rethrown as a RuntimeException. The result is null when no trust
        // manager is set.
        if (null != trustManager) {
            try {
                final Method m = trustManager.getClass().getMethod("getRemoteCertificates");
                return null != m ? (List<X509Certificate>) m.invoke(trustManager) : null;
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException
                    | IllegalArgumentException | InvocationTargetException e) {
                throw new RuntimeException("Failed to retrieve remote certificates", e);
            }
        }

        return null;
    }

    /**
     * Retrieve an HTTP Client
     *
     * @return An HTTP client
     * @throws Exception if the SSL context couldn't be created
     */
    protected CloseableHttpClient getHttpClient() throws Exception {
        // A new SSL context and client are built for every request and closed after it.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        SSLConnectionSocketFactory sslsf
                = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);

        // When determineRoute() returns null (no http.proxyHost), the builder uses its own route
        // planner, which reads the proxy system properties because of useSystemProperties().
        HttpClientBuilder builder = HttpClients.custom()
                .setUserAgent("FenlefenSecure")
                //Set JVM-wide system properties configured as default
                .useSystemProperties()
                .setRoutePlanner(determineRoute())
                .setSSLSocketFactory(sslsf);

        if (redirectStrategy != null) {
            builder.setRedirectStrategy(redirectStrategy);
        }

        return builder.build();
    }

    /**
     * Execute HttpRequest
     *
     * @param request The Request method type
     * @return The file fetched result, with source, location, data and content type
     */
    protected HttpResponse execute(final HttpUriRequest request) throws IOException {
        CloseableHttpClient client = null;
        CloseableHttpResponse response = null;

        // The response and client are closed in finally on both success and failure paths.
        try (final ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            client = getHttpClient();

            HttpClientContext httpContext = HttpClientContext.create();
            // When the URI has no explicit port, getPort() is -1, so "-1" is passed. A timeout
            // outside int range throws ArithmeticException, which is wrapped as "Request failed".
            int timeout = Math.toIntExact(CachedConnection
                    .getConnectTimeout(request.getURI().getHost(), String.valueOf(request.getURI().getPort())));

            // One value is used for all three timeouts; the other defaults are kept by copy().
            RequestConfig requestConfig = RequestConfig
                    .copy(httpContext.getRequestConfig()).setConnectionRequestTimeout(timeout)
                    .setSocketTimeout(timeout).setConnectTimeout(timeout)
                    .build();

            httpContext.setRequestConfig(requestConfig);

            if (cookieStore != null) {
                httpContext.setCookieStore(cookieStore);
            }

            response = client.execute(request, httpContext);
            if (response.getAllHeaders() != null) {
                headers = Arrays.asList(response.getAllHeaders());
            }

            // With checking off, error responses come back as normal data.
            if (checkHttpResponse && !isSuccessful(response.getStatusLine().getStatusCode())) {
                // 409 gets its own exception type so callers can tell it apart; the catch below
                // rethrows it unwrapped.
                if (isConflict(response.getStatusLine().getStatusCode())) {
                    throw new ConflictException(
                            String.format("'%s' has responded with StatusCode: %d, default password may need to be changed",
                                    request.getURI().toString(), response.getStatusLine().getStatusCode()));
                }
                // This exception is caught below and wrapped as "Request failed", with this one as
                // the cause.
                throw new RuntimeException(
                        String.format("No content retrieved from '%s'. StatusCode: %d",
                                request.getURI().toString(), response.getStatusLine().getStatusCode()));
            }

            HttpEntity entity = response.getEntity();
            // Without an entity the data is an empty array, and the content type falls back to the
            // library default.
            if (null != entity) {
                try (InputStream inStream = entity.getContent()) {
                    IOUtils.copy(inStream, bos);
                }
            }
            ContentType contentType = ContentType.getOrDefault(entity);
            // Resolves to the last redirect target; it equals the request URI when no redirect
            // happened.
            URI location = URIUtils.resolve(request.getURI(), httpContext.getTargetHost(), httpContext.getRedirectLocations());

            return new HttpResponse(url, location, bos.toByteArray(), contentType.getMimeType());
        } catch (final IOException i) {
            // IOExceptions and conflicts are reported up the chain without being wrapped
            throw i;
        } catch (ConflictException ce){
            throw ce;
        } catch (Throwable t) {
            // Anything else, including checked exceptions from getHttpClient() and the non-2xx
            // exception above, is wrapped with its cause.
            throw new RuntimeException("Request failed", t);
        } finally {
            HttpClientUtils.closeQuietly(response);
            HttpClientUtils.closeQuietly(client);
        }
    }

    /**
     * Retrieves the resource identified via the URI @uri using a URLConnection.
     *
     * @param uri
     * @param username
     * @param password
     * @return The response
     */
    protected HttpResponse getFile(final URI uri, final String username, final String password) {
        // No status check is applied here. Any failure is wrapped with the requested URI in the
        // message.
        try (final ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            url = toURL(uri);
            URLConnection conn = url.openConnection();

            setAuthorization(conn, username, password);
            String contentType = conn.getContentType();

            try (InputStream inStream = conn.getInputStream()) {
                IOUtils.copy(inStream, bos);

                // The location comes from the connection's URL, which reflects any redirect the
                // connection followed.
                return new HttpResponse(url, conn.getURL().toURI(), bos.toByteArray(), contentType);
            }
        } catch (final Throwable t) {
            throw new RuntimeException(String.format("Couldn't retrieve content from '%s'", uri.toString()), t);
        }
    }

    protected HttpResponse getData(final URI uri, final String username, final String password) {
        try {
            final DataURI dataUri = new DataURI(uri.toString());
            // source is null because no URL is involved; username and password are not used.
            return new HttpResponse(null, uri, Decoder.decode(dataUri.getEncodedData()), dataUri.getMimeType());
        } catch (MalformedURLException ex) {
            throw new RuntimeException("Malformed URL", ex);
        }
    }

    /**
     * Adds Authorization header with basic authentication token
     *
     * @param request The request to update, if appropriate
     * @param username The username
     * @param password The password
     */
    protected void setAuthorization(HttpUriRequest request, final String username, final String password) {
        // The header is set only when both values are non-null. Empty strings still produce a
        // header.
        if ((null != username) && (null != password)) {
            request.setHeader("Authorization", getBasicAuthorizationString(username, password));
        }
    }

    /**
     * Adds Authorization header with basic authentication token
     *
     * @param connection The request to update, if appropriate
     * @param username The username
     * @param password The password
     */
    protected void setAuthorization(URLConnection connection, final String username, final String password) {
        if ((null != username) && (null != password)) {
            connection.setRequestProperty("Authorization", getBasicAuthorizationString(username, password));
        }
    }

    /**
     * Returns basic authentication token
     *
     * @param username The username
     * @param password the password
     * @return Authorization
     */
    private String getBasicAuthorizationString(String username, String password) {
        // getBytes() uses the platform default charset, so non-ASCII credentials can encode
        // differently between JVMs. Example: "user" and "pass" give "Basic dXNlcjpwYXNz".
        return "Basic " + Base64.encodeBase64String((username + ":" + password).getBytes());
    }

    /**
     * Check if a status code is in successful range
     *
     * @param code The http status code
     * @return true if the code is 200 - 299
     */
    protected boolean isSuccessful(int code) {
        // For example, 204 counts as successful and 304 does not.
        return Response.Status.Family.familyOf(code).equals(Response.Status.Family.SUCCESSFUL);
    }

    /**
     * Check if status code is a conflict
     *
     * @param code The http status code
     * @return true if the code is 409
     */
    protected boolean isConflict(int code) {
        return code == Response.Status.CONFLICT.getStatusCode();
    }

    /**
     * Convert URI to URL
     *
     * @param uri The URI
     * @return The converted URL
     * @throws IllegalArgumentException if URI does not follow the URL syntax
     */
    protected URL toURL(final URI uri) {
        try {
            return uri.toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("URI is a bad URL: " + uri);
        }
    }

    /**
     * Entries are separated by '|' and may use '*' to match any run of characters. All other
     * characters are literal, and the match is case-insensitive and must cover the whole host
     * name. Example: "*.example.com|localhost" matches "api.example.com" and "LOCALHOST" but not
     * "example.com".
     */
    private static boolean matchesNonProxyHosts(String hostName, String nonProxyHosts) {
        for (String entry : nonProxyHosts.split("\\|")) {
            String pattern = entry.trim();
            if (pattern.isEmpty()) {
                continue;
            }
            // The -1 limit keeps trailing empty parts, so "10.*" still ends in a wildcard.
            String[] parts = pattern.split("\\*", -1);
            StringBuilder regex = new StringBuilder(Pattern.quote(parts[0]));
            for (int i = 1; i < parts.length; i++) {
                regex.append(".*").append(Pattern.quote(parts[i]));
            }
            if (Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(hostName).matches()) {
                return true;
            }
        }
        return false;
    }

    private HttpRoutePlanner determineRoute() {
        String proxyHost = System.getProperty(PROXY_HOST_PROPERTY, "");
        String proxyPort = System.getProperty(PROXY_PORT_PROPERTY, "80");
        String proxyScheme = System.getProperty(PROXY_HTTP_SCHEME_PROPERTY, "http");

        if (!proxyHost.isEmpty()) {
            // A non-numeric http.proxyPort throws NumberFormatException while the client is built,
            // and execute wraps it as "Request failed".
            HttpHost proxy = new HttpHost(proxyHost, Integer.parseInt(proxyPort), proxyScheme);
            return new DefaultProxyRoutePlanner(proxy) {
                @Override
                public HttpRoute determineRoute(
                        HttpHost host,
                        HttpRequest request,
                        HttpContext context) throws HttpException {

                    // With no target host, no route is decided here.
                    if (null == host) {
                        return null;
                    } else {
                        String nonProxyHost = System.getProperty(NON_PROXY_HOSTS_PROPERTY, "");
                        // hosts matching the non-proxy pattern are routed directly
                        if (matchesNonProxyHosts(host.getHostName(), nonProxyHost)) {
                            return new HttpRoute(host);
                        }
                        return super.determineRoute(host, request, context);
                    }
                }

            };
        } else {
            return null;
        }
    }
}
