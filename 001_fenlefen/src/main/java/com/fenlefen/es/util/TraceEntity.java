package com.fenlefen.es.util;

import com.fenlefen.es.Entity;
import com.fenlefen.es.Field;

/**
 * Text description of an entity for the trace.
 */
public class TraceEntity {

	/** @return the entity's type, key and fields, one field a line */
	public static String describeEntity(Entity e) {
		StringBuilder sb = new StringBuilder();
		sb.append("Entity ").append(e.getType().getName()).append(" pk=").append(e.getPK()).append(" parent=").append(e.getParentPK()).append(" {");
		for (Field f : e.getAllFields()) {
			sb.append("\n  ").append(f.getName()).append(": ");
			// Values of encrypted fields are masked, so they are not written to the trace.
			if (f.getType().getType().equals("encrypted")) {
				sb.append("****");
			} else {
				sb.append(java.util.Arrays.asList(f.getValues()));
			}
		}
		return sb.append("\n}").toString();
	}
}
