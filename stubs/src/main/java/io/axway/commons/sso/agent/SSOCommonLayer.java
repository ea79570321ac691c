/*
 * Stand-in for io.axway.commons.sso.agent.SSOCommonLayer of Axway's SSO agent library (not available):
 * the entry point of one service-provider configuration. It does no SAML exchange with an identity
 * provider; it lets a request through only if the token store holds a token for the session the
 * request names (see ServiceProviderHttpPost).
 */
package io.axway.commons.sso.agent;

import io.axway.commons.sso.agent.configuration.SSOConfiguration;
import io.axway.commons.sso.agent.sp.ServiceProviderHttpPost;
import io.axway.commons.sso.agent.token.TokenStore;

public class SSOCommonLayer {

    private final SSOConfiguration config;
    private final ServiceProviderHttpPost serviceProvider;

    public SSOCommonLayer(SSOConfiguration config, TokenStore tokenStore) {
        this.config = config;
        this.serviceProvider = new ServiceProviderHttpPost(config.getServiceProviderConfiguration(), tokenStore);
    }

    /** Answers the request: forwards it to the application with the session's token, or refuses it. */
    public void handle(SSORequest request, SSOResponse response) {
        serviceProvider.handle(request, response);
    }

    public SSOConfiguration getConfig() {
        return config;
    }

    public ServiceProviderHttpPost getServiceProvider() {
        return serviceProvider;
    }
}
