package com.fenlefen.api.nm;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;

/**
 * A JAX-RS 2 client of a node manager REST API. It runs in a JAX-RS 2 host
 * (Jersey 2 with a JSON provider, e.g. jersey-media-json-jackson).
 */
public class NodeManagerClient {
	private final WebTarget root;

	public NodeManagerClient(ConnectionContext cc) throws NodeManagerAPIException {
		try {
			// URI.create throws on a malformed or null URL. The catch below turns any runtime
			// error into a NodeManagerAPIException.
			URI uri = URI.create(cc.getUrl());
			if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
				throw new IllegalArgumentException("not an HTTP(S) URL: " + cc.getUrl());
			}
			Client client = ClientBuilder.newClient();
			if (cc.getUsername() != null) {
				// The header is built once: "user:password" in UTF-8, then base64. A null password
				// gives "user:".
				final String credentials = "Basic " + Base64.getEncoder().encodeToString(
						(cc.getUsername() + ":" + (cc.getPassword() == null ? "" : cc.getPassword())).getBytes(StandardCharsets.UTF_8));
				client.register(new ClientRequestFilter() {
					public void filter(ClientRequestContext request) throws IOException {
						// putSingle replaces any Authorization header already on the request.
						request.getHeaders().putSingle(HttpHeaders.AUTHORIZATION, credentials);
					}
				});
			}
			root = client.target(uri);
		} catch (RuntimeException e) {
			throw new NodeManagerAPIException("Cannot set up a client of the node manager API at " + cc.getUrl(), e);
		}
	}

	/** @return the root of the API */
	public WebTarget getRootWebResource() {
		return root;
	}

	/** @return the path under the root of the API */
	public WebTarget path(String path) {
		return root.path(path);
	}
}
