/*
 * Stand-in for CredentialsEnum of Axway's API Gateway Cassandra library (not available):
 * the names of the login settings a cluster configuration holds.
 */
package com.axway.apigw.cassandra.api.constants;

public enum CredentialsEnum {
    LOGIN, PASSWORD
}
