/*
 * Serializable model of one scope assigned to an application, persisted through storage
 * annotations on its getter and setter pairs. It uses the same default store as OAuthResource. Its
 * scope and isDefault accessors map to the storage names "uriprefix" and "enabled", the names
 * OAuthResource uses for its uri prefix and enabled flag, so both types describe records with the
 * same stored fields.
 */
package com.fenlefen.common.apiserver.discovery.model;

import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.persistence.annotations.StorageField;
import com.fenlefen.persistence.annotations.StorageObject;
import com.fenlefen.persistence.kps.KpsObject;

import java.io.Serializable;

@StorageObject(splitStore=false)
@KpsObject(defstore = "PortalOAuthResourcesStore")
@Summary("OAuth Application Scope")
@Description("A server scope that has been asigned to the Application")
public class OAuthAppScope implements Serializable {
    /**
     * Keep this value while the field set stays compatible, so that already serialized instances
     * still deserialize.
     */
    private static final long serialVersionUID = 4890889163048232820L;
    
    @Summary("The unique identifier for the oauth protected resource")
    @SampleValue("1e71b76a-defa-49ab-96s2-a9cd60387f31")
    private String id;
    
    @Summary("The unique identifier for the application that has this scope")
    @SampleValue("3e21b76a-defa-49ab-9682-a9cd60387e37")
    private String applicationId;
    
    @Summary("The scope string")
    @SampleValue("/api/oauth/protected")
    private String scope;
    
    @Summary("Flag to indicate if this scope is one of the applications default scopes")
    @SampleValue("false")
    private Boolean isDefault;
    
    public OAuthAppScope() {
        
    }
    
    public OAuthAppScope(String id, String applicationId, String scope, Boolean defaultSet) {
        this.id = id;
        this.applicationId = applicationId;
        this.scope = scope;
        this.isDefault = defaultSet;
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
    public String getApplicationId(){
        return this.applicationId;
    }
 
    @StorageField
    public void setApplicationId(String applicationId){
        this.applicationId = applicationId;
    }
 
    /**
     * Stored under "uriprefix", not "scope"; the getter and setter must name the same storage
     * field, or reads and writes would use different fields.
     */
    @StorageField("uriprefix")
    public String getScope() {
        return this.scope;
    }
    
    @StorageField("uriprefix")
    public void setScope(String scope) {
        this.scope = scope;
    }
    
    /**
     * Stored under "enabled", so a stored enabled flag is read back here as the default-scope
     * flag.
     */
    @StorageField("enabled")
    public Boolean getIsDefault() {
        return this.isDefault;
    }
    
    @StorageField("enabled")
    public void setIsDefault(Boolean defaultSet) {
        this.isDefault = defaultSet;
    }

}
