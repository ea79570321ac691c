/*
 * Runs the store's configured getQuery SQL over one connection and turns the first result row into
 * a map refined by the store's type. The single lookup and the query iterator both use that same
 * statement, with the key query's values as bound parameters. A missing row or any failure
 * surfaces as ObjectNotFound, with the SQL and parameters in the message.
 */
package com.fenlefen.kps.storeImpl;

import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.json.Json;
import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.trace.Trace;

import java.sql.Connection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapHandler;

class JDBCTransaction extends AbstractTransaction {
	private static Json json = new Json();
	private Connection connection;
	
	JDBCTransaction(AbstractStore store, Connection conn) {
		super(store);
		this.connection = conn;
	}

	public void close() {
		try {
			connection.close();
		} catch (Exception e) {
			Utils.error(store, "Error closing connection: " + e);
		}		
	}

	protected Iterator<Map<String,Object>> queryIteratorInternal(KeyQuery query) {
		String sql = (String) store.getConfig().get("getQuery");
		try {
			// The iterator form yields at most one row: the found map, or nothing when the lookup
			// reports ObjectNotFound.
			return Collections.singletonList(query(sql, query.getValues().toArray())).iterator();
		} catch (ObjectNotFound e) {
			return Collections.<Map<String, Object>>emptyList().iterator();
		}
		
	}

	public Map<String, Object> getInternal(KeyQuery query) throws ObjectNotFound {
		String sql = (String) store.getConfig().get("getQuery");
		return query(sql, query.getValues().toArray());
	}

	private Map<String,Object> query(String query, Object[] parms) throws ObjectNotFound {
		MapHandler h = new MapHandler();
		QueryRunner run = new QueryRunner();
		
		try {
			// MapHandler maps only the first row of the result, or gives null when there are no
			// rows.
			Map<String, Object> result = (Map<String, Object>) run.query(connection, query, h, parms);
			if (result != null) {
				json.refine(result, store.getType());
				return result;
			} else {
				throwObjectNotFound("No data returned: ", null, query, parms);
			}
		} catch (Exception e) {
			throwObjectNotFound("Error executing query: ", e, query, parms);
		}

		return null;
	}

	private void throwObjectNotFound(String msg, Exception e, String query, Object[] parms) throws ObjectNotFound {
		msg += getQueryDescription(query, parms);

		if (e != null) {
			Trace.error(msg, e);
			throw new ObjectNotFound(Utils.getMsgPrefix(store.getIdentity()) + msg, e);
		} else {
			Trace.error(msg);
			throw new ObjectNotFound(Utils.getMsgPrefix(store.getIdentity()) + msg);
		}
	}

	private String getQueryDescription(String query, Object[] parms) {
		// For the query SELECT * FROM t WHERE id=? with parameters [42], this builds Query:
		// 'SELECT * FROM t WHERE id=?'. Parameters: '42' with a trailing space.
		String result = "Query: '" + query + "'. Parameters: ";
		for (Object parm : parms) {
			String p = String.format("'%s' ", parm.toString());
			result += p;
		}
		return result;
	}
}
