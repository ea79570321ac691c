/*
 * Writes a licence file that claims features into a temporary VDISTDIR, starts the service, and
 * checks that the server and portal checks both still report no licence. The service stays
 * restricted, and asking for a feature throws. The previous VDISTDIR is put back after all tests.
 */
package com.fenlefen.common.apiserver.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.dwe.Service;
import com.fenlefen.security.bless.LicenseException;

/** A5: with a licence file in $VDISTDIR/conf/licenses, neither check grants: no licence can be verified. */
class LicenseCheckerTest {
    static String vdistdir;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        Files.writeString(Files.createDirectories(dir.resolve("conf/licenses")).resolve("any.lic"),
            "feature unrestricted=1\nfeature apiportal=1\n");
        // setProperty returns the previous value, which is kept for restore().
        vdistdir = System.setProperty("VDISTDIR", dir.toString());
        Service.start(Files.copy(Path.of("004_fenlefen/src/main/resources/conf/gateway.xml"), dir.resolve("gw.xml")).toFile());
    }

    @AfterAll
    static void restore() {
        // If there was no previous value the property is cleared rather than set to null.
        if (vdistdir == null) {
            System.clearProperty("VDISTDIR");
        } else {
            System.setProperty("VDISTDIR", vdistdir);
        }
    }

    @Test
    void licencesStayInForce() {
        assertFalse(ServerLicenseChecker.checkLicense());
        assertFalse(PortalLicenseChecker.checkLicense());
        assertTrue(Service.getInstance().isRestricted());
        // hasFeature throws LicenseException rather than returning false.
        assertThrows(LicenseException.class, () -> Service.getInstance().getLicenseSet().hasFeature("unrestricted", "1"));
    }
}
