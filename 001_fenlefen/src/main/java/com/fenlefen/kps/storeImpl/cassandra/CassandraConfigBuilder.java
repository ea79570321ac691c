/*
 * Collects Cassandra connection settings through chained setters, and build turns them into the
 * enum-keyed maps of a ClusterHostConfiguratorMetaData. These are connection parameters,
 * credentials, keyspace details and, only when SSL is switched on, an SSL parameter map. Instances
 * come only from builder(), since the constructor is private. Setters store values and arrays as
 * passed and build reads them at call time, so every setter must run before build. The metadata
 * object is created once per builder, so repeated build calls refill and return that same
 * instance.
 */
package com.fenlefen.kps.storeImpl.cassandra;

import com.axway.apigw.cassandra.api.constants.ConnectionParametersEnum;
import com.axway.apigw.cassandra.api.constants.CredentialsEnum;
import com.axway.apigw.cassandra.api.constants.KeySpaceDetailsEnum;
import com.axway.apigw.cassandra.api.constants.SslParametersEnum;
import com.axway.apigw.cassandra.api.entity.ClusterHostConfiguratorMetaData;
import com.fenlefen.ama.broker.security.MinimalTrustManagerWithCA;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.EnumMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;

public final class CassandraConfigBuilder {
    private final ClusterHostConfiguratorMetaData clusterHostConfiguratorMetaData = new ClusterHostConfiguratorMetaData();

    public PrivateKey privateKey;
    private X509Certificate[] privateTrustKeychain;
    private X509Certificate[] trustedCertsKeyChain;

    private String nodes;
    private Integer port;
    private String login;
    private String password;
    private Boolean useSsl;
    private String[] sslCipherSuite;
    private KeyManager[] keyManagers;
    private Integer sslProtocolOptions;
    private TrustManager[] trustManagers;
    private String cassandraKeyspace;

    private CassandraConfigBuilder() {        
    }

    public static CassandraConfigBuilder builder() {
        return new CassandraConfigBuilder();
    }

    public CassandraConfigBuilder withNodes( String nodes) {
        this.nodes = nodes;
        return this;
    }

    public CassandraConfigBuilder withPort( Integer port) {
        this.port = port;
        return this;
    }

    public CassandraConfigBuilder withLogin( String login) {
        this.login = login;
        return this;
    }

    public CassandraConfigBuilder withPassword( String password) {
        this.password = password;
        return this;
    }

    public CassandraConfigBuilder withUseSsl( Boolean useSsl) {
        this.useSsl = useSsl;
        return this;
    }

    public CassandraConfigBuilder withSslCipherSuite(String[] sslCipherSuite) {
        this.sslCipherSuite = sslCipherSuite;
        return this;
    }

    public CassandraConfigBuilder withKeyManagers(KeyManager[] keyManagers) {
        this.keyManagers = keyManagers;
        return this;
    }

    /**
     * Overrides the private key that build would otherwise read from the first key manager.
     */
    public CassandraConfigBuilder withPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    /**
     * Supplies the client certificate chain sent with the key; when it is absent, build takes the
     * chain from the first key manager.
     */
    public CassandraConfigBuilder withPrivatTrustChain(X509Certificate[] trustKeychain) {
        privateTrustKeychain = trustKeychain;
        return this;
    }

    public CassandraConfigBuilder withSslProtocolOptions(Integer sslProtocolOptions) {
        this.sslProtocolOptions = sslProtocolOptions;
        return this;
    }
    
    public CassandraConfigBuilder withTrustManager(TrustManager[] trustManagers) {
        this.trustManagers = trustManagers;
        return this;
    }

    public CassandraConfigBuilder withTrustedCertsKeyChain(X509Certificate[] trustedKeychain) {
        this.trustedCertsKeyChain = trustedKeychain;
        return this;
    }

    public CassandraConfigBuilder withCassandraKeyspace(String cassandraKeyspace) {
        this.cassandraKeyspace = cassandraKeyspace;
        return this;
    }

