/*
 * Stand-in for BasicDdlOperations of Axway's API Gateway Cassandra library (not
 * available): schema operations on a keyspace. Implemented by the in-memory
 * cluster of com.axway.apigw.cassandra.factory.CassandraObjectFactory.
 */
package com.axway.apigw.cassandra.api.kps;

import java.util.Set;

public interface BasicDdlOperations {

    /** @return true if the keyspace was created, false if it existed */
    boolean createKeyspaceIfNotExists(String keyspace, String replicationStrategy, String replication);

    /** Creates the table with the text primary key column "key", the given columns and an index on each indexed column. */
    void initColumnFamily(String keyspace, String table, Set<String> columns, Set<String> indexedColumns);

    boolean checkIfColumnFamilyExists(String table, String keyspace);

    void setReadConsistency(String keyspace, String table, String level);

    void setWriteConsistency(String keyspace, String table, String level);

    /** Adds the text column if the table does not have it. */
    void addColumn(String keyspace, String table, String column);

    /** Adds the index if the table does not have it. */
    void addIndex(String keyspace, String table, String column, String indexName);
}
