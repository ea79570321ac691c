package com.fenlefen.common.apiserver.filter.sso;

import io.axway.commons.sso.agent.SSORequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.ws.rs.container.ContainerRequestContext;

/**
 * The request of a Jersey 2 filter as the SSO agent sees it: the servlet request for reading, the
 * Jersey request for the attributes (request properties) the agent and the filter set.
 */
public class JerseySSORequest extends HttpServletRequestWrapper implements SSORequest {

    private final ContainerRequestContext containerRequestContext;

    public JerseySSORequest(HttpServletRequest request, ContainerRequestContext containerRequestContext) {
        super(request);
        this.containerRequestContext = containerRequestContext;
    }

    @Override
    public void setAttribute(String name, Object value) {
        // Attributes are stored as Jersey request properties, so later Jersey filters and
        // resources see what the agent set. getAttribute is not overridden and still reads the
        // servlet request.
        containerRequestContext.setProperty(name, value);
    }
}
