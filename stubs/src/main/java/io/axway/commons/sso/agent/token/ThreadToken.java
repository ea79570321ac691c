/*
 * Stand-in for io.axway.commons.sso.agent.token.ThreadToken of Axway's SSO agent library (not
 * available): the token of the request the current thread serves.
 */
package io.axway.commons.sso.agent.token;

public final class ThreadToken {

    private static final ThreadLocal<Token> TOKEN = new ThreadLocal<Token>();

    private ThreadToken() {
    }

    public static Token get() {
        return TOKEN.get();
    }

    public static void set(Token token) {
        if (token == null) {
            TOKEN.remove();
        } else {
            TOKEN.set(token);
        }
    }
}
