/*
 * Ignores the matched entities and instead walks the whole store from its root, logging each
 * entity's shorthand portable key with a running number. The walk is depth first, so a parent is
 * logged before its children. Any store error aborts the build.
 */
package com.fenlefen.ant.es.taskdefs;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.es.xes.PortableESPKFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;

public class TraceShortCuts extends EntityTask {
	
	PortableESPKFactory f = PortableESPKFactory.newInstance();
	
	int count = 0;

	public boolean processEntities(List<Entity> entries, EntityStore es) {
		try {
			// The counter is reset so each run numbers from 0, with the root as 0.
			count = 0;
			trace(es.getRootPK(), es);
			return true;
		} catch (EntityStoreException e) {
			throw new BuildException(e);
		}
	}
	
	// Logs the shorthand key of the entity and of all its descendants, depth first
	private void trace(ESPK parent,EntityStore es) throws EntityStoreException {
		PortableESPK ppk = f.createPortableESPK(es, parent);
		log(""+count+". " + ppk.toShorthandString());
		count++;
		Collection<ESPK> children = es.listChildren(parent, null);
		Iterator<ESPK> iter = children.iterator();
		while (iter.hasNext()) {
			ESPK s = iter.next();
			trace(s,es);
		}
	}

}
