/*
 * Wraps an array of entity keys in a growable list that holds the array's elements.
 */
package com.fenlefen.es.util;

import com.fenlefen.es.ESPK;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list of entity keys.
 */
public class ESPKCollection extends ArrayList<ESPK> {
	private static final long serialVersionUID = 1L;

	public ESPKCollection(ESPK[] pks) {
		super(Arrays.asList(pks));
	}
}
