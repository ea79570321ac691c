/*
 * Stores a store's objects as DbObject rows through one EntityManager per transaction. Each row is
 * keyed by the type identity and primary id, holds the whole object as JSON, and copies up to five
 * key values into index columns that queries filter on. The key-to-column map, built once in the
 * constructor, is shared by writes that fill the columns and queries that pick the column to
 * compare. Each write begins and commits its own JPA transaction and rolls back on any exception.
 */
package com.fenlefen.kps.storeImpl.jpa;

import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.json.Json;
import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.kps.storeImpl.AbstractStore;
import com.fenlefen.kps.storeImpl.AbstractTransaction;
import com.fenlefen.kps.storeImpl.Keys;
import com.fenlefen.kps.storeImpl.Utils;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class JpaTransactionImpl extends AbstractTransaction {
	/**
	 * Key name to index column slot (0 to 4); getIndexValues and getIndexColumn both rely on it,
	 * so it stays fixed for the transaction's lifetime.
	 */
	private Map<String,Integer> dbIndexMap;
	protected EntityManager em;
	private Json json;


	public JpaTransactionImpl(AbstractStore store,EntityManager em) {
		super(store);
		this.em=em;
		json = new Json();
		dbIndexMap = getDBIndexMap();
	}


	protected void createInternal(Map<String,Object> object, int ttl) throws ObjectExists {
		em.getTransaction().begin();
		try {
			String typeId = store.getType().getIdentity();
			String objectId = store.getKeys().getPrimaryId(object).toString();
			ArrayList<String> indexValues = getIndexValues(object);
			String value = json.toJson(object);

			DbObject o = new DbObject(typeId, objectId, indexValues, value);
			DbObject dbo = em.merge(o);
			em.persist(dbo);
			em.getTransaction().commit();
		} catch(Exception e) {
			rollbackTxn();
			Utils.runtimeException(store,"Failed to create object",e);
		}
	}

	/**
	 * Partial update: a non-null value overwrites, a null value removes the key, and keys absent
	 * from the update stay. Stored {id:1,a:x,b:y} updated with {id:1,a:null,c:z} becomes
	 * {id:1,b:y,c:z}.
	 */
	protected void updateInternal(Map<String,Object> update, int ttl) throws ObjectNotFound {
		em.getTransaction().begin();
		try {
			String id = store.getKeys().getPrimaryId(update).toString();
			DbObject dbo = getDbObject(id);
			Map<String,Object> current = json.fromJson(dbo.getValue(),store.getType());

			for (Map.Entry<String,Object> entry : update.entrySet()){
				String key = entry.getKey();
				Object value = entry.getValue();

				if (value!=null)
					current.put(entry.getKey(), entry.getValue());
				else
					current.remove(key);
			}

			// Index columns are recomputed from the merged map, so a removed indexed field leaves
			// its column null.
			ArrayList<String> indexValues = getIndexValues(current);

			dbo.setIndexValues(indexValues);

			String value = json.toJson(current);
			dbo.setValue(value);
			em.merge(dbo);
			em.getTransaction().commit();
		} catch (ObjectNotFound e) {
			rollbackTxn();
			throw e;
		} catch (Exception e) {
			rollbackTxn();
			Utils.runtimeException(store,"Failed to update object",e);
		}
	}

	protected void deleteInternal(Object id) throws ObjectNotFound {
		em.getTransaction().begin();
		try {
			DbObject dbo = getDbObject(id.toString());
			em.remove(em.merge(dbo));
			em.getTransaction().commit();
		} catch (ObjectNotFound e) {
			rollbackTxn();
			throw e;
		}
		catch (Exception e) {
			rollbackTxn();
			Utils.runtimeException(store,"Failed to delete object",e);
		}
	}

	//Only Query by pk allowed.
	protected Map<String,Object> getInternal(KeyQuery query) throws ObjectNotFound {
		// Only the first query value is used, as the primary id; an empty value list makes get(0)
		// throw IndexOutOfBoundsException.
		String id = query.getValues().get(0).toString();
		DbObject dbo = getDbObject(id);
		return json.fromJson(dbo.getValue(),store.getType());
	}

	protected Iterator<Map<String,Object>> iteratorInternal() {
		// An empty KeyQuery adds no conditions, so every object of this store's type is returned.
		return dbIterator(new KeyQuery(Collections.emptyList()));
	}

	protected Iterator<Map<String,Object>> queryIteratorInternal(KeyQuery query) {
		return dbIterator(query);
	}

	public void close() {
		// The isOpen check lets close be called more than once, since closing an already closed
		// EntityManager throws IllegalStateException.
		if (em.isOpen())
			em.close();
	}

	/**
	 * Zero rows throw ObjectNotFound and more than one throw RuntimeException, so the named query
	 * must match at most one row per type and id.
	 */
	private DbObject getDbObject(String id) throws ObjectNotFound {
		Query q = em.createNamedQuery("getDbObject")
				.setParameter("objectId", id.toString())
				.setParameter("typeId", store.getType().getIdentity());
		List<DbObject> result = q.getResultList();
		if (!result.isEmpty()) {
			if (result.size()==1) {
				return result.get(0);
			} else {
				Trace.error("Expected a single object. Received "+result.size()+" objects for query: "+id+", on store: "+store.getIdentity());
				throw new RuntimeException("Expected a single object. Received "+result.size());
			}
		} else {
			Trace.debug("could not find object: "+id+" in store: "+store.getIdentity());
			throw new ObjectNotFound("could not find object in store");
		}
	}

	/**
	 * Builds JPQL with one positional parameter per query key. With primary key id, index map
	 * {email=0} and keys [id, email], the text becomes WHERE o.typeId = ?1 AND o.objectId = ?2 AND
	 * o.idx0 = ?3. All matches are parsed before the iterator is returned.
	 */
	private Iterator<Map<String, Object>> dbIterator(KeyQuery query) {
		StringBuilder queryString = new StringBuilder("SELECT o FROM DbObject o WHERE o.typeId = ?1");
		int querySize = query.getKeys().size();
		String[] queryValue = new String[querySize];
		Keys keys = store.getKeys();
		String pk = keys.hasPrimaryKey()?keys.getPrimaryKey():null;
		int keyIndex = 0;
		//Accounts for the typeId and note the result array starts at 0 not 1.
		int paramPos = 2;
		while (keyIndex < querySize) {
			String queryKey = query.getKeys().get(keyIndex);
			// When the store has no primary key, pk is null and equals returns false, so every key
			// goes through getIndexColumn.
			if (queryKey.equals(pk)) {
				queryValue[keyIndex] = query.getValues().get(keyIndex).toString();
				queryString.append(" AND o.objectId = ?"+paramPos);
			} else {
				int indexColumn = getIndexColumn(queryKey);
				queryValue[keyIndex] = query.getValues().get(keyIndex).toString();
				queryString.append(" AND o.idx"+indexColumn+" = ?"+paramPos);
			}
			keyIndex++;
			paramPos++;
		}
		List<Map<String,Object>> oList = new ArrayList<Map<String,Object>>();
		Query createQuery = em.createQuery(queryString.toString());
		createQuery.setParameter(1, store.getType().getIdentity());
		//Parameter 1 holds the typeId, so the query values are bound from position 2.
		int paramIndex = 1;
		int valueIndex = 0;
		while (paramIndex <= querySize) {
			// For two query keys this binds positions 2 and 3 from queryValue[0] and
			// queryValue[1].
			createQuery.setParameter(paramIndex+1, queryValue[valueIndex]);
			paramIndex++;
			valueIndex++;
		}
		List<DbObject> dboList = createQuery.getResultList();
		for (DbObject dbo : dboList) {
			oList.add(json.fromJson(dbo.getValue(),store.getType()));
		}
		return oList.iterator();
	}

	/**
	 * Always returns five slots, matching the five index columns; unmapped or null fields stay
	 * null and others are stored via toString. With {email=0} and {email:x}, the result is [x,
	 * null, null, null, null].
	 */
	private ArrayList<String> getIndexValues(Map<String,Object> object) {
		ArrayList<String> result = new ArrayList<String>(5);
		for (int i=0;i<5;i++) {
			result.add(null);
		}
		for (String index : dbIndexMap.keySet()) {
			Object o = object.get(index);
			if (o!=null) {
				result.set(dbIndexMap.get(index), o.toString());
			}
		}
		if (Trace.isDebugEnabled())
			Utils.debug(store, "getIndexValues: result: "+result );
		return result;
	}

	private int getIndexColumn(String queryKey) {
		Integer result = dbIndexMap.get(queryKey);
		if (result!=null) {
			return result;
		} else {
			Utils.runtimeException(store,"Configuration error: Query keys must be indexed. See table structure in Policy Studio for property: "+queryKey);
		}
		return -1;
	}

	private void rollbackTxn() {
		// Checking isActive matters because a failed commit can leave the transaction inactive,
		// and rollback on an inactive transaction throws IllegalStateException.
		if (em.getTransaction().isActive())
			em.getTransaction().rollback();
	}

	/**
	 * Provided for countervailing the fact that we are forced to use
	 * the same column names in the database for our query parts in JPA.
	 * We take any secondary keys and indexes and add them to our DB index
	 * map so we get a reliable mapping of queryKey to column index.
	 * Secondary keys come first; indexes that are already secondary keys
	 * are skipped.
	 * <br/>
	 * If we have any indexes that are the same as the primary key we ignore
	 * them as they are already covered by the objectId column.
	 * <br/>
	 * The final DB index map may hold at most 5 columns.
	 */
	private Map<String, Integer> getDBIndexMap() {
		Keys keys = store.getKeys();
		if (!keys.hasPrimaryKey())
			Utils.runtimeException(store, "Configuration error: Priamry key not defined.");
		
		Map<String, Integer> result = new HashMap<String, Integer>();
		int count = 0;
		
		// A secondary key identical to the primary key gets no slot, since objectId already holds
		// it. Example: primary id, secondary [a, b], indexes [id, b, c] give {a=0, b=1, c=2}.
		if (!keys.secondaryKeyEqualsPrimaryKey()) {
			for (String key : keys.getSecondaryKey()){
				result.put(key, count++);
			}
		}
		
		List<String> indexes = store.getKeys().getIndexes();
		for (String index : indexes) {
			if (!index.equals(keys.getPrimaryKey()) && 
					!keys.getSecondaryKey().contains(index)) {
				result.put(index, count++);
			}
		}
		// count equals the number of slots handed out, and getIndexValues has only five to set.
		if (count>5) {
			Utils.runtimeException(store, "Too many indexes found. You can have up to 5 indexes. "
					+ "This does not incude the primary key. Secondary keys are included here. "
					+ "The DB Index map is now: "+result);
		}
		if (Trace.isDebugEnabled())
			Utils.debug(store, "The DB index map is: "+result);
		return result;
	}
}
