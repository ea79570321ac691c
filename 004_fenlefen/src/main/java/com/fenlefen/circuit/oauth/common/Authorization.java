/*
 * Value holder for one OAuth authorization, with fields set once in the constructor.
 */
package com.fenlefen.circuit.oauth.common;

import java.util.List;

/** An OAuth authorization: the scopes a resource owner (subject) granted an application. */
public class Authorization {
	private final String id;
	private final String applicationID;
	private final String subject;
	/**
	 * Kept as given, not copied, so caller changes to the list show through getScopes.
	 */
	private final List<String> scopes;
	/**
	 * Boxed, so it is null when a store has no numeric creation time.
	 */
	private final Long created;

	public Authorization(String id, String applicationID, String subject, List<String> scopes, Long created) {
		this.id = id;
		this.applicationID = applicationID;
		this.subject = subject;
		this.scopes = scopes;
		this.created = created;
	}

	public String getId() {
		return id;
	}

	public String getApplicationID() {
		return applicationID;
	}

	public String getSubject() {
		return subject;
	}

	public List<String> getScopes() {
		return scopes;
	}

	public Long getCreated() {
		return created;
	}
}
