/*
 * Groups an OAuth client, its application and the application's allowed scopes; only the scope
 * list can grow.
 */
package com.fenlefen.circuit.oauth.kps;

import com.fenlefen.common.apiserver.discovery.model.OAuthAppScope;
import com.fenlefen.common.apiserver.model.Application;
import com.fenlefen.common.apiserver.model.OAuthClient;

import java.util.ArrayList;
import java.util.List;

/** An OAuth client with its application and the scopes the application may ask for. */
public class ApplicationDetails {
	private final OAuthClient client;
	private final Application application;
	private final List<OAuthAppScope> scopes;

	public ApplicationDetails(OAuthClient client, Application application, List<OAuthAppScope> scopes) {
		this.client = client;
		this.application = application;
		// The scopes are copied so that addScopes never changes the caller's list.
		this.scopes = new ArrayList<OAuthAppScope>(scopes);
	}

	public String getApplicationID() {
		// Throws NullPointerException if built with a null application.
		return application.id;
	}

	public void addScopes(List<OAuthAppScope> scopes) {
		this.scopes.addAll(scopes);
	}
}
