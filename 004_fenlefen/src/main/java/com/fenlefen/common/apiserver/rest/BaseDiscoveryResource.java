/*
 * Serves two read-only JSON endpoints under /discovery. One reports OAuth scopes with their
 * associated resources, and the other reports OAuth protected resources with their scopes. Each
 * request builds a StoreAccess from the caller's headers, asks it for the discovery controller,
 * and returns the controller's list with status OK. The class also keeps a static reference to its
 * latest constructed instance, so other code can reach the object Jersey created.
 */
package com.fenlefen.common.apiserver.rest;

import com.sun.jersey.spi.resource.Singleton;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.annotations.md.API;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.ResponseCode;
import com.fenlefen.api.annotations.md.ResponseCodes;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.common.apiserver.controller.BaseDiscoveryController;
import com.fenlefen.common.apiserver.controller.StoreAccess;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/discovery")
@Produces(MediaType.APPLICATION_JSON)
@Singleton
@API("Scope Discovery")
@Summary("Provides a REST API for finding out information about OAuth Scopes")
@Description("Provides a REST API for finding out information about OAuth Scopes")
public class BaseDiscoveryResource  {

    /**
     * Null until the first construction. Each construction overwrites it, so it holds the most
     * recently created instance.
     */
    private static BaseDiscoveryResource  onlyInstance  =  null ;

    /**
     * Records this instance as the one instance.
     */
    public BaseDiscoveryResource  () {
        onlyInstance = this;
    }

    /**
     * Provide access to the BaseDiscoveryResource.
     * @return The one instance of this class.
     */
    public static BaseDiscoveryResource getInstance() {
        // Returns null if no instance has been constructed yet.
        return BaseDiscoveryResource.onlyInstance;
    }

    @Path("/scopes")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Gets a list OAuth Scopes and their associated resources.")
    @Description("Gets a list OAuth Scopes and their associated resources.")
    @ApiOperation("read")
    @ResponseCodes({
            @ResponseCode(Response.Status.OK)
    })
    public Response getScopes(@Context HttpHeaders headers) {
        // A fresh StoreAccess is built from this request's own headers, so nothing from one
        // request is kept on the singleton.
        StoreAccess storeAccess = new StoreAccess(headers);
        BaseDiscoveryController controller = storeAccess.getDiscoveryController();
        return Response.status(Response.Status.OK).entity(controller.getOAuthScopes()).build();
    }

    @Path("/oauthresources")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Gets a list OAuth protected resources and their associated scopes.")
    @Description("Gets a list OAuth protected resources and their associated scopes.")
    @ApiOperation("read")
    @ResponseCodes({
            @ResponseCode(Response.Status.OK)
    })
    public Response getOAuthResources(@Context HttpHeaders headers) {
        // Same flow as getScopes, but asks the controller for the protected resources instead of
        // the scopes.
        StoreAccess storeAccess = new StoreAccess(headers);
        BaseDiscoveryController controller = storeAccess.getDiscoveryController();
        return Response.status(Response.Status.OK).entity(controller.getOAuthProtectedResources()).build();
    }
}
