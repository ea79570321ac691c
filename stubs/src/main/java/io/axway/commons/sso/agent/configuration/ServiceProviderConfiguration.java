/*
 * Stand-in for the service-provider configuration of Axway's SSO agent library
 * (io.axway.commons.sso.agent.configuration, not available): the attributes of the
 * <serviceProvider> element of a service-provider*.xml file.
 */
package io.axway.commons.sso.agent.configuration;

public class ServiceProviderConfiguration {

    private final String entityId;
    private final String sessionIdCookieName;
    private final String logoutRedirectUri;

    public ServiceProviderConfiguration(String entityId, String sessionIdCookieName, String logoutRedirectUri) {
        this.entityId = entityId;
        this.sessionIdCookieName = sessionIdCookieName;
        this.logoutRedirectUri = logoutRedirectUri;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getSessionIdCookieName() {
        return sessionIdCookieName;
    }

    public String getLogoutRedirectUri() {
        return logoutRedirectUri;
    }
}
