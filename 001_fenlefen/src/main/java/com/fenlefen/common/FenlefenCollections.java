/*
 * Collapses a map of lists into a map of each key's first element and drops keys whose list is
 * empty: {a=[1,2], b=[]} gives {a=1}.
 */
package com.fenlefen.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FenlefenCollections {
    
    private FenlefenCollections() { }

    public static <K, V> Map<K, V> getFirstValues(Map<K, List<V>> mvm) {
        Map<K, V> result = new HashMap<>();
        for (Map.Entry<K, List<V>> each : mvm.entrySet()) {
            if (!each.getValue().isEmpty()) {
                result.put(each.getKey(), each.getValue().get(0));
            }
        }
        return result;
    }
}
