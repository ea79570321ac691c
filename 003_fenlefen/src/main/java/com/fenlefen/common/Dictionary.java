package com.fenlefen.common;

import java.util.Map;

/** Named values, looked up by name. */
public interface Dictionary {

    /** The dictionary that holds nothing. */
    Dictionary empty = new MapAs(java.util.Collections.<String, Object>emptyMap());

    /**
     * Returns null for a name that is not held.
     */
    Object get(String name);

    /** A map seen as a dictionary. */
    class MapAs implements Dictionary {
        private final Map<String, ?> map;

        public MapAs(Map<String, ?> map) {
            // The map is kept, not copied, so later changes to it show through get.
            this.map = map;
        }

        public Object get(String name) {
            return map.get(name);
        }
    }
}
