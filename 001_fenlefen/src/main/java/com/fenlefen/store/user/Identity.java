/*
 * Holds a named identity backed by a store entity, with a multi-valued attribute map keyed by
 * attribute name. The name is read once from the entity's "name" field at construction. Each typed
 * add method wraps its value in an IdentityAttribute tagged with a type string and routes it
 * through addAttribute, which creates the list on first use and skips values equal to one already
 * present. The string views convert each stored attribute through IdentityAttribute.getValue, so
 * encrypted values come out decrypted.
 */
package com.fenlefen.store.user;

import com.fenlefen.es.Entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base class for a User or Group identity.
 * 
 */
public class Identity {
	/**
	 * The identity's name.
	 */
	protected String name = null;
	/**
	 * The identity entity
	 */
	protected final Entity entity;
	/**
	 * Attribute values as 'name -> list of IdentityAttribute values'
	 */
	protected final Map<String, List<IdentityAttribute>> attributes = new HashMap<String, List<IdentityAttribute>>();

	/**
	 * Reads the name eagerly, so the entity must not be null, and a later change to its "name"
	 * field does not show in getName.
	 */
	public Identity(Entity entity) {
		super();
		this.entity = entity;
		name = this.entity.getStringValue("name");
	}

	public String getName() {
		return name;
	}

	public Entity getEntity() {
		return entity;
	}

	/**
	 * @return number of attribute names
	 */
	public int getAttributeCount() {
		if (null == attributes) {
			return 0;
		} else {
			return attributes.size();
		}
	}

	/**
	 * @return Map of attribute values as 'name -> list of IdentityAttribute values'
	 */
	public Map<String, List<IdentityAttribute>> getAttributes() {
		// Returns the live map rather than a copy, so changes made by the caller alter this
		// identity's attributes.
		return attributes;
	}

	/**
	 * @param attributeName
	 * @return list of IdentityAttribute values or null
	 */
	public List<IdentityAttribute> getAttributeValues(String attributeName) {
		// Returns null rather than an empty list when no value was ever added under this name.
		return (List<IdentityAttribute>) attributes.get(attributeName);
	}

	/**
	 * @return Map of String attribute values as 'name -> list of string values'
	 */
	public Map<String, List<String>> getAttributesAsStrings() {
		// Stays null when there are no attributes at all, so callers get null rather than an empty
		// map.
		Map<String, List<String>> stringAttributes = null;
		if (null != attributes && attributes.size() > 0) {
			stringAttributes = new HashMap<String, List<String>>();
			Iterator<Map.Entry<String, List<IdentityAttribute>>> iterator = attributes
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, List<IdentityAttribute>> attribute = (Map.Entry<String, List<IdentityAttribute>>) iterator
						.next();
				List<String> values = getAttributeValuesAsStrings((String) attribute
						.getKey());
				if (null != values) {
					stringAttributes.put(attribute.getKey(), values);
				}
			}
		}
		return stringAttributes;
	}

	/**
	 * @param attributeName
	 * @return List<String> or null
	 */
	public ArrayList<String> getAttributeValuesAsStrings(String attributeName) {
		ArrayList<String> stringAttribs = null;

		List<IdentityAttribute> attribs = (List<IdentityAttribute>) attributes.get(attributeName);
		if (null != attribs) {
			stringAttribs = new ArrayList<String>();
			Iterator<IdentityAttribute> itr = attribs.iterator();
			while (itr.hasNext()) {
				IdentityAttribute attribute = (IdentityAttribute) itr.next();
				// For encrypted attributes getValue decrypts here, and yields an empty string if
				// there is no ciphertext or decryption fails.
				stringAttribs.add(attribute.getValue());
			}
		}

		return stringAttribs;
	}

	/**
	 * Values under one name keep their insertion order, one list per name.
	 */
	public void addAttribute(String attributeName, IdentityAttribute attribute) {
		List<IdentityAttribute> values = (List<IdentityAttribute>) attributes.get(attributeName);
		if (values == null) {
			values = new ArrayList<IdentityAttribute>();
			attributes.put(attributeName, values);
		}
		// Duplicates are found with IdentityAttribute.equals, which compares name, type and value.
		// For encrypted values it decrypts both sides, so adding the same text twice under the
		// same name and type stores it once.
		if (!values.contains(attribute)) {
			((List<IdentityAttribute>) values).add(attribute);
		}
	}

	public void addStringAttribute(String attributeName, String attributeValue) {
		addAttribute(
				attributeName,
				new IdentityAttribute(attributeName, "string",
						attributeValue));
	}

	/**
	 * Stored as the text "true" or "false" under type "boolean".
	 */
	public void addBooleanAttribute(String attributeName, boolean attributeValue) {
		addAttribute(
				attributeName,
				new IdentityAttribute(attributeName, "boolean",
						Boolean.toString(attributeValue)));
	}

	/**
	 * The bytes are decoded as UTF-8 text. The "encrypted" type then makes the IdentityAttribute
	 * constructor encrypt that text instead of keeping it plain.
	 */
	public void addEncryptedAttribute(String attributeName, byte[] attributeValue) {
		addAttribute(
				attributeName,
				new IdentityAttribute(attributeName, "encrypted",
						new String(attributeValue, StandardCharsets.UTF_8)));
	}

	public void addIntegerAttribute(String attributeName, int attributeValue) {
		addAttribute(
				attributeName,
				new IdentityAttribute(attributeName, "integer",
						Integer.toString(attributeValue)));
	}

	public void addLongAttribute(String attributeName, long attributeValue) {
		addAttribute(
				attributeName,
				new IdentityAttribute(attributeName, "long",
						Long.toString(attributeValue)));
	}
}
