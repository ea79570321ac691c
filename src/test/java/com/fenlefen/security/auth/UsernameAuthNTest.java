/*
 * Builds credentials through an empty anonymous UsernameAuthN and checks the validity rules and
 * how a response copies or maps the subject.
 */
package com.fenlefen.security.auth;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** H10: username credentials and the authentication response made from them, with and without a mapped name. */
class UsernameAuthNTest {
    @Test
    void credentialsAndResponse() {
        UsernameAuthN authN = new UsernameAuthN() { };
        char[] pw = "secret".toCharArray();
        UsernameAuthN.UserCredentials c = authN.newUserCredentials("alice", pw);
        assertTrue(c.validUsername() && c.validPassword());
        // A blank username counts as invalid, and so does a null or empty password.
        assertFalse(authN.newUserCredentials(" ", null).validUsername() || authN.newUserCredentials("b", new char[0]).validPassword());
        UsernameAuthN.AuthNResponse r = authN.createAuthNResponse(c, "username");
        assertEquals("alice username", r.subjectId + " " + r.format);
        assertArrayEquals(pw, r.password);
        // The response holds an equal copy of the password array, not the caller's array.
        assertNotSame(pw, r.password);
        c.setHasMapping(true);
        c.setMapped("CN=alice");
        c.setMappedFormat("X509DName");
        r = authN.createAuthNResponse(c, "username");
        // Once mapped, subjectId and format take the mapped values, and the original ones move to
        // origSubjectId and origFormat.
        assertEquals("CN=alice X509DName alice username", r.subjectId + " " + r.format + " " + r.origSubjectId + " " + r.origFormat);
    }
}
