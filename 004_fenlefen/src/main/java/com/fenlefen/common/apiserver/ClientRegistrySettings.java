package com.fenlefen.common.apiserver;

import com.fenlefen.circuit.Message;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.store.user.User;
import com.fenlefen.store.user.UserStore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

/**
 * The settings of the client-application registry REST API (module of type
 * "ClientRegistrySettings"): where it is served (address, port), its session cookie,
 * and how callers are authenticated. The authentication circuit checks the caller's
 * name and password ("authentication.subject.id", "authentication.subject.password")
 * against the user store ({@link UserStore}) and puts the user's string attributes into
 * the message as "user.NAME" (first value); the subject, role and email selectors then
 * take the user's identity from the message.
 */
public class ClientRegistrySettings implements LoadableModule {
	private static volatile ClientRegistrySettings instance;

	private String address;
	private int port;
	private String cookieName;
	private String cookiePath;
	private String cookieDomain;
	private boolean cookieSecure;
	private boolean cookieHttpOnly;
	private int cookieMaxAge;
	private Selector<Object> subject;
	private Selector<Object> role;
	private Selector<Object> email;
	private final Circuit circuit = new Circuit("Client registry authentication", ClientRegistrySettings::checkUserStore);

	/** @return the configured settings, or null when the configuration has none */
	public static ClientRegistrySettings getInstance() {
		return instance;
	}

	public void configure(ConfigContext ctx, Entity e) throws EntityStoreException {
		address = e.getStringValue("address");
		port = e.getIntegerValue("port");
		cookieName = e.getStringValue("cookieName");
		cookiePath = e.getStringValue("cookiePath");
		cookieDomain = e.getStringValue("cookieDomain");
		cookieSecure = e.getBooleanValue("cookieSecure");
		cookieHttpOnly = e.getBooleanValue("cookieHttpOnly");
		cookieMaxAge = e.getIntegerValue("cookieMaxAge");
		subject = new Selector<Object>(e.getStringValue("subject"), Object.class);
		role = new Selector<Object>(e.getStringValue("role"), Object.class);
		email = new Selector<Object>(e.getStringValue("email"), Object.class);
	}

	public void load(LoadableModule parent, String type) {
		instance = this;
	}

	public void unload() {
		instance = null;
	}

	private static boolean checkUserStore(Message m) {
		Object name = m.get("authentication.subject.id");
		Object password = m.get("authentication.subject.password");
		User user = name == null ? null : UserStore.getUser(name.toString());
		if (user == null || password == null || user.getPassword() == null
				|| !MessageDigest.isEqual(user.getPassword().getBytes(StandardCharsets.UTF_8),
						password.toString().getBytes(StandardCharsets.UTF_8))) {
			return false;
		}
		Map<String, List<String>> attributes = user.getAttributesAsStrings();
		if (attributes != null) {
			for (Map.Entry<String, List<String>> a : attributes.entrySet()) {
				if (!a.getValue().isEmpty()) {
					m.put("user." + a.getKey(), a.getValue().get(0));
				}
			}
		}
		return true;
	}

	/** @return the address the REST API listens on */
	public String getAddress() {
		return address;
	}

	/** @return the port the REST API listens on */
	public int getPort() {
		return port;
	}

	public Circuit getCircuit() {
		return circuit;
	}

	public Selector<Object> getSubject() {
		return subject;
	}

	public Selector<Object> getRole() {
		return role;
	}

	public Selector<Object> getEmail() {
		return email;
	}

	public String getCookieName() {
		return cookieName;
	}

	public String getCookiePath() {
		return cookiePath;
	}

	public String getCookieDomain() {
		return cookieDomain;
	}

	public boolean getCookieSecure() {
		return cookieSecure;
	}

	public boolean getCookieHttpOnly() {
		return cookieHttpOnly;
	}

	public int getCookieMaxAge() {
		return cookieMaxAge;
	}
}
