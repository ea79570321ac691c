/*
 * Holds one OAuth client's credentials for an application: client id, secret, optional PEM
 * certificate, client type, enabled flag, redirect and CORS lists, creator, creation time and the
 * owning application's id. Every instance field carries StorageField, and KpsObject names
 * PortalOAuthStore as the default store; there is no behaviour beyond the fields.
 */
package com.fenlefen.common.apiserver.model;

import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.persistence.annotations.StorageField;
import com.fenlefen.persistence.annotations.StorageObject;
import com.fenlefen.persistence.kps.KpsObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@StorageObject(splitStore = false)
@KpsObject(defstore = "PortalOAuthStore")
@Summary(value = "API Manager OAuth Credentials.")
@Description("API Manager OAuth Credentials.")
public class OAuthClient implements Serializable {

	/**
	 * default serial ID
	 */
	private static final long serialVersionUID = -5268419586703178924L;

	@StorageField
	@Summary(value = "The client ID to be used in OAuth flows")
	@SampleValue(value = "7b32f6c9-9e27-4def-87e2-247aadf7f583")
	public String id;

	@StorageField
	@Summary(value = "The PEM encodeded certificate used in JWT flow")
	@SampleValue(value = "-----BEGIN CERTIFICATE-----MIICUTC..............-----END CERTIFICATE-----")
	public String cert;

	@StorageField
	@Summary(value = "The client application secret to be used in OAuth flows")
	@SampleValue(value = "ddf27559-ace0-4c4f-b5e4-ecf2086fddc5")
	public String secret;
	
	/**
	 * A plain String; its summary gives public or confidential as the possible values.
	 */
	@StorageField
	@Summary(value = "OAuth defines two client types, based on their ability to authenticate securely with the authorization server. "
	        + "Possible values public or confidential")
	@SampleValue(value = "public")
	public String type;
	
	/**
	 * A primitive boolean, so a new client starts false and the field is never null, unlike the
	 * boxed enabled in APIKey and Application.
	 */
	@StorageField
	@Summary(value = "Flag disables the OAuth credentials so they can't be used in authentication")
	@SampleValue(value = "true")
	public boolean enabled;
	
	/**
	 * Both lists start empty rather than null, so entries can be added to a new instance straight
	 * away.
	 */
	@StorageField
	@Summary(value = "The URL where the server will redirect the to present authorization codes or "
			+ "access tokens depending on the OAuth flow being executed")
	@SampleValue(value = "[https://example.com/callback]")
	public List<String> redirectUrls = new ArrayList<String>();
	
	@StorageField
	@Summary(value = "The domains to allow access for browser-based clients")
	@SampleValue(value = "[example.com]")
	public List<String> corsOrigins = new ArrayList<String>();
	
	@StorageField
	@Summary(value = "The unique identifier for user that generated the OAuth credentials")
	@SampleValue(value = "3e21b76a-defa-49ab-9682-a9cd60387e37")
	public String createdBy;
	
	/**
	 * A boxed Long in epoch milliseconds going by the sample, null until set.
	 */
	@StorageField
	@Summary(value = "Epoch/Unix time stamp when the OAuth credentials was created")
	@SampleValue(value = "1364287486876")
	public Long createdOn;

	/**
	 * Points to the owning Application by its id; unlike the other fields, it has no sample value.
	 */
	@StorageField
	@Summary(value = "The application identifier associated with the OAuth credential")
	public String applicationId;	
}
