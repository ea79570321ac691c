/*
 * Describes an OAuth-protected URI prefix along with the scopes that cover it, plus a single scope
 * name and description. It has no storage annotations and no methods.
 */
package com.fenlefen.common.apiserver.model;

import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.SampleJSONValue;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;

import java.io.Serializable;
import java.util.Set;

@Summary(value = "Scope and prefix information for OAuth protected resource.")
@Description("Scope and prefix information for OAuth protected resource.")
public class OAuthProtectedResource implements Serializable{
	/**
	 * default serial ID
	 */
	private static final long serialVersionUID = 4185731251516388455L;

	@Summary(value = "Oauth protected path")
	@SampleValue(value = "/api/oauth/protected")
	public String uriprefix;
	
	/**
	 * A Set, so each scope name appears only once; it is null until assigned because it has no
	 * initializer.
	 */
	@Summary(value = "List of scopes associated with the OAuth protected path")
	@SampleJSONValue(value = "[\"resource.WRITE\", \"resource.READ\"]")
	public Set<String> scopes;
	
	/**
	 * scope and description repeat the two fields of OAuthScope as plain strings.
	 */
	@Summary(value = "Oauth Scope")
	@SampleValue(value = "Read")
	public String scope;
	
	@Summary(value = "Scope Description")
	@SampleValue(value = "Read access to resource")
	public String description;
	
}
