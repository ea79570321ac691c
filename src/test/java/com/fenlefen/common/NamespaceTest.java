/*
 * Checks the answers of DefaultNamespace under two providers: the entity-store provider installed
 * by Service.start, and SOAPBoxNamespaceProvider, run in a separate JVM through main. answers()
 * joins eleven results in a fixed order, and both tests compare that string with EXPECTED. This
 * shows that the two providers give the same namespace answers.
 */
package com.fenlefen.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.Fork;
import com.fenlefen.dwe.Service;

/** A4: DefaultNamespace answers from the store's namespace module, or from namespace.cnf. */
class NamespaceTest {
    static final String OASIS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-";
    static final String S03 = "http://schemas.xmlsoap.org/ws/2003/06/";
    static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
    /**
     * The eleven parts follow the order of answers().
     */
    static final String EXPECTED = String.join("|", SOAP11, OASIS + "secext-1.0.xsd", OASIS + "utility-1.0.xsd",
        List.of(SOAP11, "http://www.w3.org/2003/05/soap-envelope").toString(), List.of(OASIS + "secext-1.0.xsd", S03 + "secext").toString(),
        S03 + "utility", "true", "false", "rejected", "[Id, ID, AssertionID]", List.of(OASIS + "utility-1.0.xsd", "", "").toString());

    /**
     * Static, so the BeforeAll can copy the gateway file into it.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        // Starts the service with a copy of gateway.xml, which installs the store provider as
        // DefaultNamespace.base for the whole class.
        Service.start(Files.copy(Path.of("004_fenlefen/src/main/resources/conf/gateway.xml"), dir.resolve("gw.xml")).toFile());
    }

    static String answers() throws Exception {
        String rejected;
        try {
            // A namespace outside the SOAP list must throw FenlefenException, which is recorded as
            // "rejected".
            DefaultNamespace.assertValidSoapNamespace("urn:other");
            rejected = "accepted";
        } catch (FenlefenException e) {
            rejected = "rejected";
        }
        // The mapping call gives the utility namespace that goes with a given WSSE namespace, and
        // checkWSSENamespace is true only for a known one.
        return String.join("|", DefaultNamespace.getSOAPNamespace(), DefaultNamespace.getWSSENamespace(),
            DefaultNamespace.getWSSEUtilityNamespace(), DefaultNamespace.getSOAPNamespaces().toString(),
            DefaultNamespace.getWSSENamespaces().toString(), DefaultNamespace.getWSSEUtilityNamespace(S03 + "secext"),
            "" + DefaultNamespace.checkWSSENamespace(S03 + "secext"), "" + DefaultNamespace.checkWSSENamespace("urn:other"),
            rejected, DefaultNamespace.getSignatureIds().toString(), DefaultNamespace.getSignatureIdNamespaces().toString());
    }

    /** In a JVM of its own (the providers share static lists): the SOAPBox provider from $VDISTDIR. */
    public static void main(String[] args) throws Exception {
        new SOAPBoxNamespaceProvider().initialise();
        // Prefixes the provider's simple name so the parent test can tell which provider answered.
        System.out.println(DefaultNamespace.base.getClass().getSimpleName() + "=" + answers());
    }

    @Test
    void storeProviderAnswersAfterTheStart() throws Exception {
        // The store provider must have replaced the default base after the start.
        assertEquals(EntityStoreNamespaceProvider.class, DefaultNamespace.base.getClass());
        assertEquals(EXPECTED, answers());
    }

    @Test
    void soapBoxProviderReadsNamespaceCnf() throws Exception {
        // VDISTDIR points the child JVM at the resources directory that holds namespace.cnf.
        String out = Fork.run(dir.toFile(), List.of("-DVDISTDIR=" + Path.of("001_fenlefen/src/main/resources").toAbsolutePath()),
            NamespaceTest.class.getName());
        // The trailing newline makes the whole answer string match, not just a prefix.
        assertTrue(out.contains("SOAPBoxNamespaceProvider=" + EXPECTED + "\n"), out);
    }
}
