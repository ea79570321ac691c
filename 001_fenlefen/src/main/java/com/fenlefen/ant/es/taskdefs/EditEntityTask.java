/*
 * Applies the nested field settings to each entity that EntityTask gathered and saves it. Ant adds
 * the fields in build-file order before execute, and every entity gets the same list. For each
 * field, the kind declared by the entity type picks the path: a reference resolved through an
 * EntityFinder, an encrypted value using the store passphrase, a multi-valued list, or a single
 * value. Each path goes through FieldUtil with the field's append flag.
 */
package com.fenlefen.ant.es.taskdefs;

import com.fenlefen.ant.es.types.EntityFinder;
import com.fenlefen.ant.es.types.FieldDataType;
import com.fenlefen.ant.es.types.ValueDataType;
import com.fenlefen.ant.es.util.FieldUtil;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.FieldType;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class EditEntityTask extends EntityTask {

	List<FieldDataType> fields = new ArrayList<FieldDataType>();
	
	public void addConfiguredfield(FieldDataType field) {
		log("addConfiguredfield called");
		fields.add(field);
	}
	
	public boolean processEntities(List<Entity> entities, EntityStore es) {
		// Returning isFailOnError never fails the build. A true result passes the check in
		// execute, and a false result is ignored there because failOnError is off.
		if (entities == null || entities.size() == 0) {
			log("No entities to be edited", Project.MSG_INFO);
			return isFailOnError();
		} else {
			try {
				for (int i = 0; i < entities.size(); i++) {
					Entity entity = entities.get(i);
					log("About to edit " + entity);
					EntityType t = entity.getType();
					for (int j = 0; j < fields.size(); j++) {
						FieldDataType f = (FieldDataType) fields.get(j);
						String name = f.getName();
						log("Field:" + f.toString() ,Project.MSG_INFO);
						FieldType fieldType = t.getFieldType(name);
						// A reference field needs a key naming an EntityFinder project reference.
						// The entities that finder matches become the field's targets.
						if (fieldType.isRefType()) {
							// handles refs
							String ref = ((FieldDataType) f).getKey();
							// A missing key or finder ends the method at once. Entities already
							// saved stay saved, and the same isFailOnError rule keeps the build
							// from failing.
							if (ref == null || ref.length() == 0) {
								log("Field " + name+ " requires a refId to an entity to be set",Project.MSG_ERR);
								return isFailOnError();
							}
							EntityFinder finder = (EntityFinder) getProject().getReference(ref);
							if (finder == null) {
								log("Unable to find the entityfinder: " + ref);
								return isFailOnError();
							}
							Entity[] refs = finder.getEntities(es);
							FieldUtil.setFieldRef(entity, name, refs, es, f.isAppendField());
						} else if (fieldType.getType().equals("encrypted")) {
							FieldUtil.setEncryptedField(entity, name, f.getValue(), getPassphrase(), f.isAppendField());							
						}else {
							Vector<ValueDataType> values = (Vector<ValueDataType>) f .getValues();
							if (values != null && values.size() > 0) {
								//				handles multivalued fields
								log("Field " + name+ " updated with multi values:  " + values, Project.MSG_INFO);
								String[] v = new String[values.size()];
								for (int k = 0; k< values.size(); k++) {
									v[k] = ((ValueDataType)values.get(k)).getValue();
								}
								FieldUtil.setMVField(entity, name, v, f.isAppendField());
							} else {
								//				handles simple values
								log("Field " + name + " updated with single value:  "+ f.getValue(),Project.MSG_INFO);
								FieldUtil.setField(entity, name, f.getValue(), f.isAppendField());
							}
						}
					}
					// Each entity is saved once, after all its fields are set. An exception stops
					// the remaining entities, and when failOnError is off the method still returns
					// true.
					es.updateEntity(entity);
				}
			} catch (Exception e) {
				log(e.getMessage(), Project.MSG_ERR);
				if (isFailOnError()) {
					throw new BuildException(e);
				}
			}
			return true;
		}
	}
}
