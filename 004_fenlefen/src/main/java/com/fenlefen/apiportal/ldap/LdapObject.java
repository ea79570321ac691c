package com.fenlefen.apiportal.ldap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a model class that an LDAP directory can hold: its object classes and the field holding its DN. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface LdapObject {
	String[] objectClasses();

	/**
	 * Names the field, not the DN value itself.
	 */
	String dn();
}
