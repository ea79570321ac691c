package com.fenlefen.common.apiserver.filter.sso;

import io.axway.commons.sso.agent.SSORequest;
import io.axway.commons.sso.agent.token.Token;
import io.axway.commons.sso.agent.token.TokenStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;

/**
 * The SSO tokens of the sessions of one service provider configuration, keyed by session id. A request
 * names its session in the cookie of the configuration's sessionIdCookieName. The stores of one cookie
 * name share their tokens, so that sessions outlive a re-initialisation of the SSO filter.
 */
public class JerseyTokenStore implements TokenStore {

    /**
     * Static, so that stores built by a later initialisation of the filter still find the tokens
     * of earlier sessions.
     */
    private static final Map<String, Map<String, Token>> TOKENS_BY_COOKIE_NAME = new ConcurrentHashMap<String, Map<String, Token>>();

    private final String sessionIdCookieName;
    private final Map<String, Token> tokens;

    public JerseyTokenStore(String sessionIdCookieName) {
        this.sessionIdCookieName = sessionIdCookieName;
        // computeIfAbsent makes stores with the same cookie name share one map, even when they are
        // built at the same time. A null cookie name throws, because ConcurrentHashMap takes no
        // null keys.
        this.tokens = TOKENS_BY_COOKIE_NAME.computeIfAbsent(sessionIdCookieName, k -> new ConcurrentHashMap<String, Token>());
    }

    @Override
    public Token getToken(SSORequest request) {
        Cookie[] cookies = request.getCookies();
        // A request with no cookies gives null here.
        if (cookies == null) {
            return null;
        }
        for (Cookie cookie : cookies) {
            // Only the first cookie with the name is used, even when its session is unknown. A
            // later cookie of the same name is not tried.
            if (cookie.getName().equals(sessionIdCookieName) && cookie.getValue() != null) {
                return tokens.get(cookie.getValue());
            }
        }
        return null;
    }

    @Override
    public void putToken(String sessionId, Token token) {
        // A null session id or token throws, because ConcurrentHashMap takes no nulls.
        tokens.put(sessionId, token);
    }
}
