/*
 * Carries a user's profile between JSON, XML and several storage back ends, with annotations on
 * fields and accessors mapping each property to a storage attribute such as cn, mail or sn.
 * Transient fields hold values worked out at load time, like organization names, the image flag
 * and the DN, and Java serialization skips them. Custom properties travel as tags: Jackson's
 * any-setter gathers unknown JSON keys into tags, and the any-getter writes them back as top-level
 * members. toString and changesFromUserToString build log text with contact details masked. clone
 * gives the copy its own Tags object but shares every other reference with the original.
 */
package com.fenlefen.common.apiserver.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.apiportal.api.portal.ApiPortalVersionUri;
import com.fenlefen.apiportal.ldap.LdapField;
import com.fenlefen.apiportal.ldap.LdapObject;
import com.fenlefen.persistence.FieldConverter;
import com.fenlefen.persistence.annotations.StorageField;
import com.fenlefen.persistence.annotations.StorageObject;
import com.fenlefen.persistence.kps.KpsField;
import com.fenlefen.persistence.kps.KpsObject;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

@StorageObject(splitStore = true)
@LdapObject(objectClasses = { "inetOrgPerson", "person" }, dn="userDn")
@KpsObject(defstore = "PortalUserStore")
@Summary("The API Manager user is a member of organizations.")
@Description("API Manager user information. User objects support custom properties which will appear as field members of the user object.")
@JsonInclude(JsonInclude.Include.NON_NULL)
@Schema(description = "The API Manager user is a member of organizations.")
public class User implements Serializable, Taggable, Distinguishable, Cloneable {
	// Storage attribute read for the photo; its value only passes through ImageToURLConverter and
	// is never kept in the image field.
	private static final String JPEG_PHOTO = "jpegPhoto";

	private static final long serialVersionUID = -2310623833122572710L;

	// Printed in place of email, phone and other sensitive values in log strings, on both sides of
	// a change.
	private static final String sensitiveDataMask = "****";

	public static enum UserType { 
		internal, external, externalsso 
	}

	@Summary("The unique identifier for the user")
	@SampleValue("2be9fc6e-1110-474f-8029-bf1577ec3801")
	@Schema(description = "The unique identifier for the user", example = "2be9fc6e-1110-474f-8029-bf1577ec3801")
	private String id;

	@Summary("The unique identifier for the organization to which the user belongs")
	@SampleValue("6fb4bd38-199a-4e9f-8c11-43233f530d82")
	@Schema(description = "The unique identifier for the organization to which the user belongs", example = "6fb4bd38-199a-4e9f-8c11-43233f530d82")
	private String organizationId;

	@Summary("The user's name")
	@SampleValue("New User")
	@Schema(description = "The user's name", example = "New User")
	private String name;
	
	@Summary("A description of the user")
	@SampleValue("Created by admin")
	@Schema(description = "A description of the user", example = "Created by admin")
	private String description;
	
	@Summary(value = "A unique login name for the user", sinceVersion="1.2")
	@SampleValue("jbloggs")
	@Schema(description = "A unique login name for the user", example = "jbloggs")
	private String loginName;
	
	@Summary("An email address for the user")
	@SampleValue("jbloggs@mail.example")
	@Schema(description = "An email address for the user", example = "jbloggs@mail.example")
	private String email;
	
	@Summary("The user's phone number")
	@SampleValue("+353 (1) 5550100")
	@Schema(description = "The user's phone number", example = "+353 (1) 5550100")
	private String phone;
	
	@Summary("The user's mobile number")
	@SampleValue("+353 (89) 5550187")
	@Schema(description = "The user's mobile number", example = "+353 (89) 5550187")
	private String mobile;
	
	// The constructor defaults this to "user", so a newly built user is never without a role.
	@Summary("The user's role, one of: user, oadmin, or admin")
	@SampleValue("user")
	@Schema(description = "The user's role, one of: user, oadmin, or admin", example = "user")
	private String role;
	
	@Summary("The user's photo. To update the image, please refer to the API.")
	@SampleValue("resources/photo.jpg")
	@Schema(description = "The user's photo. To update the image, please refer to the API.", example = "resources/photo.jpg")
	private String image;
	
	@Summary("Indicates whether or not the user account is enabled or not")
	@SampleValue("true")
	@Schema(description = "Indicates whether or not the user account is enabled or not", example = "true")
	private boolean enabled;
	
	@Summary("Epoch/Unix time stamp when the organization was created")
	@SampleValue("1367337125476")
	@Schema(description = "Epoch/Unix time stamp when the organization was created", example = "1367337125476")
	private long createdOn;
	
	@Summary("The current state of the account, one of: approved, pending")
	@SampleValue("approved")
	@Schema(description = "The current state of the account, one of: approved, pending", example = "approved")
	private String state;

