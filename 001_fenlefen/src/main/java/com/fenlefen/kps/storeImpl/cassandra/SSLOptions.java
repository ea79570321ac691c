/*
 * Keeps an optional process-wide map of SSL settings and answers four lookups from it: cipher
 * suites, key managers, protocol options and trust managers. When a map has been set, each getter
 * casts the map entry to its array or Integer type. Otherwise it asks CassandraStore for the
 * current value.
 */
package com.fenlefen.kps.storeImpl.cassandra;

import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

public abstract class SSLOptions {
  public static final String SSL_PROTOCOL_OPTIONS = "sslProtocolOptions";
  public static final String SSL_CIPHER_SUITES = "sslCipherSuites";
  public static final String SSL_TRUST_MANAGERS = "sslTrustManagers";
  public static final String SSL_KEY_MANAGERS = "sslKeyManagers";

  /**
   * Once this is non-null, a missing key yields null rather than falling back to CassandraStore,
   * and an entry of the wrong type throws ClassCastException. Passing null to setSSLOptions brings
   * the fallback back.
   */
  private static Map<String, Object> sslOptions = null;

  public static void setSSLOptions(Map<String, Object> in) {
    sslOptions = in;
  }
  
  public static String[] getCurrentSslCipherSuites() {
    if (null != sslOptions) {
      return (String[]) sslOptions.get(SSL_CIPHER_SUITES);
    } else {
      return CassandraStore.getCurrentSslCipherSuites();
    }
  }
  
  public static KeyManager[] getCurrentKeyManagers() {
    if (null != sslOptions) {
      return (KeyManager[]) sslOptions.get(SSL_KEY_MANAGERS);
    } else {
      return CassandraStore.getCurrentKeyManagers();
    }
  }

  public static Integer getCurrentSslProtocolOptions() {
    if (null != sslOptions) {
      return (Integer) sslOptions.get(SSL_PROTOCOL_OPTIONS);
    } else {
      return CassandraStore.getCurrentSslProtocolOptions();
    }
  }

  public static TrustManager[] getCurrentTrustManagers() {
    if (null != sslOptions) {
      return (TrustManager[]) sslOptions.get(SSL_TRUST_MANAGERS);
    } else {
      return CassandraStore.getCurrentTrustManagers();
    }
  }
}
