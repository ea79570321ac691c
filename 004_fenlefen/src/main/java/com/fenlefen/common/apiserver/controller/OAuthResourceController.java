/*
 * Manages OAuth resource records kept per application in a key-value store, and works out which
 * OAuth scopes apply to a request URI. Single records are created, read and updated through a
 * shared static KpsStorage. Update and delete first read the stored record and act only if it
 * belongs to the given application. Listing, delete and cascade delete go through a transaction on
 * PortalOAuthResourcesStore opened from the constructor's store access. Scope lookup walks the
 * configuration entity store: it finds the XMLFirewall entries matching the URI, follows each
 * one's filter circuit to its ValidateOAuth2AccessTokenFilter children, and evaluates the names of
 * their WithScopes children as selectors.
 */
package com.fenlefen.common.apiserver.controller;

import com.fenlefen.audit.Audit;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.oauth.common.OAuthScopeUtils;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.apiserver.discovery.model.OAuthAppScope;
import com.fenlefen.common.apiserver.discovery.model.OAuthResource;
import com.fenlefen.common.apiserver.model.Application;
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
import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.persistence.kps.KpsStorage;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.ws.rs.core.Response;

public class OAuthResourceController extends AbstractController {
    private final ShorthandKeyFinder shkf;
    /**
     * Configuration entity store taken from the Service singleton when the controller is built;
     * only the scope lookup uses it.
     */
    private final EntityStore store=Service.getInstance().getStore();
    
    /**
     * Shared by all controller instances; used for single-record create, read and update by ID.
     */
    private static final KpsStorage<OAuthResource> kpsOAuthResourceStorage = new KpsStorage(OAuthResource.class);
    
    public OAuthResourceController(IStoreAccess storeAccess){
        super(storeAccess);
        
        // Runs after the store field initialiser, so store is already set when the finder is built
        // on it.
        shkf = new ShorthandKeyFinder(store);
    }

    /**
     * Binds the resource to applicationId before storing, so any applicationId the caller put in
     * the object is overwritten.
     */
    public OAuthResource create(String applicationId,OAuthResource or) {
        or.setApplicationId(applicationId);
        return createKps(applicationId,or);
        
    }
    
    public OAuthResource update(String applicationId,OAuthResource oauthResource) {
            return updateKps(applicationId, oauthResource);
    }
    
    /**
     * Replaces a stored resource only if it exists and its stored applicationId equals the given
     * one. A mismatch is answered with the same 404 as a missing ID, so the caller cannot tell the
     * two cases apart.
     */
    private OAuthResource updateKps(String applicationId,OAuthResource oauthResource) {
        OAuthResource current = new OAuthResource();
        try {
            // Reads into a fresh object so the ownership check uses the stored applicationId, not
            // the one in the request body.
            kpsOAuthResourceStorage.read(oauthResource.getId(), current);
            if (!Objects.equals(applicationId, current.getApplicationId())) {
                throw webThrowErrorMessage("not found", Response.Status.NOT_FOUND);
            }
            kpsOAuthResourceStorage.update(oauthResource);
            Audit.write("OAuth Resource for Application '" + applicationId + "' with ID '" + oauthResource.getId()
                    + "' updated", 545);
            return oauthResource;
        } catch (ObjectExists ex) {
            throw webThrowErrorMessage("resource already exists", Response.Status.CONFLICT);
        } catch (ObjectNotFound e) {
            throw webThrowErrorMessage("not found", Response.Status.NOT_FOUND);
        }
    }

    /**
     * Lists all resources of one application by querying the applicationId key. The rows are fully
     * converted inside the try, so closing the transaction in finally does not cut the iteration
     * short; no match gives an empty list.
     */
    public List<OAuthResource> get(String applicationId) {
        IStoreAccess storeAccess = getStoreAccess();
        final Transaction transaction = storeAccess
                .getTransaction("PortalOAuthResourcesStore");
        try {
            Iterable<Map<String,Object>> it = transaction.query(new KeyQuery("applicationId",applicationId));
           
            final Iterator<Map<String,Object>> iterator = it.iterator();
            List<OAuthResource> items = new ArrayList<>();
            while (iterator.hasNext()){
                items.add(toOAuthProtectedResource(iterator.next()));
            }
            return items;
        } finally {
            transaction.close();
        }
    }

    public void delete(String resourceId, String applicationId) {
            deleteKps(resourceId,applicationId);
    }
    
