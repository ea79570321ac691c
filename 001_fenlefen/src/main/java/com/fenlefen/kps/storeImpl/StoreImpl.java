/*
 * Keeps a store's objects in memory, keyed by the text of their primary key. They are loaded from
 * the JSON file on first use, and the whole file is rewritten after each create, update or delete.
 * All access to the map goes through code synchronized on the store, so transactions on any thread
 * share one copy. disconnect drops the copy so that the next access loads the file again; a failed
 * read or write drops it too.
 */
package com.fenlefen.kps.storeImpl;

import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.json.Json;
import com.fenlefen.kps.query.KeyQuery;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A read/write store kept in a JSON file (an array of the objects): the file
 * "path" when "pathIsFile", else IDENTITY.json in the directory "path" (by default
 * the context's "confDir"). The objects are held in memory; each change rewrites
 * the file.
 */
public class StoreImpl extends AbstractStore {
	public static final String DESC = "Fenlefen file implementation.";
	private static final ObjectMapper mapper = new ObjectMapper();
	private final Json json = new Json();
	/**
	 * Null until first loaded, and again after disconnect or a failed read or write. Entries keep
	 * the order of the file and of creation.
	 */
	private Map<String, Map<String, Object>> objects;

	public StoreImpl() {
		// Set before init, whose putAll lets a configured "description" replace it.
		config.put("description", DESC);
	}

	File getFile() {
		String path = (String) config.get("path");
		if (path != null && Boolean.TRUE.equals(config.get("pathIsFile"))) {
			return new File(path);
		}
		// Without "path" the directory is the context's confDir. For example, confDir "/opt/conf"
		// and identity "users" give "/opt/conf/users.json".
		File dir = path != null ? new File(path) : (File) context.get().get("confDir");
		return new File(dir, getIdentity() + ".json");
	}

	public Transaction beginTransaction() {
		return new FileTransaction();
	}

	@Override
	public synchronized void disconnect() {
		objects = null;
	}

	private synchronized Map<String, Map<String, Object>> objects() {
		if (objects == null) {
			// If the file does not exist yet, the store starts empty; the file is written on the
			// first save.
			objects = new LinkedHashMap<String, Map<String, Object>>();
			File file = getFile();
			if (file.isFile()) {
				try {
					List<Map<String, Object>> list = mapper.readValue(file, new TypeReference<List<Map<String, Object>>>() { });
					for (Map<String, Object> o : list) {
						json.refine(o, getType());
						// refine first gives values their property types. The map key is the id's
						// text, so an id of 42 from the file and "42" in a later call find the
						// same entry.
						objects.put(getKeys().getPrimaryId(o).toString(), o);
					}
				} catch (IOException | RuntimeException e) {
					// Clearing the partly filled map makes the next call read the file again
					// instead of using an incomplete store.
					objects = null;
					Utils.runtimeException(this, "Cannot read " + file, e);
				}
			}
		}
		return objects;
	}

	private synchronized void save() {
		File file = getFile();
		try {
			File dir = file.getAbsoluteFile().getParentFile();
			dir.mkdirs();
			// The data is written to a temporary file in the same directory and then moved over
			// the target in one step, so readers never see a half-written file.
			File tmp = File.createTempFile(file.getName(), ".tmp", dir);
			Files.write(tmp.toPath(), json.toJson(objects.values()).getBytes(StandardCharsets.UTF_8));
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			// Dropping the map discards the change that could not be saved; the next access
			// reloads the last saved file.
			objects = null;
			Utils.runtimeException(this, "Cannot write " + file, e);
		}
	}

	private class FileTransaction extends AbstractTransaction {

		FileTransaction() {
			super(StoreImpl.this);
		}

		protected void createInternal(Map<String, Object> object, int ttl) throws ObjectExists {
			synchronized (StoreImpl.this) {
				String id = getKeys().getPrimaryId(object).toString();
				if (objects().containsKey(id)) {
					throw new ObjectExists(Utils.getMsgPrefix(getIdentity()) + "an object with key " + id + " exists already");
				}
				// A copy is stored, so the caller's map and the stored object never share state.
				objects().put(id, new LinkedHashMap<String, Object>(object));
				save();
			}
		}

		protected void updateInternal(Map<String, Object> update, int ttl) throws ObjectNotFound {
			synchronized (StoreImpl.this) {
				String id = getKeys().getPrimaryId(update).toString();
				Map<String, Object> current = objects().get(id);
				if (current == null) {
					throw new ObjectNotFound(Utils.getMsgPrefix(getIdentity()) + "no object with key " + id);
				}
				// A null value removes the property, other entries replace or add values, and
				// properties absent from the update keep their values.
				for (Map.Entry<String, Object> e : update.entrySet()) {
					if (e.getValue() == null) {
						current.remove(e.getKey());
					} else {
						current.put(e.getKey(), e.getValue());
					}
				}
				save();
			}
		}

		protected void deleteInternal(Object id) throws ObjectNotFound {
			synchronized (StoreImpl.this) {
				if (objects().remove(id.toString()) == null) {
					throw new ObjectNotFound(Utils.getMsgPrefix(getIdentity()) + "no object with key " + id);
				}
				save();
			}
		}

		protected Map<String, Object> getInternal(KeyQuery query) throws ObjectNotFound {
			synchronized (StoreImpl.this) {
				// Only the first query value is used, as the primary key text; the query's key
				// names are not looked at.
				Map<String, Object> o = objects().get(query.getValues().get(0).toString());
				if (o == null) {
					throw new ObjectNotFound(Utils.getMsgPrefix(getIdentity()) + "no object for " + query);
				}
				return new LinkedHashMap<String, Object>(o);
			}
		}

		protected Iterator<Map<String, Object>> queryIteratorInternal(KeyQuery query) {
			List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
			synchronized (StoreImpl.this) {
				for (Map<String, Object> o : objects().values()) {
					boolean match = true;
					for (int i = 0; i < query.getKeys().size(); i++) {
						Object v = o.get(query.getKeys().get(i));
						// Values are compared as text, so 42 matches "42". A missing property
						// never matches, and a query without keys matches every object.
						match &= v != null && v.toString().equals(String.valueOf(query.getValues().get(i)));
					}
					if (match) {
						result.add(new LinkedHashMap<String, Object>(o));
					}
				}
			}
			// Matches are copied while the lock is held and then returned as a list, so iterating
			// holds no lock and later changes do not show.
			return result.iterator();
		}

		/**
		 * There is nothing to release, because each change is saved as it happens.
		 */
		public void close() {
		}
	}
}
