/*
 * Ant data type that holds a store URL, nested property elements and a retry limit, and opens an
 * EntityStore from them. connect asks the factory for a store matching the URL, then tries to
 * connect up to retryCount times, passing the nested properties on each try. getEntityStore in the
 * parent class calls connect once and caches the result, so the retry loop runs only on first use.
 * setId registers the type as a project reference so tasks can find it by id.
 */
package com.fenlefen.ant.es.types;

import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.store.util.PassphraseTest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Property;

public class ESConnectionDataType extends EntityStoreDataType {
	String id;
	private String url;
	private int retryCount=5;
	private Vector<Property> properties;

	
	public ESConnectionDataType() {
		properties = new Vector<Property>();
	}
	public String getUrl() {return url;}
	/**
	 * A malformed URL is only logged at error level; the value is still stored and connect still
	 * uses it.
	 */
	public void setUrl(String url) {this.url = url;
	try {
		new URL(url);
	} catch (MalformedURLException e) {
		log(e.getMessage(), Project.MSG_ERR);
	}
}
	public void setId(String id) {this.id = id;
	if (getProject() != null) {
		getProject().addReference(this.id, this);
		log("Added the project reference " + this.id);
	}
}
	public String getId() {return id;}
	public int getRetryCount() {
		return retryCount;
	}
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
	public void addProperty(Property prop) {
		System.out.print("addConnectionCredential called: " + prop.getName() + " : " + prop);
		if (properties == null) {
			properties = new Vector<Property>();
		}
		properties.addElement(prop);
	}

	public EntityStore connect () throws EntityStoreException {
		EntityStore store = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
		boolean connected = false;
		int attempt = 0;
		// With the default retryCount of 5, attempts 1 to 5 run; after the fifth failure the loop
		// comes round again and throws. A retryCount of zero or less throws before any attempt.
		while (connected != true) {
			if (attempt >= retryCount) {
				log("Retry coonection count exceeded", Project.MSG_ERR);
				throw new EntityStoreException("Retry coonection count exceeded");
			}
			try {
				attempt++;

				log("");
				log("Connecting to " + url + "...");
				// The properties are rebuilt from the nested elements on each attempt, keyed by
				// name.
				Properties props = new Properties();
				for (int i=0; i<properties.size();i++) {
						props.setProperty(properties.get(i).getName(),properties.get(i).getValue());
				}
				store.connect(url, props);
				log("Connected to " + url + ".");
				connected = true;
			} catch (EntityStoreException ese) {
					log("");
					log("Failed to connect to configuration service at " +url, Project.MSG_ERR);
					log("Unable to connect to configuration at '" +url +"' - check that your credentials contain:", Project.MSG_ERR);
					// On failure, the property names the factory expects for this URL are listed
					// to help fix the credentials.
					String props[] = EntityStoreFactory.getInstance().getPropsForURL(url);
					for (int j = 0; j < props.length; ++j) {
						log("\t" + props[j], Project.MSG_ERR);
					}
			}
		}
		// A failed passphrase check is logged, but the store is still returned.
		if (!PassphraseTest.validPassphrase(store, passphrase)) {
			log("Invalid passphrase", Project.MSG_ERR);
		}
		return store;
	}
}
