/*
 * Works out, from the entity store configuration, which URIs are protected by OAuth token
 * validation and which scopes they require. Both public methods find every
 * ValidateOAuth2AccessTokenFilter entity through the shorthand key. For each filter they build
 * full URI prefixes by walking its referring entities with findValidateFilterReferences. They read
 * the filter's WithScopes children as selectors and evaluate them for each URI with
 * OAuthScopeUtils. getOAuthProtectedResources returns one resource per filter and URI, while
 * getOAuthScopes merges all scopes into one deduplicated list; both log store errors and return an
 * empty list.
 */
package com.fenlefen.common.apiserver.controller;

import com.fenlefen.circuit.oauth.common.OAuthScopeUtils;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.apiserver.model.OAuthProtectedResource;
import com.fenlefen.common.apiserver.model.OAuthScope;
import com.fenlefen.dwe.Service;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.UnknownTypeException;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BaseDiscoveryController extends AbstractController {


	/**
	 * Built over the same store as the store field; both come from the Service singleton at
	 * construction.
	 */
	protected final ShorthandKeyFinder shkf;
	protected final EntityStore store;

    /**
     * Shorthand path that both public methods use to locate the token-validation filter entities.
     */
    protected static final String shorthandKey = "/[CircuitContainer]**/[FilterCircuit]/[ValidateOAuth2AccessTokenFilter]**";


    protected BaseDiscoveryController(IStoreAccess storeAccess) {
        super(storeAccess);

        this.store = Service.getInstance().getStore();
        this.shkf = new ShorthandKeyFinder(this.store);
    }

    public Collection<OAuthProtectedResource> getOAuthProtectedResources() {

        try {
			final List<Entity> entities = shkf.getEntities(shorthandKey);

			// With no filters configured, control falls through to the empty list at the end of
			// the method.
			if(!entities.isEmpty()) {
				final Collection<OAuthProtectedResource> oauthResources = new ArrayList<>();
				
				for(Entity e: entities){

                    // Find references to the ValidateOAuth2...filter
                    Set<String> uris = findValidateFilterReferences(store, e);

                    // Get the list of scopes
					EntityType scopesType = store.getTypeForName("WithScopes");

                    // The filter's WithScopes children, in sorted order, hold the scope names. A
                    // filter without any adds no resources, even when URIs refer to it.
                    Collection<Entity> childScopes = EntityStoreDelegate.getSortedChildEntities(store, e.getPK(), scopesType);

                    if(!childScopes.isEmpty()) {

                        Set<Selector<Object>> scopesSet = new HashSet<Selector<Object>>();

                        for(Entity scope : childScopes){
                            // Each scope name is wrapped as a Selector so it can be evaluated
                            // against the per-URI dictionary built below.
                            Selector<Object> name = new Selector<Object>(scope.getStringValue("name"), Object.class);
                            scopesSet.add(name);
                        }

                        //  For each URI -- create an OAuthProtected resource object
                        for(String uri: uris) {

                            // Evaluate the scopes the request for this URI is configured for
                            String s = "message.uri";

                            Map<String, Object> evalDict = new HashMap<String, Object>();

                            // The URI is supplied under both keys, so selectors that read either
                            // the request URI or the resolved path see this listener's prefix.
                            evalDict.put("http.request.uri", uri);
                            evalDict.put("resolved.to.path", uri);

                            OAuthProtectedResource resource = new OAuthProtectedResource();
                            // A fresh iterator is taken for each URI because an iterator can be
                            // walked only once.
                            resource.scopes = OAuthScopeUtils.scopesToValidateAgainst(new Dictionary.MapAs(evalDict), scopesSet.iterator());

                            resource.uriprefix = uri;

                            oauthResources.add(resource);

                            if(Trace.isDebugEnabled()){
                                Trace.debug("Added uriprefix:" + uri + " and scope(s):" + resource.scopes + " to list of OAuth Protected Resources");
                            }

                        }
					}
				}
                // Returned even when empty, for example when every filter lacked scope children.
                return oauthResources;
			}
		} catch (UnknownTypeException e) {
			Trace.error(e);
		} catch (EntityStoreException e) {
			Trace.error(e);
		}

        // Reached when no filter exists, or when the type lookup or store access failed and was
        // logged.
        return Collections.emptyList();
    }

    public List<OAuthScope> getOAuthScopes() {

        try {
            final List<Entity> entities = shkf.getEntities(shorthandKey);

            if(!entities.isEmpty()) {

                final List<OAuthScope> oauthResources = new ArrayList<>();
                // Collects scopes across every filter and URI. Because it is a set, a scope
                // required by several URIs appears once: URIs needing {read} and {read, write}
                // yield two OAuthScope entries.
                Set<String> allScopeSet = new HashSet<>();

                for(Entity e: entities){

                    // Find references to the ValidateOAuth2...filter
                    Set<String> uris = findValidateFilterReferences(store, e);

                    // Get the list of scopes
                    EntityType scopesType = store.getTypeForName("WithScopes");

                    Collection<Entity> childScopes = EntityStoreDelegate.getSortedChildEntities(store, e.getPK(), scopesType);

                    if(!childScopes.isEmpty()) {

                        Set<Selector<Object>> scopesSet = new HashSet<Selector<Object>>();

                        for(Entity scope : childScopes){
                            Selector<Object> name = new Selector<>(scope.getStringValue("name"), Object.class);
                            scopesSet.add(name);
                        }

                        //  For each URI -- collect the scopes it is validated against
                        for(String uri: uris) {

                            // Evaluate the scopes the request for this URI is configured for

                            Map<String, Object> evalDict = new HashMap<String, Object>();

                            evalDict.put("http.request.uri", uri);
                            evalDict.put("resolved.to.path", uri);


                            // Same per-URI evaluation as in getOAuthProtectedResources, again with
                            // a fresh iterator for each URI.
                            final Set<String>  scopeSet = OAuthScopeUtils.scopesToValidateAgainst(new Dictionary.MapAs(evalDict), scopesSet.iterator());

                            for(String scope : scopeSet) {
                                allScopeSet.add(scope);
                            }

                        }
                    }
                }

                // The result follows HashSet iteration order, which the language does not fix.
                for(String scope: allScopeSet){
                    OAuthScope resource =  new OAuthScope();
                    resource.scope = scope;
                    oauthResources.add(resource);
                    if(Trace.isDebugEnabled()){
                        Trace.debug("Added and scope(s):" + resource.scope + " to list of OAuth Protected Resources");
                    }
                }

                return oauthResources;
            }
        } catch (UnknownTypeException e) {
            Trace.error(e);
        } catch (EntityStoreException e) {
            Trace.error(e);
        }

        return Collections.emptyList();
    }

    /**
     * Recursively follows the entities that refer to entity until XMLFirewall entities are
     * reached, and returns the full URI prefix of each one. A referrer of any other type is
     * searched again, so a chain filter, circuit, container, firewall is walked all the way to the
     * firewall.
     */
    protected Set<String> findValidateFilterReferences(EntityStore es, Entity entity) throws EntityStoreException{

        // Are there any references to the validate filter?
        Collection<ESPK> refPKs = es.findReferringEntities(entity.getPK());

        // If not -- return an empty set
        if(!refPKs.isEmpty()){

            Set<String> uriPrefixes = new HashSet<String>();



            // Loop through referring listeners (referring entities) and recurse through all of their referring entities to get the URI for each
            for(ESPK espk : refPKs) {
                Entity e1 = es.getEntity(espk);

                // Non-firewall referrers add whatever their own referrers resolve to.
                if (!e1.getType().getName().equals("XMLFirewall")) {
                    // If listener is a circuit container, circuit container's container, drill down
                    uriPrefixes.addAll(findValidateFilterReferences(es, e1));
                } else {
                    // else this is the final XML Firewall step, get the url

                    // Keep getting the parent of the firewall until you get something that isn't an XML Firewall.  That's your URI

                    StringBuilder sb = new StringBuilder();

                    // The innermost firewall's prefix comes first, and each enclosing
                    // XMLFirewall's prefix is inserted in front of it. A firewall with /v1 inside
                    // one with /api therefore gives /api/v1.
                    sb.append(e1.getStringValue("uriprefix"));

                    Entity eParent = es.getEntity(e1.getParentPK());

                    // Stops at the first ancestor that is not an XMLFirewall.
                    while (eParent.getType().getName().equals("XMLFirewall")) {
                        sb.insert(0, eParent.getStringValue("uriprefix"));
                        eParent = es.getEntity(eParent.getParentPK());
                    }

                    String listener = sb.toString();

                    if(Trace.isDebugEnabled()){
                        Trace.debug("Found listener: " + listener + " that refers to the Validate OAuth Token Filter");
                    }

                    // The set merges identical prefixes reached through several referrer paths.
                    uriPrefixes.add(listener);
                }

            }
            return uriPrefixes;

        }

        // An entity that nothing refers to contributes no URIs, which ends that branch of the
        // recursion.
        return Collections.emptySet();
    }
}
