/*
 * Stand-in for the response interface of Axway's SSO agent library (io.axway.commons.sso.agent, not
 * available): the servlet response the agent answers on, or tells to pass the request on to the
 * application.
 */
package io.axway.commons.sso.agent;

import javax.servlet.http.HttpServletResponse;

public interface SSOResponse extends HttpServletResponse {

    /** The agent lets the request through to the application. */
    void forwardToApplication();
}