	@Summary("Indicates the type of user. Possible values: internal, external")
	@SampleValue("internal")
	@Schema(description = "Indicates the type of user. Possible values: internal, external", example = "internal")
	private String type;

	// setOrgs2Role stores its own HashMap copy, so later changes to the caller's map do not reach
	// this user.
	@Summary(value = "Maps the organization Id to the user's role for that organization (optional)", sinceVersion="1.4")
	@SampleValue("{\"63d434a6-f286-4d0e-9dc9-80b45b0f80f8\": \"user\"}")
	@Schema(description = "Maps the organization Id to the user's role for that organization (optional)", example = "{\"63d434a6-f286-4d0e-9dc9-80b45b0f80f8\": \"user\"}")
	private Map<String, String> orgs2Role;
	
	// Transient and filled at runtime, either one entry at a time by setOrgName(orgId, orgName) or
	// all at once by setOrgs2Name.
	@Summary(value = "Maps the organization Id to the organization name (read-only)", sinceVersion="1.4")
	@SampleValue("{\"63d434a6-f286-4d0e-9dc9-80b45b0f80f8\": \"Sample Corp.\"}")
	@Schema(description = "Maps the organization Id to the organization name (read-only)", example = "{\"63d434a6-f286-4d0e-9dc9-80b45b0f80f8\": \"Sample Corp.\"}")
	private transient Map<String, String> orgs2Name;
	
	// Set only by ImageToURLConverter when a stored photo exists; while true, getImage ignores the
	// image field and returns an API URL.
	@Schema(defaultValue = "false")
	private transient boolean hasImage = false;
	
	private transient AuthenticatedUserAttributes authAttrs = null;
	
	private transient Tags tags;
	
	@XmlTransient
	private transient String orgName;

	// Public and named by both @LdapObject(dn) and getDnFieldName, so renaming it means changing
	// those strings as well.
	@LdapField
	@KpsField
	@StorageField
	@XmlTransient
	public transient String userDn;

	@LdapField
	@KpsField
	@StorageField
	public String getId() { return id; }

	@LdapField
	@KpsField
	@StorageField
	public void setId(String id) { this.id = id; }

	public String getOrganizationId() { return organizationId; }
	public void setOrganizationId(String orgId) { organizationId = orgId; }

	@LdapField
	@StorageField("cn")
	public String getName() { return name; }

	@LdapField
	@StorageField("cn")
	public void setName(String name) { this.name = name; }
	
	// Single-argument form mapped to attribute "o"; it fills orgName, which toString and the
	// change log read, and has no getter.
	@LdapField
	@StorageField("o")
	public void setOrgName(String name) { this.orgName = name; }
	
	public Map<String, String> getOrgs2Name() {
		return orgs2Name;
	}

	// Creates the map on first use; a repeated orgId overwrites the earlier name.
	public void setOrgName(String orgId,String orgName) {
		if (null == orgs2Name) {
			orgs2Name = new HashMap<>();
		}
		orgs2Name.put(orgId, orgName);
	}

	// Gives "" when no names are known, otherwise the collection's toString in quotes, e.g. {o1:
	// "Sales"} gives " or '[Sales]'"; the order of several names follows HashMap iteration.
	public String logOrgs2Name() {
		String msg;
		if (orgs2Name == null || orgs2Name.isEmpty()) {
			msg = "";
		} else {
			msg = " or '" + orgs2Name.values() + "'";
		}
		return msg;
	}
	
	// A null argument clears the map; any other map is copied.
	public void setOrgs2Name(Map<String, String> orgs2Name) {
		if (orgs2Name != null) {
			this.orgs2Name = new HashMap<>(orgs2Name);
		} else {
			this.orgs2Name = null;
		}
	}	

	@LdapField
	@StorageField("mail")
	public String getEmail() { return email; }

	@LdapField
	@StorageField("mail")
	public void setEmail(String email) { this.email = (email == null) ? email : email.toLowerCase(); }

	@LdapField
	@StorageField("loginName")
	public String getLoginName() { return loginName; }
	
	@LdapField
	@StorageField("loginName")
	public void setLoginName(String loginName) { this.loginName = loginName; }

	// With hasImage set and id "abc", this returns "/api/portal/" + the current version segment +
	// "/users/abc/image".
	public String getImage() {
		if(hasImage) {
			return "/api/portal/" + ApiPortalVersionUri.getVersionUri() + "/users/" + id + "/image";
		} else {
			return image;
		}
	}

	@LdapField
	@StorageField(value = JPEG_PHOTO, fromStorage = ImageToURLConverter.class)
	public void setImage(String image) { this.image = image; }

	// A stored photo is not loaded into the user; it is only flagged so that getImage() returns its API URL.
	public static class ImageToURLConverter implements FieldConverter<User, Object, Object> {
		/**
		 * Only the presence of a stored photo matters here; the container is flagged and null is
		 * returned as the field's value.
		 */
		@Override public Object convert(User container, Object image) {
			container.hasImage = true;
			return null;
		}
	}
	
