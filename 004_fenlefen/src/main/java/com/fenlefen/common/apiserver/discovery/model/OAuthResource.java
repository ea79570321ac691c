/*
 * Serializable model of an OAuth protected resource granted to an application: an id, the owning
 * application id, a uri prefix, an enabled flag and a set of resolved scope strings. Annotated
 * getter and setter pairs map the fields to storage in the same default store that OAuthAppScope
 * uses, and the scope set has no storage annotation. Extra scope-style accessors expose the uri
 * prefix as a scope and the enabled flag as an isDefault flag, matching the storage names that
 * OAuthAppScope declares.
 */
package com.fenlefen.common.apiserver.discovery.model;

import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.persistence.annotations.StorageField;
import com.fenlefen.persistence.annotations.StorageObject;
import com.fenlefen.persistence.kps.KpsObject;

import java.io.Serializable;
import java.util.Set;

@StorageObject(splitStore=false)
@KpsObject(defstore = "PortalOAuthResourcesStore")
@Summary("OAuth protected resource.")
@Description("A server resource protected by OAuth that has been requested for the Client Application. This resource is different to an API")
public class OAuthResource implements Serializable {
    private static final long serialVersionUID = 6322366184969907087L;
    
    @Summary("The unique identifier for the oauth protected resource")
    @SampleValue("1e71b76a-defa-49ab-96s2-a9cd60387f31")
    private String id;
    
    @Summary("The unique identifier for the application who has access to this resource")
    @SampleValue("3e21b76a-defa-49ab-9682-a9cd60387e37")
    private String applicationId;
    
    @Summary("The uri prefix which this oauth protected resource relates to")
    @SampleValue("/api/oauth/protected")
    private String uriprefix;
    
    @Summary("Set of scope strings that have been resolved from querying the OAuth Resource Service at the uri prefix")
    @SampleValue("email")
    private Set<String> scopes;
    
    @Summary("Flag to indicate if this oauth protected resource is enabled or not")
    @SampleValue("false")
    private Boolean enabled;
    
    public OAuthResource() {
        
    }
    
    /**
     * Keeps a reference to the given set without copying it, so later changes the caller makes to
     * it show through getScopes.
     */
    public OAuthResource(String id, String applicationid, String uriprefix, Set<String> scopes, Boolean enabled) {
        this.id = id;
        this.applicationId = applicationid;
        this.uriprefix = uriprefix;
        this.scopes = scopes;
        this.enabled = enabled;
    }
    
    @StorageField
    public String getId() {
        return this.id;
    }
    
    @StorageField
    public void setId(String id) {
        this.id = id;
    }
    
    @StorageField
    public String getUriprefix() {
        return this.uriprefix;
    }
    
    @StorageField
    public void setUriprefix(String uriprefix) {
        this.uriprefix = uriprefix;
    }
    
    public Set<String> getScopes() {
        return this.scopes;
    }
    
    public void setScopes(Set<String> scopes) {
        this.scopes = scopes;
    }
    
    @StorageField
    public Boolean getEnabled() {
        return this.enabled;
    }
    
    @StorageField
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * Tests exact string equality, not a prefix match, so "/api/oauth" does not match
     * "/api/oauth/protected". It needs uriprefix to be set, because a null value throws
     * NullPointerException.
     */
    public boolean containsUriprefix(String path) {
        return uriprefix.equals(path);
    }
    
    @StorageField
    public String getApplicationId(){
        return this.applicationId;
    }
 
    @StorageField
    public void setApplicationId(String applicationId){
        this.applicationId = applicationId;
    }
    
    // Scope-style accessors mapped onto the uri prefix and enabled flag
    public String getScope() {
        return this.uriprefix;
    }
    
    public void setScope(String scope) {
        this.uriprefix = scope;
    }
    
    /**
     * Only Boolean.TRUE counts, so a null enabled flag reads as false.
     */
    public boolean getIsDefault() {
        return Boolean.TRUE.equals(this.enabled);
    }
    
    /**
     * The argument is autoboxed, so after this call enabled is never null.
     */
    public void setIsDefault(boolean def) {
        this.enabled = def;
    }
}
