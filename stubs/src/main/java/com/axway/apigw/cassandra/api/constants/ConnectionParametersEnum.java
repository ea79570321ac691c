/*
 * Stand-in for ConnectionParametersEnum of Axway's API Gateway Cassandra library (not available):
 * the names of the connection settings (nodes, port, keyspace) a cluster configuration holds.
 */
package com.axway.apigw.cassandra.api.constants;

public enum ConnectionParametersEnum {
    NODES, PORT, KEYSPACE
}
