package com.fenlefen.es;

import com.fenlefen.common.xml.SecureXML;
import com.fenlefen.es.util.ESPKCollection;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.es.xes.PortableESPKFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An entity store kept in one XML file: entity types, and a tree of entities under a
 * root entity. Every change is written back to the file.
 * <p>
 * The file, the import/export format and type set files share one XML form:
 * <pre>
 * &lt;entityStoreData&gt;
 *   &lt;entityType name="Certificate" extends="Entity" abstract="false"&gt;
 *     &lt;constant name="class" type="string" value="..."/&gt;
 *     &lt;field name="dname" type="string" cardinality="1" key="true"/&gt;
 *     &lt;field name="issuer" type="@Certificate" cardinality="?"/&gt;
 *     &lt;field name="flags" type="integer" cardinality="1"&gt;&lt;default&gt;0&lt;/default&gt;&lt;/field&gt;
 *   &lt;/entityType&gt;
 *   &lt;entity type="Certificates" id="2" parent="/"&gt;
 *     &lt;field name="name"&gt;&lt;value&gt;Certificates&lt;/value&gt;&lt;/field&gt;
 *     &lt;entity type="Certificate" id="3"&gt;
 *       &lt;field name="issuer"&gt;&lt;value ref="4"/&gt;&lt;/field&gt;
 *     &lt;/entity&gt;
 *   &lt;/entity&gt;
 * &lt;/entityStoreData&gt;
 * </pre>
 * A type without "extends" extends the base type "Entity". Field types are "string",
 * "integer", "boolean", "binary", "encrypted" (both base64 text) or "@Type" for a
 * reference. Entities nest as in the tree; a top-level entity names its parent by
 * shorthand key in "parent" and without it stands for the root. A reference value
 * names an entity of the same document by its "id", one outside it by shorthand key
 * in "key", and is null when it has neither.
 */
public class EntityStore {
	/** The null reference. */
	public static final ESPK ES_NULL_PK = new ESPK(0);

	private static final int EXPORT_TYPES = 0x1;
	private static final int EXPORT_ENTITIES = 0x2;
	private static final int EXPORT_CLOSURE = 0x4;

	private static final String BASE_TYPE = "Entity";
	private static final String ROOT_TYPE = "Root";

	/** Result of {@link EntityStore#importData(InputStream)}. */
	public static class ImportResult {
		/** The entities the import added or overwrote, in document order. */
		public final Collection<ESPK> newPKs;

		ImportResult(Collection<ESPK> newPKs) {
			this.newPKs = newPKs;
		}
	}

	private File file;
	private final Map<String, EntityType> types = new LinkedHashMap<String, EntityType>();
	private final Map<ESPK, Entity> entities = new HashMap<ESPK, Entity>();
	private final Map<ESPK, List<ESPK>> children = new HashMap<ESPK, List<ESPK>>();
	private ESPK root;
	private long nextId;

	EntityStore() {
	}

	/**
	 * Opens the store file that the URL names, creating an empty store there if the
	 * file does not exist.
	 */
	public synchronized void connect(String url, Properties props) throws EntityStoreException {
		file = EntityStoreFactory.fileForURL(url);
		if (file.exists()) {
			load();
		} else {
			clear();
			save();
		}
	}

	/** Empties the store: only the base types and the root entity remain. */
	public synchronized void reset() throws EntityStoreException {
		clear();
		save();
	}

	public synchronized ESPK getRootPK() {
		return root;
	}

	public synchronized EntityType getTypeForName(String name) throws UnknownTypeException {
		EntityType t = types.get(name);
		if (t == null) {
			throw new UnknownTypeException(name);
		}
		return t;
	}

	/**
	 * @param type only children of this type or of types extending it; null for all
	 */
	public synchronized Collection<ESPK> listChildren(ESPK parent, EntityType type) throws EntityStoreException {
		List<ESPK> result = new ArrayList<ESPK>();
		for (ESPK pk : children.get(get(parent).getPK())) {
			if (type == null || entities.get(pk).getType().isA(type)) {
				result.add(pk);
			}
		}
		return result;
	}

	/**
	 * @return a copy of the entity, or null if the key (local or portable) names none
	 */
	public synchronized Entity getEntity(ESPK pk) throws EntityStoreException {
		Entity e = find(pk);
		return e == null ? null : e.copy();
	}

