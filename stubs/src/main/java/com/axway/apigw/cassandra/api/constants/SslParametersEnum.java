/*
 * Stand-in for SslParametersEnum of Axway's API Gateway Cassandra library (not available):
 * the names of the TLS settings a cluster configuration holds.
 */
package com.axway.apigw.cassandra.api.constants;

public enum SslParametersEnum {
    USE_SSL, SSL_KEY_MANAGERS, SSL_PRIVATE_KEY, SSL_PRIVATE_CERTS_ARRAY, SSL_TRUST_MANAGERS, SSL_PROTOCOL_OPTIONS, SSL_TRUST_CERTS_ARRAY, SSL_CIPHER_SUITE
}
