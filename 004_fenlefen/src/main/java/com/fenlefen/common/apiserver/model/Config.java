/*
 * Holds portal-wide settings: the name, registration and approval switches, delegation flags, host
 * names, mail addresses, external user property mappings and the idle session timeout. It is a
 * plain field container. The fields up to promoteApiViaPolicy carry StorageField, and KpsObject
 * names PortalConfigStore as the default store; the fields after them have no storage annotation.
 */
package com.fenlefen.common.apiserver.model;

import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.persistence.annotations.StorageField;
import com.fenlefen.persistence.annotations.StorageObject;
import com.fenlefen.persistence.kps.KpsObject;

import java.io.Serializable;

@StorageObject(splitStore = false)
@KpsObject(defstore = "PortalConfigStore")
@Summary(value = "API Manager configuration")
public class Config implements Serializable {

    /**
	 * default serial ID
	 */
    private static final long serialVersionUID = 3088587487947596722L;

    @StorageField
    @Summary(value = "The name of the API Manager")
    @SampleValue(value = "Example API Manager")
    public String           portalName;

    /**
     * Primitive booleans with no initializer start false, so every switch in this class is off on
     * a new instance until it is assigned.
     */
    @StorageField
    @Summary(value = "Enables/disables user registration for the API Manager")
    @SampleValue(value = "true")
    public boolean          registrationEnabled;

    @StorageField
    @Summary(value = "Enables/disables spport for resetting user passwords for the API Manager")
    @SampleValue(value = "true")
    public boolean          resetPasswordEnabled;

    /**
     * Starts at 6 rather than the int default of 0; every other numeric field here starts at zero.
     */
    @StorageField
    @Summary(value = "The minimum password length.")
    @SampleValue(value = "6")
    public int              minimumPasswordLength = 6;

    /**
     * Pairs with autoApproveApplications below: this one drops approval for user sign-ups, the
     * other for applications.
     */
    @StorageField
    @Summary(value = "Enables/disables auto-approve for user registration whereby API Administrator or Organization "
            + "Administrator approval is not required.")
    @SampleValue(value = "true")
    public boolean          autoApproveUserRegistration;

    @StorageField
    @Summary(value = "Enables/disables the ability to add System scopes to an Application. "
            + "These scopes represent Gateway OAuth resources that are not covered by APIs.")
    @SampleValue(value = "false")
    public boolean          systemOAuthScopesEnabled;

    @StorageField
    @Summary(value = "Enables/disables auto-application approval whereby users do not need API Administrator or "
            + "Organization Administrator approval.")
    @SampleValue(value = "true")
    public boolean          autoApproveApplications;

    @StorageField
    @Summary(value = "Enables/disables user administration to the Organization Administrators.")
    @SampleValue(value = "true")
    public boolean          delegateUserAdministration;

    @StorageField
    @Summary(value = "Enables/disables application administration to the Organization Administrators.")
    @SampleValue(value = "true")
    public boolean          delegateApplicationAdministration;

    /**
     * A bare host name, while apiDefaultVirtualHost below holds host and port together, as in
     * apimanager.example:443.
     */
    @StorageField
    @Summary(value = "The network hostname or IP Address of the API Manager which will be used in email links.")
    @SampleValue(value = "apimanager.example")
    public String           portalHostname;

    @StorageField
    @Summary(value = "The network host and port that serves as the default virtual host from which API Manager "
            + "registered API will be accessible through.")
    @SampleValue(value = "apimanager.example:443")
    public String           apiDefaultVirtualHost;

    @StorageField
    @Summary(value = "The 'from' address used in emails.")
    @SampleValue(value = "no-reply@apimanager.example")
    public String           emailFrom;

    @StorageField
    @Summary(value = "An email address where undeliverable emails will be bounced to.")
    @SampleValue(value = "apiadmin@apimanager.example")
    public String           emailBounceAddress;

    @StorageField
    @Summary(value = "Enables/disables API promotion via policy.")
    @SampleValue(value = "true")
    public boolean          promoteApiViaPolicy;
    
    /**
     * Has no annotations, so unlike the fields above it has neither Summary nor StorageField; its
     * explicit false matches the default.
     */
    public boolean          baseOAuth = false;
    
    /**
     * The external user fields are Strings whose samples are ${userinfo.*} placeholders, one for
     * each user attribute; externalUserEnabled is a String too, matching its placeholder sample,
     * and none of them carries StorageField.
     */
    @Summary(value = "External user name")
    @SampleValue(value = "${userinfo.name}")
    public String           externalUserName;	
    
    @Summary(value = "External user description")
    @SampleValue(value = "${userinfo.description}")
    public String           externalUserDescription;	
    
    @Summary(value = "External user phone")
    @SampleValue(value = "${userinfo.phone}")
    public String           externalUserPhone;	
    
    @Summary(value = "External user email")
    @SampleValue(value = "${userinfo.email}")
    public String           externalUserEmail;	
    
    @Summary(value = "External user organization name")
    @SampleValue(value = "${userinfo.organization}")
    public String           externalUserOrganization;	
    
    @Summary(value = "External user role")
    @SampleValue(value = "${userinfo.role}")
    public String          externalUserRole;	
    
    @Summary(value = "External user enabled")
    @SampleValue(value = "${userinfo.enabled}")
    public String          externalUserEnabled;
    
    /**
     * Milliseconds by its summary, and 0 on a new instance; the sample of 360000 works out to six
     * minutes.
     */
    @Summary(value = "Idle session timeout in milliseconds")
    @SampleValue(value = "360000")
    public long          sessionIdleTimeout;
}
