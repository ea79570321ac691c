/*
 * Serves three unauthenticated-style lookups at the root path: a title, a license object and a
 * portal configuration. Every value is fixed in code, and nothing is read from storage or from the
 * request headers.
 */
package com.fenlefen.common.apiserver.rest;

import com.sun.jersey.spi.resource.Singleton;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.ResponseCode;
import com.fenlefen.api.annotations.md.ResponseCodes;
import com.fenlefen.api.annotations.md.Returns;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.common.apiserver.AbstractAPI;
import com.fenlefen.common.apiserver.controller.IStoreAccess;
import com.fenlefen.common.apiserver.controller.StoreAccess;
import com.fenlefen.common.apiserver.model.Config;
import com.fenlefen.common.apiserver.model.LicenseConfig;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Singleton
@Path("/")
public class BaseAPIPortalServices extends AbstractAPI
{
  @Path("/title")
  @GET
  @Produces({MediaType.TEXT_PLAIN})
  @Summary("Gets Client Registry title")
  @Description("Returns the Client Registry title.  Does not require " +
  		"authentication.")
  @ResponseCodes({
  	@ResponseCode(Status.OK) })
  @Returns(String.class)
  public Response getTitle(@Context HttpHeaders receivedHeaders)
  {
        // Always the same constant title; the headers parameter is not read.
        return Response.ok().entity("Client Application Registry").build();
  }	
	
  @Path("/license")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Summary("Checks that the Client Registry has a valid license")
  @Description("Returns an Client Registry license configuration object.  Does not require " +
  		"authentication.")
  @ResponseCodes({
	  @ResponseCode(Status.OK) })
  @Returns(String.class)
  public Response checkLicense()
  {
    // Every call returns a new LicenseConfig built with false.
    return Response.ok().entity(new LicenseConfig(false)).build();
  }
	
	@Path("/config")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Summary("Gets Client Registry configuration")
	@Description("Returns a Client Registry configuration object.")
	@ResponseCodes({
		@ResponseCode(Status.OK),
		@ResponseCode(Status.FORBIDDEN) })
	@Returns(Config.class)
	public Response getConfig(@Context HttpHeaders receivedHeaders) {

        // The StoreAccess is used only to build the response; every config value below is a
        // constant.
        IStoreAccess storeAccess = StoreAccess.internalWithRole("resourceowner");
        Config config = new Config();
        config.portalName = "Client Registry";
        config.registrationEnabled = true;
        config.resetPasswordEnabled = true;
        config.autoApproveUserRegistration = true;
        config.autoApproveApplications = true;
        config.delegateUserAdministration = true;
        config.delegateApplicationAdministration = true;
        config.emailFrom = "no-reply@apimanager";
        config.emailBounceAddress = "no-reply@apimanager";
        config.promoteApiViaPolicy = false;
        config.baseOAuth = true;
        // 3600000 is one hour when counted in milliseconds (60 × 60 × 1000).
        config.sessionIdleTimeout = 3600000L;
        
       return storeAccess.status(Status.OK).entity(config).build();
	}
	
}
