/*
 * A HashMap of tag names to values that never stores a null value through put.
 */
package com.fenlefen.common.apiserver.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Tags extends HashMap<String, String> {

    private static final long serialVersionUID = -1572921351196336008L;

    public Tags(Map<String, String> tags) {
        // A null source map becomes an empty one, so both constructors give a usable map.
        super(null == tags ? Collections.emptyMap() : tags);
    }

    public Tags() {
        this(null);
    }

    // A null value removes the tag instead of storing it
    @Override
    public String put(String key, String value) {
        return null != value ? super.put(key, value) : super.remove(key);
    }
}
