package com.fenlefen.common.apiserver.filter.sso;

import io.axway.commons.sso.agent.SSOResponse;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The answer of the SSO agent to a request of a Jersey 2 filter: either the request goes on to the
 * application, or the agent's answer is kept and sent in place of the application's.
 */
public class JerseySSOResponse extends HttpServletResponseWrapper implements SSOResponse {

    private final ContainerRequestContext containerRequestContext;
    private boolean forwardToApplication;
    /**
     * If send() is called without any sendError, the answer is 500 with no body.
     */
    private int status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    private String message;

    public JerseySSOResponse(HttpServletResponse response, ContainerRequestContext containerRequestContext) {
        super(response);
        this.containerRequestContext = containerRequestContext;
    }

    @Override
    public void forwardToApplication() {
        forwardToApplication = true;
    }

    public boolean isForwardToApplication() {
        return forwardToApplication;
    }

    /**
     * This only records the answer. Nothing reaches the wrapped response until send().
     */
    @Override
    public void sendError(int sc, String msg) {
        status = sc;
        message = msg;
    }

    /** Ends the request with the agent's answer. */
    public void send() {
        // abortWith ends the filter chain: the resource does not run and this answer is sent
        // instead.
        containerRequestContext.abortWith(Response.status(status).entity(message).type(MediaType.TEXT_PLAIN_TYPE).build());
    }
}
