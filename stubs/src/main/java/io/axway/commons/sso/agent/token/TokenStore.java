/*
 * Stand-in for the token-store interface of Axway's SSO agent library (io.axway.commons.sso.agent.token,
 * not available): where the agent keeps the tokens of signed-in sessions.
 */
package io.axway.commons.sso.agent.token;

import io.axway.commons.sso.agent.SSORequest;

public interface TokenStore {

    /** @return the token of the session the request names, or null */
    Token getToken(SSORequest request);

    /** Keeps the token of a signed-in session. */
    void putToken(String sessionId, Token token);
}
