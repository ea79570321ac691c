/*
 * Turns an iterator of primary key ids into an iterator of stored objects by loading each id from
 * the store when hasNext is called. Ids whose lookup reports ObjectNotFound are skipped. Any other
 * error is logged and ends the iteration.
 */
package com.fenlefen.kps.storeImpl.cassandra;

import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.trace.Trace;

import java.util.Iterator;
import java.util.Map;

public class CassandraObjectIterator implements Iterator<Map<String, Object>> {
	
	/**
	 *  Max iterations to connect to cassandra
	 */
	private static final int MAX_ITERATIONS = 5;

	private final CassandraStore store;
	private final Iterator<String> idIterator;
	private Map<String, Object> next;

	CassandraObjectIterator(CassandraStore store, Iterator<String> iterator){
		this.store = store;
		idIterator = iterator;
	}

	@Override
	public boolean hasNext() {
		return processHasNext(MAX_ITERATIONS);
	}

	/**
	 * Each call consumes ids until one loads, so hasNext must be called once before each next;
	 * calling it twice skips an object.
	 */
	private boolean processHasNext(int iterations) {
		try{
			while(idIterator.hasNext()){
				String nextId = idIterator.next();
				try{
					next = store.primaryKeyQuery(nextId, MAX_ITERATIONS);
					return true;
				} catch(ObjectNotFound e){
					// ignore, could have been removed since iterator was created
					Trace.debug("Object  not available with id (possibly deleted, expired or unavailable with current consistency levels): " + nextId);
				}
			}
			return false;
		} catch(Throwable e){
			Trace.error("the problem with connection ", e);
		}
		return false;

	}

	private synchronized boolean hasNext(int iterations){
		if(iterations <= 0){
			Trace.error("Can not connect to Cassandra after" + MAX_ITERATIONS + " attempts");
			return false;
		}
		return processHasNext(iterations);
	}

	@Override
	public Map<String, Object> next() {
		return next;
	}		
}
