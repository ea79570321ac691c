/*
 * Stand-in for the request interface of Axway's SSO agent library (io.axway.commons.sso.agent, not
 * available): the servlet request the agent reads (cookies, parameters) and sets attributes on.
 */
package io.axway.commons.sso.agent;

import javax.servlet.http.HttpServletRequest;

public interface SSORequest extends HttpServletRequest {
}
