/*
 * Stand-in for the row operations of Axway's API Gateway Cassandra library (not
 * available): reads and writes of text rows keyed by the column "key".
 * Implemented by the in-memory cluster of
 * com.axway.apigw.cassandra.factory.CassandraObjectFactory.
 */
package com.axway.apigw.cassandra.api.kps;

import java.util.List;
import java.util.Map;

public interface BasicCrudOperations {

    /** Writes the row (an upsert); it expires after ttlSeconds, never if 0. */
    void insert(String keyspace, String table, Map<String, String> row, int ttlSeconds);

    /** @return the row with the key, null if none */
    Map<String, String> selectByKey(String keyspace, String table, String key);

    /** @return the rows whose column has the value (the column must be the key or indexed); all rows if column is null */
    List<Map<String, String>> select(String keyspace, String table, String column, String value);

    /** @return true if a row was deleted */
    boolean delete(String keyspace, String table, String key);
}
