/*
 * Pairs a scope name with its description and defines value equality so it can be used in
 * hash-based collections.
 */
package com.fenlefen.common.apiserver.model;

import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;

import java.io.Serializable;
import java.util.Objects;

@Summary(value = "OAuth Scope information.")
@Description("Scope information for OAuth protected resources. This can be a specific access "
	+ "scope covering method e.g. READ, WRITE or a general system scope e.g. accounting")
public class OAuthScope implements Serializable{
	/**
	 * default serial ID
	 */
	private static final long serialVersionUID = 4185731251516388455L;
	
	@Summary(value = "Oauth Scope")
	@SampleValue(value = "Read")
	public String scope;
	
	@Summary(value = "Scope Description")
	@SampleValue(value = "Read access to resource")
	public String description;
	
	@Override
	public boolean equals(Object o) {
		if(o == null) return false;
		
		if(!(o instanceof OAuthScope)) return false;
		
		OAuthScope other = (OAuthScope) o;
		
		// Both fields must match, and Objects.equals treats two nulls as equal.
		return Objects.equals(this.scope, other.scope) && Objects.equals(this.description, other.description);
	}

	@Override
	public int hashCode() {
		// Hashing scope alone stays consistent with equals, because equal objects share a scope;
		// for example, Read with "Read access" and Read with "Read only" hash alike but are not
		// equal.
		return Objects.hashCode(scope);
	}
}
