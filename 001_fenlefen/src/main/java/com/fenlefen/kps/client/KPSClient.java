/*
 * Issues data calls on stores through the connection inherited from NodeManagerClient. It
 * publishes and reads the model at the root target and does create, read, update and delete on
 * objects addressed as {storeAlias}/{objectId}. It also supports item-range reads and batch paging
 * through cursors or the older iterator calls. removeNulls and stringify work only on local maps
 * and send nothing.
 */
package com.fenlefen.kps.client;

import com.fenlefen.api.nm.ConnectionContext;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;
import com.fenlefen.kps.Model;
import com.fenlefen.kps.json.ModelS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

public class KPSClient extends NodeManagerClient {

	public KPSClient(ConnectionContext cc) throws NodeManagerAPIException {
		super(cc);
	}
	
	public void createModel(Model model) {
		// The Model is converted into its ModelS JSON form before the PUT.
		ModelS envs = new ModelS(model);
		Response response = getRootWebResource()
				.request("application/json")
				.accept("application/json")
				.put(Entity.json(envs));
		response.close();
	}

	public ModelS getModel() {
		return getRootWebResource()
				.request()
				.accept("application/json")
				.get(ModelS.class);
	}

	public void createStoreObject(String storeAlias, String objectId, Map<String,Object> object) {
		// With an explicit id, the object is PUT to {storeAlias}/{objectId}. The response is
		// closed without reading its status.
		Response response = getRootWebResource()
				.path(storeAlias)
				.path(objectId)
				.request("application/json")
				.put(Entity.json(object));
		response.close();
	}

	public Object createStoreObject(String storeAlias, Map<String,Object> object) throws ProcessingException, WebApplicationException {
		// Without an id, the object is POSTed to the store path. The reply is decoded as an array
		// of maps, although the method is declared to return Object.
		return path(storeAlias)
				.request("application/json")
				.accept("application/json")
				.post(Entity.json(object), Map[].class);
	}

	public Map<String,Object>[] getStoreObject(String storeAlias, String objectId) {
		return path(storeAlias)
				.path(objectId)
				.request()
				.accept("application/json")
				.get(Map[].class);
	}

	/** Reads the objects in the given item range, sent as a Range header. */
	public Map<String,Object>[] readStoreObjects(String storeAlias, int start, int end) {
		// For start 0 and end 9 the header value is items=0-9. Nothing checks that start is not
		// greater than end.
		String range = "items=" + start + "-" + end;
		return path(storeAlias)
				.request()
				.accept("application/json")
				.header("Range", range)
				.accept("application/json")
				.get(Map[].class);
	}

	public void updateStoreObject(String storeAlias, String objectId, Map<String,Object> object) {
		// Sends the same kind of PUT as the id-taking createStoreObject. The status is again not
		// inspected before closing.
		Response response = path(storeAlias)
				.path(objectId)
				.request("application/json")
				.put(Entity.json(object));
		response.close();
	}

	public void deleteStoreObject(String storeAlias, String objectId) {
		Response response = path(storeAlias)
				.path(objectId)
				.request()
				.delete();
		response.close();
	}

	/** Opens a cursor on the store; each filter value is added as a query parameter. */
	public Map<String,Object> cursorOpen(String storeAlias, int batchSize, Map<String, List<String>> filters) {
		// The path order is cursor/open/{batchSize}/{storeAlias}, with the batch size before the
		// alias, which is the reverse of the iterator calls below.
		WebTarget target = getRootWebResource()
				.path("cursor")
				.path("open")
				.path(Integer.toString(batchSize))
				.path(storeAlias);

		// A null map means no filters. Each value of a key adds its own parameter, so {type:[a,b]}
		// yields ?type=a&type=b. queryParam returns a new target, which is why target is
		// reassigned.
		if (filters != null) {
			for (Map.Entry<String, List<String>> entry : filters.entrySet()) {
				String key = entry.getKey();
				for (String s : entry.getValue()) {
					target = target.queryParam(key, s);
				}
			}
		}

		return target
				.request()
				.accept("application/json")
				.get(Map.class);
	}

	public Map<String,Object> cursorNext(String cursorId) {
		return path("cursor")
				.path("next")
				.path(cursorId)
				.request()
				.accept("application/json")
				.get(Map.class);
	}

	@Deprecated
	public Map<String,Object>[] iteratorStart(String storeAlias, int batchSize) {
		// The path is iterator/{start|next}/{storeAlias}/{batchSize}, and iteratorNext below uses
		// the same layout.
		return path("iterator")
				.path("start")
				.path(storeAlias)
				.path(Integer.toString(batchSize))
				.request()
				.accept("application/json")
				.get(Map[].class);
	}

	@Deprecated
	public Map<String,Object>[] iteratorNext(String storeAlias, int batchSize) {
		return path("iterator")
				.path("next")
				.path(storeAlias)
				.path(Integer.toString(batchSize))
				.request()
				.accept("application/json")
				.get(Map[].class);
	}

	/** Removes any null properties from the top level of a map. */
	public Map<String,Object> removeNulls(Map<String,Object> o) {
		// Builds a new map, so the input is left unchanged. Only top-level entries are filtered,
		// and nested maps keep their null values.
		Map<String,Object> result = new HashMap<String,Object>();
		for (String key : o.keySet()) {
			Object val = o.get(key);
			if (val != null) {
				result.put(key,val);
			}
		}
		return result;
	}
	
	/** Stringify all map values. */
	public Map<String,Object> stringify(Map<String,Object> o) {
		// Nested maps are converted recursively. List elements become their toString, with no
		// recursion into them, and any other value becomes its toString, so values and list
		// elements must be non-null. For example, {n:1, tags:[2,3], sub:{b:true}} gives {n:"1",
		// tags:["2","3"], sub:{b:"true"}}.
		Map<String,Object> result = new HashMap<String,Object>();
		for (String key : o.keySet()) {
			Object val = o.get(key);
			Object newVal = null;
			if (val instanceof Map) {
				newVal = stringify((Map<String,Object>)val);
			} else if (val instanceof List) {
				newVal = new ArrayList();
				for (Object v : (List)val) {
					((List)newVal).add(v.toString());
				}
			} else {
				newVal = val.toString();
			}
			result.put(key,newVal);
		}
		return result;
	}
}