	/**
	 * Adds an entity under a parent. Its key fields must differ from those of its
	 * siblings of the same type; portable references are turned into local ones.
	 * @return the key of the new entity, which is also set on the given one
	 */
	public synchronized ESPK addEntity(ESPK parentPK, Entity entity) throws EntityStoreException {
		ESPK pk = insert(get(parentPK).getPK(), entity, null);
		save();
		return pk;
	}

	/** Writes the fields of an entity got from this store back to it. */
	public synchronized void updateEntity(Entity entity) throws EntityStoreException {
		Entity old = get(entity.getPK());
		if (old.getType() != entity.getType()) {
			throw new EntityStoreException("Cannot change the type of entity " + old.getPK());
		}
		Entity stored = entity.copy();
		resolveRefs(stored);
		checkUniqueKey(old.getParentPK(), stored, old.getPK());
		stored.setPKs(old.getPK(), old.getParentPK());
		entities.put(old.getPK(), stored);
		save();
	}

	/**
	 * Deletes an entity with its subtree. Fails while entities outside the subtree
	 * refer to any entity in it.
	 */
	public synchronized void deleteEntity(ESPK pk) throws EntityStoreException {
		Entity e = get(pk);
		if (e.getPK().equals(root)) {
			throw new EntityStoreException("Cannot delete the root entity");
		}
		Set<ESPK> subtree = new LinkedHashSet<ESPK>(walk(e.getPK()));
		List<ESPK> referring = new ArrayList<ESPK>();
		for (ESPK other : walk(root)) {
			if (!subtree.contains(other) && !Collections.disjoint(refsOf(entities.get(other)), subtree)) {
				referring.add(other);
			}
		}
		if (!referring.isEmpty()) {
			throw new EntityStoreException("Cannot delete " + e + ": referred to by", new ESPKCollection(referring.toArray(new ESPK[referring.size()])));
		}
		children.get(e.getParentPK()).remove(e.getPK());
		for (ESPK p : subtree) {
			entities.remove(p);
			children.remove(p);
		}
		save();
	}

	/** @return the entities having a reference field that holds the given entity */
	public synchronized Collection<ESPK> findReferringEntities(ESPK pk) throws EntityStoreException {
		ESPK target = get(pk).getPK();
		List<ESPK> result = new ArrayList<ESPK>();
		for (ESPK other : walk(root)) {
			if (refsOf(entities.get(other)).contains(target)) {
				result.add(other);
			}
		}
		return result;
	}

