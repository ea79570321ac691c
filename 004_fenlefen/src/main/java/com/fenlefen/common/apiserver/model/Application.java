/*
 * Models a portal application with contact fields, approval state and free-form tags, stored
 * through the storage and KPS annotations. Unrecognised JSON properties come in through setTag
 * into a lazily created Tags map, and getTags writes them back out as top-level properties. When
 * the stored image value is read, ImageToURLConverter turns it into a URL, and it asks
 * isApiMgmtInstalled, a static check computed once, which version segment to use.
 */
package com.fenlefen.common.apiserver.model;

import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.apiportal.api.PortalApiCallContext;
import com.fenlefen.apiportal.config.PortalConfiguration;
import com.fenlefen.common.apiserver.common.PortalLicenseChecker;
import com.fenlefen.persistence.FieldConverter;
import com.fenlefen.persistence.annotations.StorageField;
import com.fenlefen.persistence.annotations.StorageObject;
import com.fenlefen.persistence.kps.KpsField;
import com.fenlefen.persistence.kps.KpsObject;
import com.fenlefen.trace.Trace;

import java.io.Serializable;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;

@StorageObject(splitStore=false)
@KpsObject(defstore = "PortalApplicationStore")
@Summary(value = "API Manager application.")
@Description("API Manager application information. Application objects support custom properties.")
public class Application implements Taggable, Serializable {

	/**
	 * default serial ID
	 */
	private static final long serialVersionUID = 1689958065917389765L;

	/**
	 * Tri-state cache: null means not checked yet; after a completed check it holds the result,
	 * including false, for the life of the class.
	 */
	private static Boolean apiMgmtInstalled = null;

	/**
	 * Checks once whether API Management is available and licensed; the result is cached.
	 */
	private static boolean isApiMgmtInstalled() {
	    if (apiMgmtInstalled != null) return apiMgmtInstalled;
	    
	    // Need to verify if license is valid!
	    try {
            // Loading the class by name first turns its absence into a ClassNotFoundException,
            // which is caught below and cached as false.
            Class.forName("com.fenlefen.apiportal.config.PortalConfiguration");
            // True only when a configuration instance exists and the license check passes; &&
            // skips the license check when there is no instance.
            apiMgmtInstalled = PortalConfiguration.getInstance() != null && PortalLicenseChecker.checkLicense();
        }
        catch (NullPointerException | ClassNotFoundException ex1) {
            // Only these two exceptions are cached as false; any other exception escapes with the
            // cache still null, so the next call checks again.
            apiMgmtInstalled = false;
        }
	    
		if (apiMgmtInstalled)
			Trace.debug("API Management is installed");
		else	
			Trace.debug("API Management is not installed");

		return apiMgmtInstalled;
	}

	@StorageField
	@Summary(value = "The unique identifier for the application")
	@SampleValue(value = "b76a3e23-deca-49ab-9682-79cd503b7e3a")
	public String id;

	@StorageField
	@Summary(value = "The display name for the application")
	@SampleValue(value = "My First iPhone App")
	public String name;

	@StorageField
	@Summary(value = "Descriptive text for the application")
	@SampleValue(value = "My First iPhone App which is a \"Hello World\" basic application")
	public String description;
	
	@StorageField
	@Summary(value = "The organization identifier to which the application belongs")
	@SampleValue(value = "3e21b76a-defa-49ab-9682-a9cd60387e37")
	public String organizationId;

	@StorageField
	@Summary(value = "Contact phone number of the application")
	@SampleValue(value = "+1 555-010-0100")
	public String phone;

	@StorageField
	@Summary(value = "The contact email address associated with the application")
	@SampleValue(value = "support@acmecorp.com")
	public String email;

	@StorageField
	@Summary(value = "The unique identifier for user that created the application")
	@SampleValue(value = "de077cd8-83b7-46d1-b06f-2eaaf1548898")
	public String createdBy;

	@StorageField
	@Summary(value = "Epoch/Unix time stamp when the application was created")
	@SampleValue(value = "1364407145121")
	public Long createdOn;

	@StorageField
	@Summary(value = "Flag to indicate if this application is enabled or not")
	@SampleValue(value = "false")
	public Boolean enabled;

	@StorageField
	public transient String quotaId;

	@Summary(value = "URI of the image to be used for this application, "
			+ "this field only indicates that the application has an image assigned to it. "
			+ "In order to retrieve the actual image use the following URL /api/portal/applications/{id}/image/")
	@SampleValue(value = "resources/photo.jpg")
	private String image;

	@Summary(value = "Flag to indicate if an application has been approved by the API Manager admin or if delegated then the org admin")
	@SampleValue(value = "approved")
	public String state;

	/**
	 * Null until setTag or setTags runs, and transient, so it is left out of Java serialization.
	 */
	private transient Tags tags;

	public Boolean isEnabled() {
		return enabled;
	}

	public String getImage() {
		return image;
	}

	/**
	 * The storage annotations sit on this setter, not on the private field, and name
	 * ImageToURLConverter as the fromStorage converter.
	 */
	@KpsField
	@StorageField(value="image", fromStorage=ImageToURLConverter.class)
	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * Builds the image URL; falls back to the legacy "v1.2" version path when API Management is not installed.
	 */
	public static class ImageToURLConverter implements FieldConverter<Application, Object, Object> {
		@Override
		public Object convert(Application container, Object image) {
			// The image argument is ignored, so the URL depends only on the version segment and
			// the id; for example, without API Management and with id abc, the result is
			// /api/portal/v1.2/applications/abc/image.
			String verUri = isApiMgmtInstalled() ? PortalApiCallContext.getVersionUri() : "v1.2";
			return "/api/portal/" + verUri + "/applications/" + container.id + "/image";
		}
	}
	
	@Override
	@KpsField
	@StorageField
	@JsonAnyGetter
	public Map<String, String> getTags() {
		return tags;
	}

	@Override
	@JsonAnySetter
	public void setTag(String key, String value) {
		// Creating the map lazily lets a fresh instance take tags without setTags; Tags.put
		// removes the key when value is null.
		if (null == tags) {
			tags = new Tags();
		}
		tags.put(key, value);
	}
	
	@Override
	@KpsField
	@StorageField
	public void setTags(Map<String, String> tags) {
		// Replaces any existing tags with a new Tags copied from the argument, so later edits to
		// the caller's map don't reach this object; null gives an empty map.
		this.tags = new Tags(tags);
	}
}
