/*
 * Stand-in for the OpenJSSE provider (org.openjsse:openjsse, built for Java 8: on Java 17 its
 * sockets fail as JNDI connects them): a JSSE provider named "OpenJSSE" whose "TLS" SSLContext
 * hands all the work to the JDK's own JSSE.
 */
package org.openjsse.net.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class OpenJSSE extends Provider {

    private static final long serialVersionUID = 1L;

    public OpenJSSE() {
        super("OpenJSSE", "1.1", "TLS by the JDK's JSSE");
        // Only the "TLS" context is registered, unlike the OpenJSSE library, which also offers
        // other protocol contexts and key and trust manager factories.
        put("SSLContext.TLS", TLSContext.class.getName());
    }

    /** The "TLS" context: a context of the JDK's JSSE does the work. */
    public static final class TLSContext extends SSLContextSpi {
        private final SSLContext jdk;

        public TLSContext() throws GeneralSecurityException {
            jdk = SSLContext.getInstance("TLS", "SunJSSE");
        }

        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
            jdk.init(km, tm, random);
        }

        protected SSLSocketFactory engineGetSocketFactory() {
            return jdk.getSocketFactory();
        }

        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return jdk.getServerSocketFactory();
        }

        protected SSLEngine engineCreateSSLEngine() {
            return jdk.createSSLEngine();
        }

        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return jdk.createSSLEngine(host, port);
        }

        protected SSLSessionContext engineGetServerSessionContext() {
            return jdk.getServerSessionContext();
        }

        protected SSLSessionContext engineGetClientSessionContext() {
            return jdk.getClientSessionContext();
        }
    }
}
