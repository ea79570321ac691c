/*
 * Starts the gateway from the Pki fixtures and checks UserStore's static lookups: a user by name
 * and by certificate subject, group membership, and how group attributes join a user's own.
 */
package com.fenlefen.store.user;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.security.Pki;

/** H4: the user and group store module as the gateway loads it from its UserStore entity. */
class UserStoreTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        Pki.startGateway(dir);
    }

    @Test
    void loadsUsersGroupsAndAttributes() throws Exception {
        User alice = UserStore.getUser("alice");
        assertEquals("secret", alice.getPassword());
        assertEquals(Pki.leaf, alice.getCertificate());
        assertEquals(alice, UserStore.getUserByDname(alice.getCertificate().getSubjectDN()));
        // Passes Pki.leaf's own subject object, which may be of another Principal class than the
        // stored one, so the match has to go by the name text.
        assertEquals(alice, UserStore.getUserByDname(Pki.leaf.getSubjectDN()), "a name of another kind, by its text");
        assertTrue(UserStore.getGroup("admins").isMember("alice") && !UserStore.getGroup("admins").isMember("bob"));
        // group attributes join the member's; stored lists stay
        assertEquals(List.of("alice@example.org", "admins@example.org"),
            alice.getAttributes(UserStore.getGroups()).get("email").stream().map(IdentityAttribute::getValue).toList());
        // Only the user's own stored values come back here; the group's email is not joined.
        assertEquals(List.of("alice@example.org"), alice.getAttributeValuesAsStrings("email"));
    }
}