	@LdapField
	@StorageField("telephoneNumber")
	public String getPhone() { return phone; }

	@LdapField
	@StorageField("telephoneNumber")
	public void setPhone(String phone) { this.phone = phone; }

	@LdapField
	@StorageField("mobile")
	public String getMobile() { return mobile; }
	
	@LdapField
	@StorageField("mobile")
	public void setMobile(String mobile) { this.mobile = mobile; }

	@KpsField
	@StorageField
	public String getRole() { return role; }

	@KpsField
	@StorageField
	public void setRole(String role) { this.role = role; }

	@LdapField
	@StorageField
	public String getDescription() { return description; }

	@LdapField
	@StorageField
	public void setDescription(String description) { this.description = description; }

	@KpsField
	@StorageField
	public boolean isEnabled() { return enabled; }

	@KpsField
	@StorageField
	public void setEnabled(boolean enabled) { this.enabled = enabled; }

	@LdapField
	@StorageField("createTimestamp")
	public long getCreatedOn() { return createdOn; }

	@JsonIgnore
	@LdapField
	@StorageField("sn")
	@XmlTransient
	public String getSurname() {
		// Takes the last space-separated word of the name, e.g. "Joe Bloggs" gives "Bloggs" and a
		// one-word name gives the whole name; it is derived on each call and never set directly.
		if (name == null) {
			return null;
		} else {
			String[] parts = name.split(" ");
			return parts[parts.length-1];
		}
	}
	
	@LdapField
	@StorageField("createTimestamp")
	public void setCreatedOn(long createdOn) { this.createdOn = createdOn; }

	@KpsField
	@StorageField
	public String getType() { return type; }

	@KpsField
	@StorageField
	public void setType(String type) { this.type = type; }

	@KpsField
	@StorageField
	public Map<String, String> getOrgs2Role() {
		return orgs2Role;
	}

	@KpsField
	@StorageField
	public void setOrgs2Role(Map<String, String> orgs2Role) { 
		if (orgs2Role != null) {
			this.orgs2Role = new HashMap<>(orgs2Role);
		} else {
			this.orgs2Role = null;
		}
	}	

	// New users start disabled with role "user".
	public User() {
		role = "user";
		enabled = false;
	}

	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
	
	public AuthenticatedUserAttributes getAuthAttrs() { return authAttrs; }
	public void setAuthAttrs(AuthenticatedUserAttributes authAttrs) { this.authAttrs = authAttrs; }

	@JsonIgnore
	@XmlTransient
	public String getNameAndLoginName() {
		return getName() + " (" + getLoginName() + ")";
	}
	
	@KpsField
	@StorageField
	@JsonAnyGetter
	public Map<String, String> getTags() {
		return tags;
	}
	
	@JsonAnySetter
	public void setTag(String tagName, String tagValue) {
		if (null == tags) {
			tags = new Tags();
		}
		tags.put(tagName,tagValue);
	}
	
	@KpsField
	@StorageField
	public void setTags(Map<String, String> tags) {
		this.tags = new Tags(tags);
	}
	
    public String getDn() {
	    return userDn; }

    public void setDn(String dn) {
        userDn = dn; }
    
    // Must match the userDn field name and the dn value in @LdapObject.
    @JsonIgnore
    public String getDnFieldName() {
    	return "userDn";
    }
    
	@Hidden
	public void setCreateTime(long createTime) {
		this.createdOn = createTime;
	}
	
	// Removes tag keys that match the user's own property names, so flattened tags cannot repeat
	// or shadow real members in JSON; does nothing when there are no tags.
	public void clearReservedTags() {
		if(tags == null) {
			return;
		}

		tags.remove("id");
		tags.remove("organizationId");
		tags.remove("name");
		tags.remove("description");
		tags.remove("loginName");
		tags.remove("email");
		tags.remove("phone");
		tags.remove("mobile");
		tags.remove("role");
		tags.remove("image");
		tags.remove("enabled");
		tags.remove("createdOn");
		tags.remove("state");
		tags.remove("type");
		tags.remove("orgs2Role");
		tags.remove("authAttrs");
		tags.remove("dn");
	}
	
	// Each fragment is spliced inside toString's open role quote, e.g. role "user", orgs2Role {o1:
	// admin}, orgs2Name {o1: Sales} gives "role 'user', with organization 'Sales', role 'admin'";
	// an org with no known name prints "null".
	private String toStringOrgs2Role() {
		String orgsNameAndRole = "";
		if (orgs2Role != null) {
			for (Map.Entry<String, String> entry : orgs2Role.entrySet()) {
				orgsNameAndRole += "', with organization '" + (orgs2Name != null ? orgs2Name.get(entry.getKey()) : null) + "', role '" + entry.getValue();
			} 
		}
		return orgsNameAndRole;
	}
	
