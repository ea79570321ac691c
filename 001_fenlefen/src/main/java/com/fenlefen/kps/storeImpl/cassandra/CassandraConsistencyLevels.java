/*
 * Lists consistency level names for reads and for writes; only the write list includes
 * EACH_QUORUM.
 */
package com.fenlefen.kps.storeImpl.cassandra;

public class CassandraConsistencyLevels {
	
	public static String[] READ = new String [] {"ONE", "TWO", "THREE", "QUORUM", "LOCAL_QUORUM", "LOCAL_ONE", "ALL"};
	public static String[] WRITE = new String[] {"ONE", "TWO", "THREE", "QUORUM", "LOCAL_QUORUM", "EACH_QUORUM", "LOCAL_ONE", "ALL"};

}
