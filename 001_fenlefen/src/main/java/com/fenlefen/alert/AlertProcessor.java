/*
 * Contract for an alert backend: it is configured from its AlertSystem entity and then asked to
 * deliver entries, returning false on failure.
 */
package com.fenlefen.alert;

import com.fenlefen.common.Dictionary;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

public interface AlertProcessor {
	public void configure(ConfigContext store, Entity alertEntity)  throws EntityStoreException;
	public boolean alert(Dictionary d, AlertEntry message, AlertNotification notification);	
}