    /**
     * Removes every resource row whose applicationId is app.id in one delete call on the query
     * result, with no audit entry per row.
     */
    public void cascadeManyFrom(Application app){
        IStoreAccess storeAccess = getStoreAccess();
        final Transaction transaction=storeAccess.getTransaction("PortalOAuthResourcesStore");
        try{
            transaction.delete(transaction.query(new KeyQuery("applicationId",app.id)));
        }finally{
            transaction.close();
        }
    }

    /**
     * A missing ID, or one that belongs to another application, is only traced and never reported
     * to the caller.
     */
    private void deleteKps(String resourceId,String applicationId) {
        IStoreAccess storeAccess = getStoreAccess();
        final Transaction transaction = storeAccess
                    .getTransaction("PortalOAuthResourcesStore");
        try { 
            OAuthResource current = new OAuthResource();
            // The ownership check reads through the shared KpsStorage, while the delete itself
            // goes through the transaction opened above; finally closes it on every path,
            // including the early return.
            kpsOAuthResourceStorage.read(resourceId, current);
            if (!Objects.equals(applicationId, current.getApplicationId())) {
                Trace.info("OAuthResource not found for deletion");
                return;
            }
            transaction.delete(resourceId);
            Audit.write("OAuth Resource for Application '" + applicationId + "' with ID '" + resourceId
                    + "' deleted", 546);
        } catch (ObjectNotFound e) {
            Trace.info("OAuthResource not found for deletion");
        } finally {
            transaction.close();
        }
    }

    /**
     * A duplicate ID becomes 409 Conflict; on success the audit entry names applicationId and the
     * stored ID.
     */
    private OAuthResource createKps(String applicationId,OAuthResource oauthResource) {
        oauthResource.setApplicationId(applicationId);
        try {
            kpsOAuthResourceStorage.create(oauthResource);
            Audit.write(
                    "New OAuth Resource for Application '" + applicationId + "' with ID '" + oauthResource.getId()
                            + "' created",
                    544);
            return oauthResource;
        } catch (ObjectExists ex) {
            throw webThrowErrorMessage("resource already exists", Response.Status.CONFLICT);
        }
    }
    
    /**
     * Maps one raw store row to a resource. The scope set is built from uriprefix alone, so each
     * resource carries exactly one scope equal to its URI prefix, or a set holding null if the row
     * has none.
     */
    private OAuthResource toOAuthProtectedResource(Map<String,Object> obj){
        OAuthResource oauthProtectedResource = new OAuthResource();
        oauthProtectedResource.setId((String)obj.get("id"));
        oauthProtectedResource.setUriprefix((String)obj.get("uriprefix"));
        oauthProtectedResource.setApplicationId((String)obj.get("applicationId"));
        oauthProtectedResource.setEnabled((Boolean)obj.get("enabled"));
        Set<String> scopeSet = new HashSet<>();
        scopeSet.add((String)obj.get("uriprefix"));
        oauthProtectedResource.setScopes(scopeSet);
        return oauthProtectedResource;
    }
    
    /**
     * Each scope name found for uri is wrapped as a selector and evaluated again against dict, the
     * caller's message, so the result depends on request values rather than only the literal
     * configured names.
     */
    public Set<String> getEvaluatedScopesForResource(String uri,Message dict) {
        Set<String> scopes = getScopesForUri(uri);
        Set<Selector<Object>> selectors = new HashSet<>();
        for (String s : scopes) {
            Selector<Object> name = new Selector(s, Object.class);
            selectors.add(name);
        }
        return OAuthScopeUtils.scopesToValidateAgainst(dict, selectors.iterator());
    }
    
