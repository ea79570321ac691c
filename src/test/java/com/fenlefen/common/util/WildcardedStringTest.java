package com.fenlefen.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fenlefen.common.Dictionary;

/** J3 WildcardedString substitution. */
class WildcardedStringTest {

    /**
     * DICT holds a plain string and an exception, so the tests cover plain values and the way an
     * exception is turned into text.
     */
    private static final Dictionary DICT = new Dictionary.MapAs(Map.of("user", "bob", "err", new IOException("disk full")));

    @Test
    void substitutesNamesFromADictionary() throws Exception {
        assertEquals("Hello bob!", new WildcardedString("Hello ${user}!").substitute(DICT));
    }

    @Test
    void substitutionRules() throws Exception {
        // $$ is a plain $, a lone $ stays; a missing name is left as written (LEAVE_ATTR)
        assertEquals("$5 $x ${nope} $", new WildcardedString("$$5 $x ${nope} $").substitute(DICT));
        // a name the dictionary lacks comes from the system properties
        System.setProperty("t4.wildcard", "sys");
        // System properties are JVM-wide, so the property is cleared in finally and no later test
        // sees it.
        try {
            assertEquals("sys", new WildcardedString("${t4.wildcard}").substitute(DICT));
        } finally {
            System.clearProperty("t4.wildcard");
        }
        // exceptions are shown with their class; the encoder applies to values only
        assertEquals("java.io.IOException: disk full", new WildcardedString("${err}").substitute(DICT));
        assertEquals("<BOB>", new WildcardedString("<${user}>", v -> v.toUpperCase()).substitute(DICT));
    }

    @Test
    void unclosedReferenceIsLeftAsWritten() throws Exception {
        // "${rest" has no closing brace, so it stays as written while the earlier reference is
        // still substituted.
        assertEquals("bob and ${rest", new WildcardedString("${user} and ${rest").substitute(DICT));
    }
}
