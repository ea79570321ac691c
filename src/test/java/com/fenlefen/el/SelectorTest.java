/*
 * Tests how a Selector turns text with `${...}` references into a value of a requested type. The
 * tests cover lookups in a map-backed dictionary and in a Message, the text rules, and the
 * registered coercions for URI, URL, Pattern, Class and MIME types. Each case builds a new
 * Selector through `sel` and calls `substitute` once, so no selector state carries over from one
 * assertion to the next. The failure cases check that a bad URI is thrown with its cause kept, and
 * that an unknown class name gives null.
 */
package com.fenlefen.el;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.Dictionary;
import com.fenlefen.trace.Trace;

/** J1 selector expressions over dictionaries and messages, J2 coercions. */
class SelectorTest {

    /**
     * Builds one dictionary with a key for each kind of lookup the tests use: a key that holds a
     * dot, a list for indexing, a Properties for member access, a number, an exception and a
     * BigDecimal for method calls. It is rebuilt on each call, so no test sees another test's
     * changes.
     */
    private static Dictionary dict() {
        Properties props = new Properties();
        props.setProperty("x", "X");
        Map<String, Object> map = new HashMap<>();
        map.put("a.b", "B");
        map.put("list", Arrays.asList("L0", "L1"));
        map.put("props", props);
        map.put("n", 42);
        map.put("err", new IOException("disk full"));
        map.put("host", "example.org");
        map.put("cls", "java.lang.String");
        map.put("one", java.math.BigDecimal.ONE);
        return new Dictionary.MapAs(map);
    }

    /**
     * Makes a fresh Selector for the expression and target type and substitutes it against `d` in
     * one step.
     */
    private static <T> T sel(String expr, Class<T> type, Dictionary d) {
        return new Selector<T>(expr, type).substitute(d);
    }

    @Test
    void selectsFromDictionaryMessageAndProperties() {
        // "a.b" is matched as a whole key even though it holds a dot, `list[0]` indexes the list,
        // and `props.x` reads the property, giving "B", "L0" and "X" joined by the literal spaces.
        assertEquals("B L0 X", sel("${a.b} ${list[0]} ${props.x}", String.class, dict()));
        // a method's number parameter takes a whole number or a decimal as written
        assertEquals("5 2.5", sel("${one.valueOf(5)} ${one.valueOf(2.5)}", String.class, dict()));

        // A Message serves as the dictionary here; its dotted key "http.request.uri" is read as
        // one name.
        Message m = new Message(null, this);
        m.put("http.request.uri", "/p");
        assertEquals("uri=/p", sel("uri=${http.request.uri}", String.class, m));
    }

    @Test
    void textRules() {
        // Reuses one dictionary in the test so that the lone `${list}` can be compared by identity
        // with `d.get("list")`.
        Dictionary d = dict();
        // a missing name alone selects nothing; inside text it is left as written (LEAVE_ATTR), also nested
        assertNull(sel("${nope}", String.class, d));
        assertEquals("[${a.zz}]", sel("[${a.zz}]", String.class, d));
        // "\${" is a plain "${"; a '}' inside a quoted string does not end the reference
        assertEquals("${a.b}=B", sel("\\${a.b}=${a.b}", String.class, d));
        // The quoted `'}'` yields a literal "}" and does not close the reference early; the
        // following `${a.b}` adds "B", giving "}B".
        assertEquals("}B", sel("${'}'}${a.b}", String.class, d));
        // a lone reference gives the value itself; values are turned to text inside text
        assertSame(d.get("list"), sel("${list}", Object.class, d));
        // Because the reference is inside text, 42 becomes "42" and the trailing "0" is appended
        // to give "420", which is then converted to Integer 420.
        assertEquals(Integer.valueOf(420), sel("${n}0", Integer.class, d));
        // The exception is written as its `toString`, which is the class name followed by the
        // message.
        assertEquals("n=42 java.io.IOException: disk full", sel("n=${n} ${err}", String.class, d));
        // A null expression is accepted, and substituting it gives null.
        assertNull(new Selector<String>(null, String.class).substitute(d));
    }

    @Test
    void registeredCoercionsConvertToTheAskedType() throws Exception {
        Dictionary d = dict();
        assertEquals(new URI("http://example.org/x"), sel("http://${host}/x", URI.class, d));
        assertEquals(new URL("http://example.org/x"), sel("http://${host}/x", URL.class, d));
        // The Pattern coercion compiles the substituted text; `pattern()` returns that source,
        // "a.c", unchanged.
        assertEquals("a.c", sel("${a.b}", Pattern.class, new Dictionary.MapAs(Map.of("a.b", "a.c"))).pattern());
        // The Class coercion loads the class by name, so the result is the same Class object as
        // `String.class`.
        assertSame(String.class, sel("${cls}", Class.class, d));
    }

    @Test
    void mimeCoercionsParseAndWriteHeadersAndTypes() {
        // The header text ends with a blank line (CRLF CRLF), which ends the header block; "ct"
        // carries a parameter after the media type.
        Dictionary d = new Dictionary.MapAs(Map.of("h", "X-A: 1\r\nX-B: 2\r\n\r\n", "ct", "text/xml; charset=utf-8"));
        com.fenlefen.mime.HeaderSet headers = sel("${h}", com.fenlefen.mime.HeaderSet.class, d);
        assertEquals("2", headers.getHeader("X-B"));
        // The content type is expected to print as "text/xml" alone, without the charset
        // parameter.
        assertEquals("text/xml", sel("${ct}", com.fenlefen.mime.ContentType.class, d).toString());
        // Turning a HeaderSet back into text writes each header on its own CRLF line; `trim` drops
        // the trailing line breaks before the comparison.
        assertEquals("X-A: 1\r\nX-B: 2", sel("${hs}", String.class, new Dictionary.MapAs(Map.of("hs", headers))).trim());
    }

    @Test
    void failedCoercions() {
        Dictionary d = dict();
        // The space in "/ x" makes the URI invalid; the selector throws a RuntimeException whose
        // cause is the original URISyntaxException.
        RuntimeException e = assertThrows(RuntimeException.class, () -> sel("http://${host}/ x", URI.class, d));
        assertEquals(URISyntaxException.class, e.getCause().getClass());
        // Saves the current trace level, sets it to FATAL while the unknown class name is
        // resolved, and restores it in `finally` so later tests keep their level.
        int level = Trace.getLevel();
        Trace.setLevel(Trace.FATAL);
        try {
            assertNull(sel("no.such.Clazz", Class.class, d));
        } finally {
            Trace.setLevel(level);
        }
    }
}
