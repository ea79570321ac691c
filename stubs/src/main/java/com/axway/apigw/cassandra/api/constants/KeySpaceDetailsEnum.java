/*
 * Stand-in for KeySpaceDetailsEnum of Axway's API Gateway Cassandra library (not available):
 * the names of the keyspace settings a cluster configuration holds.
 */
package com.axway.apigw.cassandra.api.constants;

public enum KeySpaceDetailsEnum {
    KEYSPACE
}
