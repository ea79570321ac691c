/*
 * Stand-in for io.axway.commons.sso.agent.sp.ServiceProviderHttpPost of Axway's SSO agent library
 * (not available). The real one runs the SAML HTTP-POST exchange with the identity provider; this one
 * cannot sign anyone in. It forwards a request to the application only when the token store holds a
 * token for the session the request names, and sets that token as the thread token; any other request
 * is refused with 401. After shutdown it answers no request.
 */
package io.axway.commons.sso.agent.sp;

import javax.servlet.http.HttpServletResponse;

import io.axway.commons.sso.agent.SSORequest;
import io.axway.commons.sso.agent.SSOResponse;
import io.axway.commons.sso.agent.configuration.ServiceProviderConfiguration;
import io.axway.commons.sso.agent.token.ThreadToken;
import io.axway.commons.sso.agent.token.Token;
import io.axway.commons.sso.agent.token.TokenStore;

public class ServiceProviderHttpPost {

    private final ServiceProviderConfiguration config;
    private final TokenStore tokenStore;
    private volatile boolean shutdown;

    public ServiceProviderHttpPost(ServiceProviderConfiguration config, TokenStore tokenStore) {
        this.config = config;
        this.tokenStore = tokenStore;
    }

    public void handle(SSORequest request, SSOResponse response) {
        if (shutdown) {
            throw new IllegalStateException("SSO service provider " + config.getEntityId() + " is shut down");
        }
        Token token = tokenStore.getToken(request);
        ThreadToken.set(token);
        if (token != null) {
            response.forwardToApplication();
        } else {
            try {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Not signed in to " + config.getEntityId());
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void shutdown() {
        shutdown = true;
    }
}
