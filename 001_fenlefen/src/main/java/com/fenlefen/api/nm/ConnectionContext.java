package com.fenlefen.api.nm;

/** Where a node manager REST API is and who calls it (HTTP basic authentication). */
public class ConnectionContext {
	private final String url;
	private final String username;
	/**
	 * The password is used only when username is non-null. A null password is then sent as empty.
	 */
	private final String password;

	/**
	 * @param url the root of the API, e.g. https://host:8090/api/router/service/instance-1/api/kps
	 * @param username null for no authentication
	 */
	public ConnectionContext(String url, String username, String password) {
		// Values are kept as given; the URL is checked only when a NodeManagerClient is built.
		this.url = url;
		this.username = username;
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
