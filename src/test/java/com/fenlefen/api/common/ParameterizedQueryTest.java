/*
 * Builds query parameters from flat field/op/value triples, runs ParameterizedQuery over three
 * in-memory maps and checks which names remain, in list order. Each map is read through Map::get,
 * so a field is simply a map key.
 */
package com.fenlefen.api.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import com.sun.jersey.core.util.MultivaluedMapImpl;

/** L8: ParameterizedQuery filters objects in memory by field/op/value(/lop) query parameters. */
class ParameterizedQueryTest {

    static final List<Map<String, Object>> APPS = List.of(Map.of("name", "Alpha", "n", "9", "tags", List.of("red")),
        Map.of("name", "beta", "n", "10", "tags", List.of()), Map.of("name", "Gamma", "n", "100", "tags", List.of("red")));

    /** field, op, value, ... [, lop] */
    private static List<Object> names(String... q) {
        MultivaluedMapImpl params = new MultivaluedMapImpl();
        // Takes q three items at a time; the condition stops before a trailing single item, which
        // the check below treats as the logical operator.
        for (int i = 0; i + 2 < q.length; i += 3) {
            params.add("field", q[i]);
            params.add("op", q[i + 1]);
            params.add("value", q[i + 2]);
        }
        if (q.length % 3 == 1)
            params.add("lop", q[q.length - 1]);
        return new ParameterizedQuery(params).filter(APPS, Map::get).stream().map(a -> a.get("name")).toList();
    }

    @Test
    void filtersComparingNumbersAsNumbersAndTextAsText() {
        // Compared as numbers, only 9 fails gt 9; compared as text, "10" and "100" would both sort
        // below "9".
        assertEquals(List.of("beta", "Gamma"), names("n", "gt", "9"));
        assertEquals(List.of("Alpha", "beta"), names("n", "gele", "9,10"));
        // With no lop every condition must hold: beta contains an 'a' but its tags list is empty,
        // so eq red drops it.
        assertEquals(List.of("Alpha", "Gamma"), names("name", "like", "A", "tags", "eq", "red"));
        assertEquals(List.of("Alpha", "Gamma"), names("name", "like", "ALP", "n", "eq", "100", "or"));
        // gele needs two bounds; a single value throws instead of matching.
        assertThrows(IllegalArgumentException.class, () -> names("n", "gele", "9"));
    }
}