    /**
     * Returns an empty set when no firewall entry matches. Unknown-type and entity store errors
     * are traced, not thrown, and whatever was computed before them is returned.
     */
    private Set<String>getScopesForUri(String uri){
        Set<String>scopes=new HashSet<>();
        Set<Selector<Object>>scopesSet=new HashSet<>();
        try{
            List<Entity>entities=new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            String[]uriparts;
            // First tries an exact match on the full URI, with each slash escaped as \/ because
            // the shorthand key itself uses / between path steps.
            String shorthandKey="/[NetService]name=Service/[HTTP]**/[XMLFirewall]uriprefix="+uri.replace("/", "\\/");
            entities=shkf.getEntities(shorthandKey);
            // Fallback: builds ever longer trailing parts of the URI and matches them against an
            // XMLFirewall nested under another XMLFirewall, stopping at the first hit. For
            // /api/v1/pets the split gives "", api, v1, pets, so the keys end in \/pets, then
            // \/v1\/pets, then \/api\/v1\/pets, then \/\/api\/v1\/pets from the empty leading
            // part.
            if (entities.isEmpty()){
                uriparts = uri.split("/");
                for (int i=uriparts.length-1;i>=0;i--) {
                    sb.insert(0, uriparts[i]);
                    sb.insert(0,"\\/");
                    shorthandKey = "/[NetService]name=Service/[HTTP]**/[XMLFirewall]**/[XMLFirewall]uriprefix=" + sb.toString();
                    entities = shkf.getEntities(shorthandKey);
                    if (!entities.isEmpty()) {
                        break;
                    }
                }   
            }
            if (!entities.isEmpty()){
                EntityType filterType = store.getTypeForName("ValidateOAuth2AccessTokenFilter");
                EntityType scopesType=store.getTypeForName("WithScopes");
                    for (Entity e:entities){
                        ESPK circuitESPK = e.getReferenceValue("filterCircuit");
                        // Entries whose filterCircuit reference is ES_NULL_PK have no circuit and
                        // are skipped.
                        if (circuitESPK!=EntityStore.ES_NULL_PK){
                            Entity circuit = store.getEntity(circuitESPK);
                            // Only ValidateOAuth2AccessTokenFilter children of the circuit are
                            // visited, in the delegate's sorted order, and each one's WithScopes
                            // children supply the scope names.
                            Collection<Entity> childOauth = EntityStoreDelegate.getSortedChildEntities(store, circuit.getPK(), filterType);
                            for (Entity e1:childOauth){
                                Collection<Entity>childScopes=EntityStoreDelegate.getSortedChildEntities(store, e1.getPK(), scopesType);
                                for (Entity scopeEnt:childScopes){
                                    Selector<Object> name = new Selector(scopeEnt.getStringValue("name"), Object.class);
                                    scopesSet.add(name);
                                }
                                // The names are evaluated with a map in which both
                                // http.request.uri and resolved.to.path are the URI itself.
                                // scopesSet keeps growing across filters and entries while scopes
                                // is replaced on each pass, so the result is the evaluation of all
                                // names gathered up to the last filter visited.
                                Map<String, Object>evalDict = new HashMap<>();
                                    evalDict.put("http.request.uri", uri);
                                    evalDict.put("resolved.to.path", uri);
                                scopes=OAuthScopeUtils.scopesToValidateAgainst(new Dictionary.MapAs(evalDict), scopesSet.iterator());
                            }
                        }
                    }
            }
        }catch(UnknownTypeException ute){
            Trace.error(ute);
        }catch(EntityStoreException ese){
            Trace.error(ese);
        }
        return scopes;
    }
    
    /**
     * Runs the same applicationId query as get, but presents each row as an application scope; the
     * transaction is closed in finally.
     */
    public List<OAuthAppScope> getScopes(String applicationId) {
        IStoreAccess storeAccess = getStoreAccess();
        final Transaction transaction = storeAccess
                .getTransaction("PortalOAuthResourcesStore");
        try {
            Iterable<Map<String, Object>> it = transaction.query(new KeyQuery("applicationId", applicationId));

            final Iterator<Map<String, Object>> iterator = it.iterator();
            List<OAuthAppScope> items = new ArrayList<>();
            while (iterator.hasNext()) {
                items.add(toOAuthAppScope(iterator.next()));
            }
            return items;
        } finally {
            transaction.close();
        }
    }
    
    /**
     * The stored uriprefix becomes the scope and the stored enabled flag becomes isDefault; no
     * other fields are copied.
     */
    private OAuthAppScope toOAuthAppScope(Map<String,Object> obj){
        OAuthAppScope oauthAppScope = new OAuthAppScope();
        oauthAppScope.setId((String)obj.get("id"));
        oauthAppScope.setScope((String)obj.get("uriprefix"));
        oauthAppScope.setApplicationId((String)obj.get("applicationId"));
        oauthAppScope.setIsDefault((Boolean)obj.get("enabled"));
        return oauthAppScope;
    }

    public Object getAvailableScopes() {
        return null;
    }
}
