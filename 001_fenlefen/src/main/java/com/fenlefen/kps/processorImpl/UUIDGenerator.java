package com.fenlefen.kps.processorImpl;

import java.util.Map;
import java.util.UUID;

/** Sets the property "keyField" of a new object that has no value for it to a random UUID. */
public class UUIDGenerator extends Processor {

	@Override
	public void onCreate(Map<String, Object> object) {
		String keyField = (String) config.get("keyField");
		Object value = object.get(keyField);
		// Empty text counts as missing and is replaced. Any other value, even one that is not
		// text, is kept.
		if (value == null || value.toString().isEmpty()) {
			object.put(keyField, UUID.randomUUID().toString());
		}
	}
}