	@Override
	public String toString() {
		// Email and phone always print as the mask, while login name and mobile are left out of
		// this text.
		return new StringBuilder()
			.append("user ").append('\'').append(getName()).append('\'')
			.append(" with organization ").append('\'').append(orgName).append('\'') 
			.append(", role ").append('\'').append(role)
			.append(toStringOrgs2Role())
			.append('\'').append(", created on ").append('\'').append(createdOn).append('\'') 
			.append(", description ").append('\'').append((description != null) ? description : "").append('\'') 
			.append(", email ").append('\'').append(sensitiveDataMask).append('\'') 
			.append(", enabled ").append('\'').append(enabled).append('\'')
			.append(", phone ").append('\'').append(sensitiveDataMask).append('\'') 
			.append(", state ").append('\'').append(state).append('\'') 
			.toString();
	}
	
	// Null counts as "", so a change from null to "" logs nothing; "; " is added only when earlier
	// entries exist, e.g. "'name' changed from 'A' to 'B'". The boolean enabled arrives boxed and
	// is compared with equals.
	private final static void appendDetailsToString(StringBuilder b, String fieldName, Object oldValue, Object newValue, boolean isSensitiveData) {
		if(((oldValue != null) ? oldValue : "").equals((newValue != null) ? newValue : "")) return;
		if(b.length() > 0) b.append("; ");
		b.append('\'').append(fieldName).append('\'').append(" changed from ").append('\'').append(isSensitiveData ? sensitiveDataMask : (oldValue != null) ? oldValue.toString() : "").append('\'')
			.append(" to ").append('\'').append(isSensitiveData ? sensitiveDataMask : (newValue != null) ? newValue.toString() : "").append('\'');
	}
	
	// oldUser must not be null, since its fields are read directly; fields are compared in a fixed
	// order, and email, loginName, mobile and phone are masked.
	public String changesFromUserToString(User oldUser) {

		StringBuilder b = new StringBuilder();
		
		appendDetailsToString(b, "description", oldUser.description, this.description, false);
		appendDetailsToString(b, "email", oldUser.email, this.email, true);
		appendDetailsToString(b, "enabled", oldUser.enabled, this.enabled, false);
		appendDetailsToString(b, "loginName", oldUser.loginName, this.loginName, true);
		appendDetailsToString(b, "mobile", oldUser.mobile, this.mobile, true);
		appendDetailsToString(b, "name", oldUser.name, this.name, false);
		// Only when the old organization id is set and differs are the id and org name logged;
		// otherwise, including when the old id is null, just the DN change is logged.
		if (oldUser.organizationId != null && !oldUser.organizationId.equals(this.organizationId)) {
			appendDetailsToString(b, "organizationId", oldUser.organizationId, this.organizationId, false);
			appendDetailsToString(b, "orgName", oldUser.orgName, this.orgName, false);
		} else {
			appendDetailsToString(b, "dn", oldUser.userDn, this.userDn, false);
		}
		
		// Runs when the role maps differ, including null against non-null either way, and compares
		// them with Map.equals.
		if (oldUser.orgs2Role == null && this.orgs2Role != null || oldUser.orgs2Role != null && !oldUser.orgs2Role.equals(this.orgs2Role)) {
			appendDetailsToString(b, "orgs2Role", oldUser.orgs2Role, this.orgs2Role, false);
			if (oldUser.orgs2Name == null && this.orgs2Name != null || oldUser.orgs2Name != null && !oldUser.orgs2Name.equals(this.orgs2Name)) {
				appendDetailsToString(b, "orgs2Name", oldUser.orgs2Name, this.orgs2Name, false);
			} else {
				// The entry before this is always written, because a map never equals the "" that
				// stands in for null, so the "; " prefix always follows existing text.
				b.append("; ").append("'orgs2Name'").append(" is ").append('\'').append(this.orgs2Name).append('\'');
			}
		}
		
		appendDetailsToString(b, "phone", oldUser.phone, this.phone, true);
		appendDetailsToString(b, "role", oldUser.role, this.role, false);
		appendDetailsToString(b, "state", oldUser.state, this.state, false);
		appendDetailsToString(b, "type", oldUser.type, this.type, false);
		
		// Image and tags are not compared, so when nothing compared differs the fixed image
		// message is returned.
		if(b.length() > 0) {
			b.insert(0, "Changes are: ");
			return b.toString();
		} else {
			return "Changes are: 'image' changed";
		}

	}
	
    @Override
    public User clone() throws CloneNotSupportedException {
    	User cloned = (User)super.clone();
    	if(tags != null) {
            cloned.tags = new Tags(this.tags);
    	}
        return cloned;
    }
    
}