	/**
	 * Imports types and entities. A type of a known name is redefined. An entity whose
	 * type and key match a sibling overwrites that sibling's fields; others are added.
	 * Nothing is changed if the import fails.
	 */
	public synchronized ImportResult importData(InputStream in) throws EntityStoreException {
		try {
			List<ESPK> pks = read(parse(in), false);
			save();
			return new ImportResult(pks);
		} catch (EntityStoreException e) {
			load();
			throw e;
		} catch (RuntimeException e) {
			load();
			throw new EntityStoreException("Import failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Exports entities with their subtrees.
	 * @param mask 0x1 all types, 0x2 the entities, 0x4 also the entities they refer to
	 *        (with their subtrees, transitively); other bits are ignored
	 */
	public synchronized void exportContents(OutputStream out, Collection<ESPK> pks, int mask) throws EntityStoreException {
		Set<ESPK> tops = new HashSet<ESPK>();
		Set<ESPK> covered = new HashSet<ESPK>();
		if ((mask & EXPORT_ENTITIES) != 0) {
			for (ESPK pk : pks) {
				ESPK local = get(pk).getPK();
				tops.add(local);
				covered.addAll(walk(local));
			}
			boolean again = (mask & EXPORT_CLOSURE) != 0;
			while (again) {
				again = false;
				for (ESPK p : new ArrayList<ESPK>(covered)) {
					for (ESPK r : refsOf(entities.get(p))) {
						if (!covered.contains(r)) {
							tops.add(r);
							covered.addAll(walk(r));
							again = true;
						}
					}
				}
			}
		}
		// keep only the outermost entities, in tree order
		List<ESPK> ordered = new ArrayList<ESPK>();
		for (ESPK pk : walk(root)) {
			if (tops.contains(pk) && !hasAncestorIn(pk, tops)) {
				ordered.add(pk);
			}
		}
		write(out, ordered, (mask & EXPORT_TYPES) != 0);
	}

	// ---- internals

	private void clear() {
		types.clear();
		entities.clear();
		children.clear();
		EntityType base = new EntityType(BASE_TYPE);
		base.define(null, true, new LinkedHashMap<String, FieldType>(), new LinkedHashMap<String, Field>(), new ArrayList<String>());
		types.put(BASE_TYPE, base);
		EntityType rootType = new EntityType(ROOT_TYPE);
		rootType.define(base, false, new LinkedHashMap<String, FieldType>(), new LinkedHashMap<String, Field>(), new ArrayList<String>());
		types.put(ROOT_TYPE, rootType);
		root = new ESPK(1);
		nextId = 2;
		Entity r = new Entity(rootType);
		r.setPKs(root, ES_NULL_PK);
		entities.put(root, r);
		children.put(root, new ArrayList<ESPK>());
	}

	private void load() throws EntityStoreException {
		clear();
		try (InputStream in = new FileInputStream(file)) {
			read(parse(in), true);
		} catch (IOException e) {
			throw new EntityStoreException("Cannot read " + file, e);
		}
	}

	private void save() throws EntityStoreException {
		// written beside the file and moved over it, so a failed write leaves the file as it was
		File written = new File(file.getPath() + ".tmp");
		try (OutputStream out = new FileOutputStream(written)) {
			write(out, Collections.singletonList(root), true);
			out.close();
			Files.move(written.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new EntityStoreException("Cannot write " + file, e);
		}
	}

	private Entity find(ESPK pk) throws EntityStoreException {
		if (pk instanceof PortableESPK) {
			Entity e = new ShorthandKeyFinder(this).getEntity(((PortableESPK) pk).toShorthandString());
			return e == null ? null : entities.get(e.getPK());
		}
		return pk == null ? null : entities.get(pk);
	}

	private Entity get(ESPK pk) throws EntityStoreException {
		Entity e = find(pk);
		if (e == null) {
			throw new EntityStoreException("No such entity: " + pk);
		}
		return e;
	}

	/** @return the entity and its descendants, depth first */
	private List<ESPK> walk(ESPK from) {
		List<ESPK> result = new ArrayList<ESPK>();
		result.add(from);
		for (ESPK c : children.get(from)) {
			result.addAll(walk(c));
		}
		return result;
	}

	private boolean hasAncestorIn(ESPK pk, Set<ESPK> set) {
		for (ESPK p = entities.get(pk).getParentPK(); !p.equals(ES_NULL_PK); p = entities.get(p).getParentPK()) {
			if (set.contains(p)) {
				return true;
			}
		}
		return false;
	}

	/** @return the non-null references the entity holds */
	private static Set<ESPK> refsOf(Entity e) {
		Set<ESPK> refs = new LinkedHashSet<ESPK>();
		for (Field f : e.getInstanceFields()) {
			if (f.isRefType()) {
				for (Value v : f.valueList()) {
					if (v.getRef() != null && !v.getRef().equals(ES_NULL_PK)) {
						refs.add(v.getRef());
					}
				}
			}
		}
		return refs;
	}

	/** Turns the references of a stored entity into local keys of existing entities. */
	private void resolveRefs(Entity e) throws EntityStoreException {
		for (Field f : e.getInstanceFields()) {
			if (f.isRefType()) {
				List<Value> values = f.valueList();
				for (int i = 0; i < values.size(); i++) {
					ESPK ref = values.get(i).getRef();
					if (ref == null || ref.equals(ES_NULL_PK)) {
						values.set(i, new Value(ES_NULL_PK));
					} else {
						values.set(i, new Value(get(ref).getPK()));
					}
				}
			}
		}
	}

	private String keyOf(Entity e) {
		StringBuilder sb = new StringBuilder();
		for (String k : e.getType().getKeyFieldNames()) {
			sb.append(e.getField(k).valueList()).append('\u0000');
		}
		return sb.toString();
	}

	/**
	 * @param related true to match siblings whose type extends the entity's or is
	 *        extended by it (those a shorthand key could not tell apart), false for
	 *        the entity's type only
	 * @return the child of the parent with a matching type and the same key, or null
	 */
	private Entity findSibling(ESPK parentPK, Entity e, ESPK self, boolean related) {
		List<String> keys = e.getType().getKeyFieldNames();
		if (keys.isEmpty()) {
			return null;
		}
		String key = keyOf(e);
		for (ESPK pk : children.get(parentPK)) {
			Entity s = entities.get(pk);
			EntityType t = s.getType();
			boolean typeMatches = t == e.getType() || (related && (t.isA(e.getType()) || e.getType().isA(t)));
			if (!pk.equals(self) && typeMatches && t.getKeyFieldNames().equals(keys) && keyOf(s).equals(key)) {
				return s;
			}
		}
		return null;
	}

	private void checkUniqueKey(ESPK parentPK, Entity e, ESPK self) throws EntityStoreException {
		Entity s = findSibling(parentPK, e, self, true);
		if (s != null) {
			throw new EntityStoreException("An entity with the same key already exists: " + s);
		}
	}

	/** Stores a copy of the entity under the parent, with a new key or the given one. */
	private ESPK insert(ESPK parentPK, Entity entity, ESPK pk) throws EntityStoreException {
		EntityType t = getTypeForName(entity.getType().getName());
		if (t != entity.getType()) {
			throw new EntityStoreException("Entity type " + t.getName() + " is not one of this store");
		}
		if (t.isAbstract()) {
			throw new EntityStoreException("Entity type " + t.getName() + " is abstract");
		}
		Entity stored = entity.copy();
		resolveRefs(stored);
		checkUniqueKey(parentPK, stored, null);
		if (pk == null) {
			pk = new ESPK(nextId++);
		}
		stored.setPKs(pk, parentPK);
		entities.put(pk, stored);
		children.put(pk, new ArrayList<ESPK>());
		children.get(parentPK).add(pk);
		entity.setPKs(pk, parentPK);
		return pk;
	}

	private String shorthand(ESPK pk) {
		return PortableESPKFactory.newInstance().createPortableESPK(this, pk).toShorthandString();
	}

	// ---- XML

	private static List<Element> elements(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(name)) {
				result.add((Element) n);
			}
		}
		return result;
	}

	private static Document parse(InputStream in) throws EntityStoreException {
		try {
			return SecureXML.createDocumentBuilderFactory().newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new EntityStoreException("Cannot parse entity store data: " + e.getMessage(), e);
		}
	}

	/** One reference field of an entity read, resolved once all entities are in. */
	private static class PendingRefs {
		final ESPK pk;
		final Element field;

		PendingRefs(ESPK pk, Element field) {
			this.pk = pk;
			this.field = field;
		}
	}

	/**
	 * Reads types and entities.
	 * @param load true to take the document as the whole store, keeping its keys
	 * @return the entities read, in document order
	 */
	private List<ESPK> read(Document doc, boolean load) throws EntityStoreException {
		Element top = doc.getDocumentElement();
		Map<String, Element> typeElements = new LinkedHashMap<String, Element>();
		for (Element t : elements(top, "entityType")) {
			typeElements.put(t.getAttribute("name"), t);
		}
		Set<String> defined = new HashSet<String>();
		for (String name : typeElements.keySet()) {
			defineType(name, typeElements, defined, new HashSet<String>());
		}
		if (!load && !typeElements.isEmpty()) {
			for (Entity e : entities.values()) {
				e.refitFields();
			}
		}
		Map<String, ESPK> ids = new HashMap<String, ESPK>();
		List<PendingRefs> pending = new ArrayList<PendingRefs>();
		List<ESPK> result = new ArrayList<ESPK>();
		for (Element el : elements(top, "entity")) {
			ESPK parent = null;
			if (el.hasAttribute("parent")) {
				Entity p = new ShorthandKeyFinder(this).getEntity(el.getAttribute("parent"));
				if (p == null) {
					throw new EntityStoreException("No parent entity " + el.getAttribute("parent"));
				}
				parent = p.getPK();
			}
			readEntity(el, parent, load, ids, pending, result);
		}
		ShorthandKeyFinder finder = new ShorthandKeyFinder(this);
		for (PendingRefs p : pending) {
			List<Value> values = new ArrayList<Value>();
			for (Element v : elements(p.field, "value")) {
				if (v.hasAttribute("ref")) {
					ESPK r = ids.get(v.getAttribute("ref"));
					if (r == null) {
						throw new EntityStoreException("No entity of id " + v.getAttribute("ref") + " in the data");
					}
					values.add(new Value(r));
				} else if (v.hasAttribute("key")) {
					Entity target = finder.getEntity(v.getAttribute("key"));
					if (target == null) {
						throw new EntityStoreException("Cannot resolve reference " + v.getAttribute("key"));
					}
					values.add(new Value(target.getPK()));
				} else {
					values.add(new Value(ES_NULL_PK));
				}
			}
			entities.get(p.pk).setField(p.field.getAttribute("name"), values.toArray(new Value[values.size()]));
		}
		return result;
	}

	private EntityType defineType(String name, Map<String, Element> elements, Set<String> defined, Set<String> busy) throws EntityStoreException {
		Element el = elements.get(name);
		if (el == null || defined.contains(name)) {
			return getTypeForName(name);
		}
		if (!busy.add(name)) {
			throw new EntityStoreException("Entity type " + name + " extends itself");
		}
		EntityType superType = null;
		if (el.hasAttribute("extends")) {
			superType = defineType(el.getAttribute("extends"), elements, defined, busy);
		} else if (!name.equals(BASE_TYPE)) {
			superType = defineType(BASE_TYPE, elements, defined, busy);
		}
		Map<String, FieldType> fields = new LinkedHashMap<String, FieldType>();
		List<String> keys = new ArrayList<String>();
		for (Element f : elements(el, "field")) {
			List<Value> defaults = new ArrayList<Value>();
			for (Element d : elements(f, "default")) {
				defaults.add(new Value(d.getTextContent()));
			}
			String type = f.hasAttribute("type") ? f.getAttribute("type") : "string";
			String cardinality = f.hasAttribute("cardinality") ? f.getAttribute("cardinality") : "1";
			fields.put(f.getAttribute("name"), new FieldType(f.getAttribute("name"), type, cardinality, defaults));
			if ("true".equals(f.getAttribute("key"))) {
				keys.add(f.getAttribute("name"));
			}
		}
		Map<String, Field> constants = new LinkedHashMap<String, Field>();
		for (Element c : elements(el, "constant")) {
			List<Value> value = Collections.singletonList(new Value(c.getAttribute("value")));
			String type = c.hasAttribute("type") ? c.getAttribute("type") : "string";
			constants.put(c.getAttribute("name"), new Field(new FieldType(c.getAttribute("name"), type, "1", value), value));
		}
		EntityType t = types.get(name);
		if (t == null) {
			t = new EntityType(name);
			types.put(name, t);
		}
		t.define(superType, "true".equals(el.getAttribute("abstract")), fields, constants, keys);
		defined.add(name);
		return t;
	}

	/**
	 * Reads an entity element and its subtree.
	 * @param parentPK null for the element that stands for the root
	 */
	private void readEntity(Element el, ESPK parentPK, boolean load, Map<String, ESPK> ids, List<PendingRefs> pending, List<ESPK> result) throws EntityStoreException {
		EntityType t = getTypeForName(el.getAttribute("type"));
		Entity e = new Entity(t);
		List<Element> refFields = new ArrayList<Element>();
		for (Element f : elements(el, "field")) {
			String name = f.getAttribute("name");
			FieldType ft = t.getFieldType(name);
			if (ft == null) {
				throw new EntityStoreException("Entity type " + t.getName() + " has no field " + name);
			}
			List<Value> values = new ArrayList<Value>();
			if (ft.isRefType()) {
				refFields.add(f);
			} else {
				for (Element v : elements(f, "value")) {
					values.add(new Value(v.getTextContent()));
				}
			}
			e.setField(name, values.toArray(new Value[values.size()]));
		}
		ESPK pk;
		if (load) {
			pk = new ESPK(Long.parseLong(el.getAttribute("id")));
			nextId = Math.max(nextId, pk.id + 1);
			if (parentPK == null) {
				entities.remove(root);
				children.remove(root);
				root = pk;
				e.setPKs(pk, ES_NULL_PK);
				entities.put(pk, e);
				children.put(pk, new ArrayList<ESPK>());
			} else {
				e.setPKs(pk, parentPK);
				entities.put(pk, e);
				children.put(pk, new ArrayList<ESPK>());
				children.get(parentPK).add(pk);
			}
		} else {
			Entity existing = parentPK == null ? entities.get(root) : findSibling(parentPK, e, null, false);
			if (existing != null) {
				existing.takeFieldsOf(e);
				pk = existing.getPK();
			} else {
				pk = insert(parentPK, e, null);
			}
		}
		if (el.hasAttribute("id")) {
			ids.put(el.getAttribute("id"), pk);
		}
		for (Element f : refFields) {
			pending.add(new PendingRefs(pk, f));
		}
		result.add(pk);
		for (Element c : elements(el, "entity")) {
			readEntity(c, pk, load, ids, pending, result);
		}
	}

	private void write(OutputStream out, List<ESPK> tops, boolean withTypes) throws EntityStoreException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element top = doc.createElement("entityStoreData");
			doc.appendChild(top);
			if (withTypes) {
				Set<EntityType> ordered = new LinkedHashSet<EntityType>();
				for (EntityType t : types.values()) {
					addWithSupers(t, ordered);
				}
				for (EntityType t : ordered) {
					top.appendChild(typeElement(doc, t));
				}
			}
			Set<ESPK> inDoc = new HashSet<ESPK>();
			for (ESPK pk : tops) {
				inDoc.addAll(walk(pk));
			}
			for (ESPK pk : tops) {
				Element el = entityElement(doc, pk, inDoc);
				if (!pk.equals(root)) {
					el.setAttribute("parent", shorthand(entities.get(pk).getParentPK()));
				}
				top.appendChild(el);
			}
			Transformer tr = TransformerFactory.newInstance().newTransformer();
			tr.setOutputProperty(OutputKeys.INDENT, "yes");
			tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			tr.transform(new DOMSource(doc), new StreamResult(out));
		} catch (Exception e) {
			throw new EntityStoreException("Cannot write entity store data: " + e.getMessage(), e);
		}
	}

