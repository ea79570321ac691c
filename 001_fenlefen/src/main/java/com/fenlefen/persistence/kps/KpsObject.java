package com.fenlefen.persistence.kps;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A class whose objects are kept in KPS (see {@link KpsStorage}). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface KpsObject {

	/** The alias of the store. */
	String defstore();
}
