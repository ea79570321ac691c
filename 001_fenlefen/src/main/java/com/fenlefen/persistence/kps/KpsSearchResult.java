/*
 * Wraps a query run in an open transaction and turns each stored map into a T, through
 * KpsStorage.newObject, as the iteration advances. The query runs in the constructor, and the
 * transaction stays open until close.
 */
package com.fenlefen.persistence.kps;

import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.query.KeyQuery;

import java.util.Iterator;
import java.util.Map;

/** The objects a {@link KpsStorage} query found, read as they are iterated; close it when done. */
public class KpsSearchResult<T> implements Iterable<T> {
	private final KpsStorage<T> storage;
	private final Transaction transaction;
	private final Iterable<Map<String, Object>> found;

	KpsSearchResult(KpsStorage<T> storage, Transaction transaction, KeyQuery query) {
		this.storage = storage;
		this.transaction = transaction;
		// The query is issued here, before any iteration.
		this.found = transaction.query(query);
	}

	public Iterator<T> iterator() {
		final Iterator<Map<String, Object>> it = found.iterator();
		return new Iterator<T>() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public T next() {
				// Each call builds a new instance; no object is cached.
				return storage.newObject(it.next());
			}
		};
	}

	public void close() {
		transaction.close();
	}
}
