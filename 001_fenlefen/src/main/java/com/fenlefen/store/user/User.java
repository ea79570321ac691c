package com.fenlefen.store.user;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.security.CertFactories;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents a user.
 * 
 */
public class User extends Identity {
	/**
	 * User password if available
	 */
	protected String password = null;
	/**
	 * User certificate if available.
	 */
	protected final X509Certificate cert;
	/**
	 * User HA1 if available.
	 */
	protected String HA1;

	/**
	 * Constructor. Sets up User name, password, attributes (but not group attributes).
	 * 
	 * @param userEntity
	 *            from which to extract user attributes.
	 * @param certEntity
	 *            pointed to by the 'userEntity' certificate reference. May be null, but if not null then used to
	 *            instantiate the 'cert'.
	 * @throws EntityStoreException
	 * @throws GeneralSecurityException
	 */
	public User(Entity userEntity, Entity certEntity, PasswordCipher cipher) throws EntityStoreException, GeneralSecurityException {
		super(userEntity);
		try {
			// Only an encoding failure is caught, and it leaves password null. Anything else
			// thrown by the entity or the cipher propagates.
			password = new String(cipher.decrypt(entity.getBinaryValue("password")), "utf-8");
		} catch (UnsupportedEncodingException e) {
			Trace.error(e);
		}

		// Without a certificate entity, cert stays null, so this user cannot be found by subject
		// DN. A parse failure propagates as a CertificateException, which is a
		// GeneralSecurityException.
		if (certEntity != null) {
			byte[] certData = certEntity.getBinaryValue("content");
			cert = (X509Certificate) CertFactories.defaultFactory.generateCertificate(new ByteArrayInputStream(certData));
		} else {
			cert = null;
		}
	}

	/**
	 * @return Password value
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return Certificate instance
	 */
	public X509Certificate getCertificate() {
		return cert;
	}

	/**
	 * @return HA1 value
	 */
	public String getHA1() {
		// The constructor never sets HA1, so this is null until setHA1 is called.
		return HA1;
	}

	/**
	 * @param HA1
	 *            value
	 */
	public void setHA1(String HA1) {
		this.HA1 = HA1;
	}

	/**
	 * Gets a combined set of this User's attributes and group attributes for this user.
	 * 
	 * @param groups
	 * @return combined attribute values as 'name -> list of IdentityAttribute values'
	 * @throws EntityStoreException
	 */
	public Map<String, List<IdentityAttribute>> getAttributes(Map<String, Group> groups) throws EntityStoreException {
		// Shallow copy: for names that no group adds to, the result holds the user's own lists.
		Map<String, List<IdentityAttribute>> allAttribs = new HashMap<String, List<IdentityAttribute>>(
				this.attributes);

		// iterator over the groups.
		Iterator<Map.Entry<String, Group>> iterator = groups.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			Group group = (Group) ((Map.Entry<String, Group>) iterator.next()).getValue();
			// Membership is checked by user name. Groups with no attributes add nothing.
			if (!group.isMember(name) || group.getAttributeCount() <= 0) {
				continue;
			}
			Iterator<Map.Entry<String, List<IdentityAttribute>>> userIterator = group
					.getAttributes().entrySet().iterator();
			while (userIterator.hasNext()) {
				Map.Entry<String, List<IdentityAttribute>> attrib = (Map.Entry<String, List<IdentityAttribute>>) userIterator
						.next();
				List<IdentityAttribute> list = (List<IdentityAttribute>) allAttribs
						.get(attrib.getKey());
				if (null == list) {
					// A name found only in a group gets a copy of the group's list.
					allAttribs.put(attrib.getKey(), new ArrayList<IdentityAttribute>(attrib.getValue()));
				} else {
					// merge into a copy so the stored user and group lists stay unchanged
					List<IdentityAttribute> merged = new ArrayList<IdentityAttribute>(list);
					// User values come first, then group values in map iteration order, with no
					// removal of duplicates. For example, user role=[a] and group role=[b] give
					// role=[a, b].
					merged.addAll((Collection<IdentityAttribute>) attrib.getValue());
					allAttribs.put(attrib.getKey(), merged);
				}
			}
		}

		return allAttribs;
	}
}