	private static void addWithSupers(EntityType t, Set<EntityType> ordered) {
		if (t.getSuperType() != null) {
			addWithSupers(t.getSuperType(), ordered);
		}
		ordered.add(t);
	}

	private static Element typeElement(Document doc, EntityType t) {
		Element el = doc.createElement("entityType");
		el.setAttribute("name", t.getName());
		if (t.getSuperType() != null && !t.getSuperType().getName().equals(BASE_TYPE)) {
			el.setAttribute("extends", t.getSuperType().getName());
		}
		if (t.isAbstract()) {
			el.setAttribute("abstract", "true");
		}
		for (Field c : t.getOwnConstants().values()) {
			Element ce = doc.createElement("constant");
			ce.setAttribute("name", c.getName());
			ce.setAttribute("type", c.getType().getType());
			ce.setAttribute("value", c.getValues()[0].getData());
			el.appendChild(ce);
		}
		for (FieldType ft : t.getOwnFieldTypes().values()) {
			Element fe = doc.createElement("field");
			fe.setAttribute("name", ft.getName());
			fe.setAttribute("type", ft.getType());
			fe.setAttribute("cardinality", (String) ft.getCardinality());
			if (t.getOwnKeys().contains(ft.getName())) {
				fe.setAttribute("key", "true");
			}
			for (Value d : ft.getDefaultValues()) {
				Element de = doc.createElement("default");
				de.setTextContent(d.getData());
				fe.appendChild(de);
			}
			el.appendChild(fe);
		}
		return el;
	}

	private Element entityElement(Document doc, ESPK pk, Set<ESPK> inDoc) {
		Entity e = entities.get(pk);
		Element el = doc.createElement("entity");
		el.setAttribute("type", e.getType().getName());
		el.setAttribute("id", Long.toString(pk.id));
		for (Field f : e.getInstanceFields()) {
			Element fe = doc.createElement("field");
			fe.setAttribute("name", f.getName());
			for (Value v : f.valueList()) {
				Element ve = doc.createElement("value");
				if (f.isRefType()) {
					ESPK ref = v.getRef();
					if (inDoc.contains(ref)) {
						ve.setAttribute("ref", Long.toString(ref.id));
					} else if (ref != null && !ref.equals(ES_NULL_PK)) {
						ve.setAttribute("key", shorthand(ref));
					}
				} else if (v.getData() != null) {
					ve.setTextContent(v.getData());
				} else {
					continue;
				}
				fe.appendChild(ve);
			}
			el.appendChild(fe);
		}
		for (ESPK c : children.get(pk)) {
			el.appendChild(entityElement(doc, c, inDoc));
		}
		return el;
	}
}
