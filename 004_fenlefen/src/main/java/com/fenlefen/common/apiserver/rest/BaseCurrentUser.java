package com.fenlefen.common.apiserver.rest;

import com.sun.jersey.spi.resource.Singleton;
import com.fenlefen.common.apiserver.AbstractAPI;
import com.fenlefen.common.apiserver.controller.IStoreAccess;
import com.fenlefen.common.apiserver.controller.StoreAccess;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
*     The base JAX-RS/Jersey class provides the current user call for the Client Registry.
*/
@Singleton
@Path("/currentuser/")
public class BaseCurrentUser extends AbstractAPI {

    /**
     * Get the currently authenticated user.
     *
     * @param rcvdHdrs the received HTTP headers
     * @return the HTTP response
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCurrentUser(@Context HttpHeaders rcvdHdrs) {
        // Building StoreAccess from the headers authenticates the caller, and the response is then
        // started from that same access object rather than from Response directly.
        IStoreAccess storeAccess = new StoreAccess(rcvdHdrs);
        return storeAccess.status(Response.Status.OK).entity(storeAccess.getAuthenticatedUser()).build();
    }
}
