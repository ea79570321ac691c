/*
 * Builds the namespace configuration from entity-store children of one configuration entity, then
 * installs itself as the global provider behind DefaultNamespace. configure resets every inherited
 * collection and default, then reads three child types in turn, SOAP namespaces, WSSE/WSU pairs
 * and signature IDs, each sorted by priority. For the namespace types, the first entity becomes
 * the default and an empty result falls back to the built-in constants. Failures are traced and
 * stored in the inherited error field rather than thrown, and load and unload do no configuration
 * work.
 */
package com.fenlefen.common;

import com.fenlefen.dwe.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;

/**
 * This class reads namespace information from entity store.
 * Before using this provider, solution pack should be configured
 * to be able to load entity store.
 */
public class EntityStoreNamespaceProvider extends AbstractNamespaceProvider implements LoadableModule
{
	
	/**
	 * Every field is reassigned before reading, so a repeated call replaces the earlier
	 * configuration instead of appending to it.
	 */
	@Override
	public void configure(SolutionPack pack, Entity namespaceConfig) throws EntityStoreException {
		try {
			EntityStore es = pack.getStore();
			Trace.debug("DefaultNamespace.configure: Configuring");
			wsse_namespaces_map = new HashMap<String, String>();
			wsu_namespaces_map = new HashMap<String, String>();
			wsse_namespaces = new ArrayList();
			soap_namespaces = new ArrayList();
			wsu_namespaces = new ArrayList();
			default_wsse_namespace = null;
			default_soap_namespace=null;
			default_wsse_utility_namespace = null;
			signatureIds = new ArrayList();
            signatureIdNamespaces = new ArrayList();
            ESPK parentPK = namespaceConfig.getPK();
            EntityType soapNsEntityType = es.getTypeForName("SOAPNamespace");
            EntityType wsseNsEntityType = es.getTypeForName("WSSENamespace");
            EntityType sigIdsEntityType = es.getTypeForName("SignatureIDs");
            // The priority order decides which entity each update method treats as the default,
            // because the default is simply the first one returned.
            String[] sortBy = { "priority"};
            
            Iterator soapNamespaces = getEntityIterator(es, parentPK, soapNsEntityType, sortBy); 
            updateSoapNamespace(soapNamespaces);
            
            Iterator wsseNamespaces = getEntityIterator(es, parentPK, wsseNsEntityType, sortBy); 
            updateWsseNamespaces(wsseNamespaces);
            
            Iterator sigIds = getEntityIterator(es, parentPK, sigIdsEntityType, sortBy); 
            updateSigIds(sigIds);
            
            // Registration runs only after all three readers finish; an exception earlier skips
            // it, so DefaultNamespace keeps whichever provider it had before.
            DefaultNamespace.setNamespaceProvider(this);
		}
		catch (Exception exp) {
			Trace.error("Failed to load the namespace from EntityStore reason, " +  exp.getMessage());
			exp.printStackTrace();
			// The failure is not passed to the caller; it is traced and kept in error.
			error =  new FenlefenException(exp.getMessage());
		}
	}

	@Override
	public void load(LoadableModule module, String type) {
		
	}

	@Override
	public void unload() {
		Trace.debug("unloading NamespaceProvider");
	}
	
	/**
	 * Fetches the children of the given type under parentPK, ordered by the sortBy fields, as an
	 * iterator over a sorted set.
	 */
	private Iterator getEntityIterator(EntityStore es, ESPK parentPK, EntityType entityType, String[] sortBy) throws EntityStoreException
	{
		SortedSet sortedNs = EntityStoreDelegate.getSortedChildEntities(es, parentPK, entityType, sortBy);
		return sortedNs.iterator();
	}

	/**
	 * Appends each name in sorted order and makes the first the default; for entities A then B,
	 * the default is A and the list is [A, B], while no entities gives the constant for both.
	 */
	private void updateSoapNamespace(Iterator soapNamepaces) throws EntityStoreException
	{
		int i=0;
		while ( soapNamepaces.hasNext())
		{
			Entity soapNamepace = (Entity)soapNamepaces.next();
			String namespace = soapNamepace.getStringValue("name");
			
			if ( i ==0)
				default_soap_namespace= namespace;
			
			soap_namespaces.add(namespace);
			i++;
		}
		if ( i ==0 )
		{
			default_soap_namespace= DEFAULT_SOAP_NAMESPACE;
			soap_namespaces.add(DEFAULT_SOAP_NAMESPACE);
		}
	}
	/**
	 * Each entity supplies a WSSE name and its WSU partner, stored in both lookup maps and in two
	 * parallel lists; the first pair sets both defaults. If two entities share a WSU name, the
	 * later one wins in wsu_namespaces_map while both list entries remain.
	 */
	private void updateWsseNamespaces(Iterator wsseNamepaces) throws EntityStoreException
	{
		int i=0;
		while ( wsseNamepaces.hasNext())
		{
			Entity wsseNamespace = (Entity)wsseNamepaces.next();
			String namespace = wsseNamespace.getStringValue("name");
			String wsuNamepace  = wsseNamespace.getStringValue("wsuNamespace");
			if ( i ==0)
			{
				default_wsse_namespace= namespace;
				default_wsse_utility_namespace= wsuNamepace;
			}
			wsse_namespaces_map.put(namespace,wsuNamepace);
			wsu_namespaces_map.put(wsuNamepace, namespace);
			wsse_namespaces.add(namespace);
			wsu_namespaces.add(wsuNamepace);
			i++;
		}
		if ( i == 0 )
		{
			wsse_namespaces_map.put(DEFAULT_WSSE_NAMESPACE, DEFAULT_WSSE_UTILITY_NAMESPACE);
			wsu_namespaces_map.put(DEFAULT_WSSE_UTILITY_NAMESPACE, DEFAULT_WSSE_NAMESPACE);
			wsse_namespaces.add(DEFAULT_WSSE_NAMESPACE);
			wsu_namespaces.add(DEFAULT_WSSE_UTILITY_NAMESPACE);
			default_wsse_namespace= DEFAULT_WSSE_NAMESPACE;
			default_wsse_utility_namespace= DEFAULT_WSSE_UTILITY_NAMESPACE;
		}
	}

	/**
	 * Signature IDs have no default, so no entities leaves both lists empty; index i of
	 * signatureIds pairs with index i of signatureIdNamespaces.
	 */
	private void updateSigIds(Iterator signIds) throws EntityStoreException
	{
		while ( signIds.hasNext())
		{
			Entity signId = (Entity)signIds.next();
			String signIdName = signId.getStringValue("name");
			String signIdNamepace = signId.getStringValue("namespace");
			signatureIds.add(signIdName);
			signatureIdNamespaces.add(signIdNamepace);
		}
	}
}
