package com.fenlefen.persistence.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A class whose {@link StorageField}s are stored. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StorageObject {

	/**
	 * true when the object is stored in more than one store: each store then keeps only
	 * the members marked for it (e.g. {@link com.fenlefen.persistence.kps.KpsField})
	 */
	boolean splitStore() default false;
}
