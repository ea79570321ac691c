/*
 * Holds one portal user and maps it onto storage, LDAP and KPS through annotations on its fields
 * and accessors, such as the "cn" name on getName and setName or "mail" on the email pair. The
 * stored photo attribute is never copied into the object. Instead, ImageToURLConverter sets the
 * transient hasImage flag, and getImage then builds an API URL rather than returning the image
 * field. Extra JSON properties with no matching field go into a Tags map through the Jackson
 * any-setter and any-getter. The distinguished name is kept in the public userDn field, which
 * @LdapObject and getDnFieldName both name as "userDn".
 */
package com.fenlefen.common.apiserver.model;

import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.apiportal.api.PortalApiCallContext;
import com.fenlefen.apiportal.ldap.LdapField;
import com.fenlefen.apiportal.ldap.LdapObject;
import com.fenlefen.persistence.FieldConverter;
import com.fenlefen.persistence.annotations.StorageField;
import com.fenlefen.persistence.annotations.StorageObject;
import com.fenlefen.persistence.kps.KpsField;
import com.fenlefen.persistence.kps.KpsObject;

import java.io.Serializable;
import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A portal user.
 *
 */
@StorageObject(splitStore = true)
@LdapObject(objectClasses = { "inetOrgPerson", "person" }, dn = "userDn")
@KpsObject(defstore = "PortalUserStore")
@Summary("The API Manager user is a member of organizations.")
@Description("API Manager user information. " +
             "User objects support custom properties which will appear as " +
             "field members of the user object.")
public class User implements Serializable, Taggable, Distinguishable
{
  // Attribute name used in setImage's StorageField mapping; ImageToURLConverter runs when a value
  // is read from it.
  private static final String JPEG_PHOTO = "jpegPhoto";
  
  private static final long serialVersionUID = -2310623833122572710L;

  @Summary("The unique identifier for the user")
  @SampleValue("2be9fc6e-1110-474f-8029-bf1577ec3801")
  private String              id;
  
  @Summary("The unique identifier for the organization to which the user " +
           "belongs")
  @SampleValue("6fb4bd38-199a-4e9f-8c11-43233f530d82")
  private String              organizationId;

  @Summary("The user's name")
  @SampleValue("New User")
  private String              name;
  
  @Summary("A description of the user")
  @SampleValue("Created by admin")
  private String              description;

  @Summary(value="A unique login name for the user", sinceVersion="1.2")
  @SampleValue("jbloggs")
  private String              loginName;

  @Summary("An email address for the user")
  @SampleValue("jbloggs@acmecorp.example")
  private String              email;

  @Summary("The user's phone number")
  @SampleValue("+353 (1) 5550100")
  private String              phone;

  @Summary("The user's mobile number")
  @SampleValue("+353 (89) 5550187")
  private String              mobile;

  @Summary("The user's role, one of: user, oadmin, or admin")
  @SampleValue("user")
  private String              role;

  @Summary("The user's photo. To update the image, please refer to the API.")
  @SampleValue("resources/photo.jpg")
  private String              image;
  
  @Summary("Indicates whether or not the user account is enabled or not")
  @SampleValue("true")
  private boolean             enabled;
  
  @Summary("Epoch/Unix time stamp when the organization was created")
  @SampleValue("1367337125476")
  private long                createdOn;

  @Summary("The current state of the account, one of: approved, pending")
  @SampleValue("approved")
  private String              state;
  
  @Summary("Indicates the type of user. Possible values: internal, external")
  @SampleValue("internal")
  private String              type;

  // The type field is a plain String, so setType does not check values against these constants.
  public static enum UserType
  {
    internal, external;
  }

  // Set to true only by ImageToURLConverter; being transient, it is not serialized with the
  // object.
  private transient boolean  hasImage = false;
  // Stays null until setTag or setTags is called, so getTags can return null.
  private transient Tags     tags;
  // Written only by setOrgName; this class has no getter for it.
  @XmlTransient
  private transient String   orgName;
  
  // Public so the "userDn" name in @LdapObject and getDnFieldName can refer to it; renaming it
  // means changing both strings.
  @LdapField
  @KpsField
  @StorageField
  @XmlTransient
  public transient String  userDn;

  @LdapField
  @KpsField
  @StorageField
  public String getId()
  {
    return id;
  }

  @LdapField
  @KpsField
  @StorageField
  public void setId(String id)
  {
    this.id = id;
  }

  public String getOrganizationId()
  {
    return organizationId;
  }

  public void setOrganizationId(String organizationId)
  {
    this.organizationId = organizationId;
  }

  @LdapField
  @StorageField("cn")
  public String getName()
  {
    return name;
  }

  @LdapField
  @StorageField("cn")
  public void setName(String name)
  {
    this.name = name;
  }

  @LdapField
  @StorageField("o")
  public void setOrgName(String orgName)
  {
    this.orgName = orgName;
  }

  @LdapField
  @StorageField("mail")
  public String getEmail()
  {
    return email;
  }