    public ClusterHostConfiguratorMetaData build() {
        // The keyspace name goes into both the connection parameters and the keyspace details map.
        // A field that was never set is stored as a null value, which EnumMap permits.
        EnumMap<ConnectionParametersEnum, Object> configParameters = new EnumMap<>(ConnectionParametersEnum.class);

        configParameters.put(ConnectionParametersEnum.NODES, nodes);
        configParameters.put(ConnectionParametersEnum.PORT, port);
        configParameters.put(ConnectionParametersEnum.KEYSPACE, cassandraKeyspace);
        clusterHostConfiguratorMetaData.setConfigParameters(configParameters);

        EnumMap<CredentialsEnum, String> credentials = new EnumMap<>(CredentialsEnum.class);
        credentials.put(CredentialsEnum.LOGIN, login);
        credentials.put(CredentialsEnum.PASSWORD, password);
        clusterHostConfiguratorMetaData.setCredentials(credentials);

        EnumMap<KeySpaceDetailsEnum, String> enumMap = new EnumMap<>(KeySpaceDetailsEnum.class);
        enumMap.put(KeySpaceDetailsEnum.KEYSPACE, cassandraKeyspace);

        clusterHostConfiguratorMetaData.setKeySpaceDetails(enumMap);     

        // A null or false useSsl leaves the SSL configuration unset on the metadata.
        if (useSsl != null && useSsl == true) {
            EnumMap<SslParametersEnum, Object> sslParametersEnumObjectEnumMap = new EnumMap<>(SslParametersEnum.class);
            sslParametersEnumObjectEnumMap.put(SslParametersEnum.USE_SSL, Boolean.TRUE);

            // Key material is added only when at least one key manager exists. An explicit key or
            // chain overrides what the first key manager provides.
            if (keyManagers != null && keyManagers.length > 0) {
                sslParametersEnumObjectEnumMap.put(SslParametersEnum.SSL_KEY_MANAGERS, keyManagers);  
                                
                if (privateKey != null) {
                    sslParametersEnumObjectEnumMap.put(SslParametersEnum.SSL_PRIVATE_KEY, privateKey);
                } else {
                    // The first key manager must be an X509KeyManager; its key and chain are
                    // looked up with a null alias.
                    sslParametersEnumObjectEnumMap.put(SslParametersEnum.SSL_PRIVATE_KEY, ((X509KeyManager) keyManagers[0]).getPrivateKey(null));
                }

                if (privateTrustKeychain != null) {
                    sslParametersEnumObjectEnumMap.put(SslParametersEnum.SSL_PRIVATE_CERTS_ARRAY, privateTrustKeychain);
                } else {
                    sslParametersEnumObjectEnumMap.put(SslParametersEnum.SSL_PRIVATE_CERTS_ARRAY, ((X509KeyManager) keyManagers[0]).getCertificateChain(null));
                }
            }

            if (trustManagers != null) {
                sslParametersEnumObjectEnumMap.put(SslParametersEnum.SSL_TRUST_MANAGERS, trustManagers);
            }
            
            // Protocol options and cipher suite are written even when unset, so the map may hold
            // null for them.
            sslParametersEnumObjectEnumMap.put(SslParametersEnum.SSL_PROTOCOL_OPTIONS, sslProtocolOptions);

            // Trusted certificates come from the explicit chain first. Otherwise, with exactly one
            // trust manager, they come from its accepted issuers, which requires that manager to
            // be a MinimalTrustManagerWithCA. With zero or several trust managers and no chain, no
            // trusted certificate array is set.
            if (trustedCertsKeyChain != null) {
                sslParametersEnumObjectEnumMap.put(SslParametersEnum.SSL_TRUST_CERTS_ARRAY, trustedCertsKeyChain);
            }
			else if (trustManagers != null && trustManagers.length == 1) {
				sslParametersEnumObjectEnumMap.put(SslParametersEnum.SSL_TRUST_CERTS_ARRAY,
						((MinimalTrustManagerWithCA) trustManagers[0]).getAcceptedIssuers());
			}

            sslParametersEnumObjectEnumMap.put(SslParametersEnum.SSL_CIPHER_SUITE, sslCipherSuite);

            clusterHostConfiguratorMetaData.setSslConfiguration(sslParametersEnumObjectEnumMap);
        }

        return clusterHostConfiguratorMetaData;
    }    
}
