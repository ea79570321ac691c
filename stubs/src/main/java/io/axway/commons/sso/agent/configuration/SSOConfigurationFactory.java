/*
 * Stand-in for io.axway.commons.sso.agent.configuration.SSOConfigurationFactory of Axway's SSO agent
 * library (not available): reads a service-provider*.xml file. It reads only the attributes entityId,
 * sessionIdCookieName (both required) and logoutRedirectUri of the first <serviceProvider> element
 * (any namespace). It parses with the JDK's own parser (the library's Xerces is not on the class path).
 */
package io.axway.commons.sso.agent.configuration;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SSOConfigurationFactory {

    private final SSOConfiguration configuration;

    private SSOConfigurationFactory(SSOConfiguration configuration) {
        this.configuration = configuration;
    }

    public static SSOConfigurationFactory getInstance(File file) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newDefaultInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList sps = dbf.newDocumentBuilder().parse(file).getElementsByTagNameNS("*", "serviceProvider");
        if (sps.getLength() == 0) {
            throw new IllegalArgumentException(file + ": no <serviceProvider> element");
        }
        Element sp = (Element) sps.item(0);
        String entityId = sp.getAttribute("entityId");
        String cookieName = sp.getAttribute("sessionIdCookieName");
        if (entityId.isEmpty() || cookieName.isEmpty()) {
            throw new IllegalArgumentException(file + ": <serviceProvider> needs entityId and sessionIdCookieName");
        }
        return new SSOConfigurationFactory(new SSOConfiguration(
                new ServiceProviderConfiguration(entityId, cookieName, sp.getAttribute("logoutRedirectUri"))));
    }

    public SSOConfiguration getConfiguration() {
        return configuration;
    }
}
