/*
 * Loads the users and groups under a user-store entity into in-memory maps and exposes them
 * through static lookups on the last configured instance. configure must load users before groups,
 * because group membership is resolved by looking member names up in the users map just built.
 * Users are indexed by name and, when they carry a certificate, by its subject DN both as a
 * Principal and as its string form. The static accessors read the instance field, which only a
 * successful configure sets and unload clears.
 */
package com.fenlefen.store.user;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.trace.Trace;

import java.security.GeneralSecurityException;
import java.security.Principal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class that caches the users and groups stored in the entity store
 */
public class UserStore implements LoadableModule {
	private Map<String, User> users = null;
	/**
	 * Keyed by the certificate subject DN's toString form, as a fallback for Principal lookups
	 * that miss.
	 */
	private Map<String, User> usersByStringDName = null;
	private Map<Principal, User> usersByPrincipalDName = null;
	private Map<String, Group> groups = null;

	private static UserStore instance;

	/**
	 * Entity-store errors propagate unchanged. Anything else, including certificate errors from
	 * the User constructor, is wrapped in an EntityStoreException.
	 */
	public void configure(ConfigContext pack, Entity userStoreEntity) throws EntityStoreException {
		try {
			Trace.debug("UserStore.configure: Configuring");
	
			configureUsers(pack.getStore(), userStoreEntity, pack.getCipher());
			configureGroups(pack.getStore(), userStoreEntity);
	
		} catch (EntityStoreException ese) {
			throw ese;
		} catch (Throwable e) {
			throw new EntityStoreException("Unexpected error - " + e.getLocalizedMessage(), e);
		}

		// Assigned only after both loads succeed, so a failed configure leaves the previous
		// instance in place.
		instance = this;
	}

	public void load(LoadableModule parent, String type) {
	}

	public void unload() {
		Trace.debug("unloading User Store");
		instance = null;
	}

	/**
	 * Every static accessor dereferences instance, so each throws NullPointerException before the
	 * first successful configure or after unload.
	 */
	public static Map<String, User> getUsers() {
		return instance.users;
	}

	public static Map<String, Group> getGroups() {
		return instance.groups;
	}

	public static User getUser(String userName) {
		return instance.users.get(userName);
	}

	public static Group getGroup(String groupName) {
		return instance.groups.get(groupName);
	}

	public static User getUserByDname(Principal dname) {
		if (dname == null) return null;
		User user = instance.usersByPrincipalDName.get(dname);
		// Tries the Principal key first, then falls back to the string form, which matches a
		// different Principal object that has the same string text.
		return user == null ? instance.usersByStringDName.get(dname.toString()) : user;
	}

	private void configureUsers(EntityStore es, Entity userStoreEntity, PasswordCipher cipher) throws EntityStoreException, GeneralSecurityException {
		users = new HashMap<String, User>();
		usersByStringDName = new HashMap<String, User>();
		usersByPrincipalDName = new HashMap<Principal, User>();

		EntityType userEntityType = es.getTypeForName("User");
		EntityType identityAttributeEntityType = es.getTypeForName("IdentityAttribute");
		Collection<ESPK> userPks = es.listChildren(userStoreEntity.getPK(), userEntityType);
		Iterator<ESPK> ii = userPks.iterator();

		while (ii.hasNext()) {
			ESPK pk = (ESPK) ii.next();
			Entity entity = es.getEntity(pk);
			// A missing reference and the store's null key both mean the user has no certificate.
			ESPK certPK = entity.getReferenceValue("certificate");
			Entity certObj = null;
			if (certPK != null && !certPK.equals(EntityStore.ES_NULL_PK)) {
				certObj = es.getEntity(certPK);
			}

			// The User constructor decrypts the "password" field with the given cipher and parses
			// the certificate content, and it can throw GeneralSecurityException.
			User user = new User(entity, certObj, cipher);

			// cache the attributes.
			Collection<ESPK> identityAttribs = es.listChildren(entity.getPK(), identityAttributeEntityType);
			Iterator<ESPK> userIterator = identityAttribs.iterator();
			while (userIterator.hasNext()) {
				ESPK uapk = (ESPK) userIterator.next();
				Entity attribEntity = es.getEntity(uapk);
				// The attribute name comes from the child entity, so several children with one
				// name collect in one list.
				user.addAttribute(attribEntity.getStringValue("name"), new IdentityAttribute(attribEntity));
			}

			Trace.debug("UserStore.configure: Add user to cache. Name=" + user.getName());
			// A later user with the same name replaces the earlier one in this map.
			users.put(user.getName(), user);

			// Cache X509 certificate dname
			if (user.getCertificate() != null) {
				// Two users with the same certificate subject map to whichever is loaded last.
				Principal dname = user.getCertificate().getSubjectDN();
				usersByPrincipalDName.put(dname, user);
				usersByStringDName.put(dname.toString(), user);
			}
		}
	}

	private void configureGroups(EntityStore es, Entity userStoreEntity) throws EntityStoreException {
		groups = new HashMap<String, Group>();

		EntityType groupEntityType = es.getTypeForName("Group");
		EntityType identityAttributeEntityType = es.getTypeForName("IdentityAttribute");
		Collection<ESPK> groupPks = es.listChildren(userStoreEntity.getPK(), groupEntityType);
		Iterator<ESPK> i = groupPks.iterator();
		while (i.hasNext()) {
			ESPK pk = i.next();
			Entity entity = es.getEntity(pk);

			Group group = new Group(entity);

			Collection<ESPK> memberKeys = group.getMemberKeys();
			Iterator<ESPK> ii = memberKeys.iterator();
			while (ii.hasNext()) {
				ESPK memberPK = ii.next();
				// Null references in the member list are skipped without a lookup.
				if (!EntityStore.ES_NULL_PK.equals(memberPK)) {
					Entity memberEntity = es.getEntity(memberPK);
					// Matches by the member entity's name against the users loaded above. A name
					// with no loaded user gives null, which addMember ignores, so isMember is
					// false for it.
					group.addMember((User)users.get(memberEntity.getStringValue("name")));
				}
			}

			// cache the attributes.
			Collection<ESPK> identityAttribs = es.listChildren(entity.getPK(), identityAttributeEntityType);
			Iterator<ESPK> userIterator = identityAttribs.iterator();
			while (userIterator.hasNext()) {
				ESPK uapk = (ESPK) userIterator.next();
				Entity attribEntity = es.getEntity(uapk);
				group.addAttribute(attribEntity.getStringValue("name"), new IdentityAttribute(attribEntity));
			}

			Trace.debug("UserStore.configure: Add group to cache. Name=" + group.getName());
			// A later group with the same name replaces the earlier one.
			groups.put(group.getName(), group);
		}
	}
}
