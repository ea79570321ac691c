package com.fenlefen.persistence.kps;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Of a split-store object: a {@link com.fenlefen.persistence.annotations.StorageField} kept in KPS. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface KpsField {
}
