/*
 * Stand-in for CassandraObjectFactory of Axway's API Gateway Cassandra library
 * (not available). It does not talk to a Cassandra server: it keeps one
 * in-memory cluster for the process, whose keyspaces and tables live as long as
 * the process (across connect/close). It checks what a server would refuse: no
 * operation without a connection (connect needs nodes and a port), unknown
 * keyspaces, tables and columns, queries on columns that are neither the key
 * nor indexed, unknown consistency levels (ANY is a write level only); rows
 * written with a TTL expire.
 */
package com.axway.apigw.cassandra.factory;

import com.axway.apigw.cassandra.api.constants.ConnectionParametersEnum;
import com.axway.apigw.cassandra.api.entity.ClusterHostConfiguratorMetaData;
import com.axway.apigw.cassandra.api.kps.BasicCrudOperations;
import com.axway.apigw.cassandra.api.kps.BasicDdlOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CassandraObjectFactory {

    private static final Set<String> LEVELS = new HashSet<>(Arrays.asList("ANY", "ONE", "TWO", "THREE", "QUORUM", "ALL",
            "LOCAL_QUORUM", "EACH_QUORUM", "LOCAL_ONE", "SERIAL", "LOCAL_SERIAL"));

    private static final class Table {
        final Set<String> columns = new HashSet<>();
        final Map<String, String> indexes = new HashMap<>();
        final Map<String, Map<String, String>> rows = new LinkedHashMap<>();
        final Map<String, Long> expiry = new HashMap<>();
        String readLevel = "ONE";
        String writeLevel = "ONE";
    }

    private static final Map<String, Map<String, Table>> keyspaces = new HashMap<>();
    private static ClusterHostConfiguratorMetaData connection;

    private static final Cluster cluster = new Cluster();

    private CassandraObjectFactory() {
    }

    /** Connects to the cluster the settings name. */
    public static synchronized void connect(ClusterHostConfiguratorMetaData metaData) {
        Object nodes = metaData.getConfigParameters().get(ConnectionParametersEnum.NODES);
        Object port = metaData.getConfigParameters().get(ConnectionParametersEnum.PORT);
        if (nodes == null || nodes.toString().trim().isEmpty() || port == null) {
            throw new IllegalArgumentException("Cassandra connection needs nodes and a port: " + metaData.getConfigParameters());
        }
        connection = metaData;
    }

    public static synchronized void close() {
        connection = null;
    }

    public static BasicDdlOperations getConfigCassandraKeySpace() {
        return cluster;
    }

    public static BasicCrudOperations getCrudOperations() {
        return cluster;
    }

    private static final class Cluster implements BasicDdlOperations, BasicCrudOperations {

        private Table table(String keyspace, String table) {
            if (connection == null) {
                throw new IllegalStateException("No connection to Cassandra");
            }
            Map<String, Table> ks = keyspaces.get(keyspace);
            if (ks == null) {
                throw new IllegalArgumentException("Keyspace " + keyspace + " does not exist");
            }
            Table t = ks.get(table);
            if (t == null) {
                throw new IllegalArgumentException("unconfigured table " + table + " in keyspace " + keyspace);
            }
            return t;
        }

        private static String level(String level) {
            if (level == null || !LEVELS.contains(level.toUpperCase())) {
                throw new IllegalArgumentException("Unknown consistency level: " + level);
            }
            return level.toUpperCase();
        }

        public synchronized boolean createKeyspaceIfNotExists(String keyspace, String replicationStrategy, String replication) {
            if (connection == null) {
                throw new IllegalStateException("No connection to Cassandra");
            }
            if (keyspaces.containsKey(keyspace)) {
                return false;
            }
            if (replicationStrategy == null || replicationStrategy.isEmpty()) {
                throw new IllegalArgumentException("Keyspace " + keyspace + " needs a replication strategy");
            }
            keyspaces.put(keyspace, new HashMap<String, Table>());
            return true;
        }

        public synchronized void initColumnFamily(String keyspace, String table, Set<String> columns, Set<String> indexedColumns) {
            if (connection == null) {
                throw new IllegalStateException("No connection to Cassandra");
            }
            Map<String, Table> ks = keyspaces.get(keyspace);
            if (ks == null) {
                throw new IllegalArgumentException("Keyspace " + keyspace + " does not exist");
            }
            if (ks.containsKey(table)) {
                throw new IllegalArgumentException("Table " + table + " exists already");
            }
            Table t = new Table();
            t.columns.addAll(columns);
            ks.put(table, t);
            for (String c : indexedColumns) {
                addIndex(keyspace, table, c, table + "_" + c.toLowerCase() + "_idx");
            }
        }

        public synchronized boolean checkIfColumnFamilyExists(String table, String keyspace) {
            try {
                table(keyspace, table);
                return true;
            } catch (IllegalArgumentException e) {
                if (!keyspaces.containsKey(keyspace)) {
                    throw e;
                }
                return false;
            }
        }

        public synchronized void setReadConsistency(String keyspace, String table, String level) {
            if ("ANY".equalsIgnoreCase(level)) {
                throw new IllegalArgumentException("ANY is not a read consistency level");
            }
            table(keyspace, table).readLevel = level(level);
        }

        public synchronized void setWriteConsistency(String keyspace, String table, String level) {
            table(keyspace, table).writeLevel = level(level);
        }

        public synchronized void addColumn(String keyspace, String table, String column) {
            // Adding a column the table already has is silently ignored here, whereas a Cassandra
            // server refuses ALTER TABLE ADD for a name that is already a column.
            table(keyspace, table).columns.add(column);
        }

        public synchronized void addIndex(String keyspace, String table, String column, String indexName) {
            Table t = table(keyspace, table);
            if (!t.columns.contains(column)) {
                throw new IllegalArgumentException("No column " + column + " in table " + table);
            }
            t.indexes.putIfAbsent(column, indexName);
        }

        public synchronized void insert(String keyspace, String table, Map<String, String> row, int ttlSeconds) {
            Table t = table(keyspace, table);
            String key = row.get("key");
            if (key == null) {
                throw new IllegalArgumentException("Missing value for the primary key column key");
            }
            for (String c : row.keySet()) {
                if (!c.equals("key") && !t.columns.contains(c)) {
                    throw new IllegalArgumentException("Undefined column name " + c + " in table " + table);
                }
            }
            t.rows.put(key, new HashMap<>(row));
            // A negative TTL is taken here as no TTL, and it clears any expiry the key had,
            // whereas a Cassandra server refuses a write whose TTL is below zero.
            if (ttlSeconds > 0) {
                t.expiry.put(key, System.currentTimeMillis() + ttlSeconds * 1000L);
            } else {
                t.expiry.remove(key);
            }
        }

        private static boolean live(Table t, String key) {
            Long expires = t.expiry.get(key);
            if (expires != null && expires <= System.currentTimeMillis()) {
                t.rows.remove(key);
                t.expiry.remove(key);
                return false;
            }
            return t.rows.containsKey(key);
        }

        public synchronized Map<String, String> selectByKey(String keyspace, String table, String key) {
            Table t = table(keyspace, table);
            return live(t, key) ? new HashMap<>(t.rows.get(key)) : null;
        }

        public synchronized List<Map<String, String>> select(String keyspace, String table, String column, String value) {
            Table t = table(keyspace, table);
            if (column != null && !column.equals("key") && !t.indexes.containsKey(column)) {
                throw new IllegalArgumentException("Cannot query table " + table + " by column " + column + ": it is not indexed");
            }
            List<Map<String, String>> result = new ArrayList<>();
            for (String key : new ArrayList<>(t.rows.keySet())) {
                if (live(t, key) && (column == null || value.equals(t.rows.get(key).get(column)))) {
                    result.add(new HashMap<>(t.rows.get(key)));
                }
            }
            return result;
        }

        public synchronized boolean delete(String keyspace, String table, String key) {
            Table t = table(keyspace, table);
            boolean found = live(t, key);
            t.rows.remove(key);
            t.expiry.remove(key);
            return found;
        }
    }
}