  @LdapField
  @StorageField("mail")
  public void setEmail(String email)
  {
    this.email = (email != null) ? email.toLowerCase() : email;
  }

  @LdapField
  @StorageField("loginName")
  public String getLoginName()
  {
    return loginName;
  }

  @LdapField
  @StorageField("loginName")
  public void setLoginName(String loginName)
  {
    this.loginName = loginName;
  }

  public String getImage()
  {
    String urlImage;
    
    if (hasImage)
    {
      // With a stored photo, the result is an image URL under the versioned portal path. For
      // example, if getVersionUri returns "v1.3" and id is "42", the result is
      // "/api/portal/v1.3/users/42/image". A null id gives "null" in the path.
      urlImage = "/api/portal/" + PortalApiCallContext.getVersionUri() + "/users/" + id + "/image"; 
    }
    else
    {
      // Without a stored photo, whatever setImage last put in image is returned unchanged.
      urlImage = image;
    }

    return urlImage;
  }

  @LdapField
  @StorageField(value=JPEG_PHOTO, fromStorage=ImageToURLConverter.class)
  public void setImage(String url)
  {
    image = url;
  }

  // Called with the stored photo value. It only marks the user as having an image and returns null
  // in place of the photo data.
  public static class ImageToURLConverter implements FieldConverter<User,Object,Object>
  {
    @Override
    public Object convert(User container, Object image)
    {
      container.hasImage = true;
      
      return null;
    }      
  }
  
  @LdapField
  @StorageField("telephoneNumber")
  public String getPhone()
  {
    return phone;
  }

  @LdapField
  @StorageField("telephoneNumber")
  public void setPhone(String phone)
  {
    this.phone = phone;
  }

  @LdapField
  @StorageField("mobile")
  public String getMobile()
  {
    return mobile;
  }

  @LdapField
  @StorageField("mobile")
  public void setMobile(String mobile)
  {
    this.mobile = mobile;
  }

  @KpsField
  @StorageField
  public String getRole()
  {
    return role;
  }

  @KpsField
  @StorageField
  public void setRole(String role)
  {
    this.role = role;
  }

  @LdapField
  @StorageField
  public String getDescription()
  {
    return description;
  }

  @LdapField
  @StorageField
  public void setDescription(String description)
  {
    this.description = description;
  }

  @KpsField
  @StorageField
  public boolean isEnabled()
  {
    return enabled;
  }

  @KpsField
  @StorageField
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  @LdapField
  @StorageField("createTimestamp")
  public long getCreatedOn()
  {
    return createdOn;
  }
  
  @LdapField
  @StorageField("sn")
  @XmlTransient
  public String getSurname()
  {
    // A surname is derived rather than stored, so it follows the current name.
    if (name == null)
      return null;
    
    // The last space-separated token is taken: "Joe Bloggs" gives "Bloggs", and a single word such
    // as "admin" gives "admin". Trailing spaces are ignored because split drops trailing empty
    // strings.
    String[] parts = name.split(" ");
    return parts[parts.length-1];
  }

  @LdapField
  @StorageField("createTimestamp")
  public void setCreatedOn(long created)
  {
    createdOn = created;
  }

  @KpsField
  @StorageField
  public String getType()
  {
    return type;
  }

  @KpsField
  @StorageField
  public void setType(String type)
  {
    this.type = type;
  }

  public User()
  {
    // A new user defaults to the "user" role and starts disabled.
    role = "user";
    enabled = false;
  }

  public String getState()
  {
    return state;
  }

  public void setState(String state)
  {
    this.state = state;
  }

  @JsonIgnore
  @XmlTransient
  public String getNameAndLoginName()
  {
    // For example, "New User (jbloggs)". A null name or login name appears as the text "null".
    return getName() + " (" + getLoginName() + ")";
  }
  
  @Override
  @KpsField
  @StorageField
  @JsonAnyGetter
  public Map<String,String> getTags()
  {
    // Returns the live Tags instance, not a copy, or null if no tag was ever set.
    return tags;
  }
  
  @Override
  @JsonAnySetter
  public void setTag(String key, String value)
  {
    // The map is created on the first tag, so a user with no extra properties keeps tags null.
    if (null == tags)
    {
      tags = new Tags();
    }
    tags.put(key, value);
  }
  
  @Override
  @KpsField
  @StorageField
  public void setTags(Map<String, String> tags)
  {
    // Replaces any earlier tags with a new Tags built from the given map.
    this.tags = new Tags(tags);
  }

  @Override
  public String getDn()
  {
    return userDn;
  }
  
  @Override
  public void setDn(String dn)
  {
    this.userDn = dn;
  }

  @Override
  @JsonIgnore
  public String getDnFieldName()
  {
    // Must match the dn value in @LdapObject and the userDn field name.
    return "userDn";
  }

  @Override
  public void setCreateTime(long time)
  {
    // Writes the same field as setCreatedOn.
    createdOn = time;
  }
  
}
