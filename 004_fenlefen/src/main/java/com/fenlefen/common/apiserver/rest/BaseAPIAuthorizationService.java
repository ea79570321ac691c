/*
 * Serves REST calls under /authorizations that list and revoke OAuth authorizations. Each handler
 * builds a StoreAccess from the request headers and passes the work to its OAuth authorization
 * controller. It then builds the response through that same StoreAccess. The singleton resource
 * has no fields, so no state is shared between requests.
 */
package com.fenlefen.common.apiserver.rest;

import com.sun.jersey.spi.resource.Singleton;
import com.fenlefen.api.annotations.md.API;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.HTTPExample;
import com.fenlefen.api.annotations.md.ResponseCode;
import com.fenlefen.api.annotations.md.ResponseCodes;
import com.fenlefen.api.annotations.md.Returns;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.circuit.oauth.common.Authorization;
import com.fenlefen.common.apiserver.AbstractAPI;
import com.fenlefen.common.apiserver.controller.IStoreAccess;
import com.fenlefen.common.apiserver.controller.StoreAccess;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Singleton
@Path("/authorizations")
@API("OAuth Authorizations")
@Summary("The OAuth Authorizations REST API allows resource owners and admins "
		+ "access information regarding OAuth Authorizations given by a resource owner")
@Description("With the OAuth Authorizations REST API, a resource owner can see his/her "
		+ "Authorizations. A resource owner also has the ability to revoke authorizations.")
public class BaseAPIAuthorizationService extends AbstractAPI {


  @Path("/")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Summary("Retrieve all stored OAuth Authorizations for the logged in user.")
  @Description("If user is a member of the admin group then all authorizations are returned. If not, then the logged in user's authorizations are returned.")
  @ResponseCodes({
    @ResponseCode(Status.OK),
    @ResponseCode(Status.BAD_REQUEST),
    @ResponseCode(Status.FORBIDDEN),
    @ResponseCode(Status.INTERNAL_SERVER_ERROR) })
  @Returns(value=Authorization.class, isArray=true)
  @HTTPExample(value=Status.OK, responseJSON="[{\"scopes\":[\"openid\",\"resource.WRITE\"],\"created\":1413973294521,\"applicationID\":\"4e8634ba-6762-45ca-bbe5-7ca4e99192ac\",\"subject\":\"sampleuser\",\"id\":\"c4ce6c02-44d9-4534-8c2f-854628dd1b87\"},{\"scopes\":[\"openid\",\"resource.WRITE\"],\"created\":1413991466280,\"applicationID\":\"4e8634ba-6762-45ca-bbe5-7ca4e99192ac\",\"subject\":\"regadmin\",\"id\":\"9b46e3dc-28de-473f-9724-a672303d8a1d\"}]" )
  public Response getAuthorizations(@Context HttpHeaders receivedHeaders)
  {
    // A new StoreAccess is made for every request, so nothing from one caller carries over in this
    // singleton resource.
    IStoreAccess storeAccess = new StoreAccess(receivedHeaders);
    // The controller's list is the entity, and it is serialized as JSON according to @Produces.
    return storeAccess.status(Status.OK)
                      .entity(storeAccess.getOAuthAuthzController().getAuthorizations())
                      .build();
  }

  @DELETE
  @Summary("Delete the OAuth Authorization for the given authorization id."  )
  @Description("Admin or Resource Owner task to delete the given authorization id.")
  @Path("/{authzid}")
  @ResponseCodes({
    @ResponseCode(Status.NO_CONTENT),
    @ResponseCode(Status.BAD_REQUEST),
    @ResponseCode(Status.FORBIDDEN),
    @ResponseCode(Status.INTERNAL_SERVER_ERROR) })
  public Response deleteAuthorization(@Context HttpHeaders receivedHeaders,
                                         @PathParam("authzid") String authzid) {

    IStoreAccess storeAccess = new StoreAccess(receivedHeaders);

    // Revokes by authorization id. If the call returns normally, the response is 204 with no body.
    // Anything the controller throws propagates from here.
    storeAccess.getOAuthAuthzController().revokeAuthorization(authzid);

    return storeAccess.status(Status.NO_CONTENT).build();
  }

  /**
   * Revokes by owner and application rather than by authorization id; it uses the same StoreAccess
   * and controller path.
   */
  @DELETE
  @Path("/owner/{subjectid}/application/{appid}")
  public Response deleteAuthorization(@Context HttpHeaders receivedHeaders,
                                        @PathParam("subjectid") String subjectID,
                                        @PathParam("appid") String appID)
  {
    IStoreAccess storeAccess = new StoreAccess(receivedHeaders);

    // The path gives the subject first, but the controller takes the application id first, so the
    // arguments are swapped here on purpose.
    storeAccess.getOAuthAuthzController().revokeAuthorization(appID, subjectID);

    return storeAccess.status(Status.NO_CONTENT).build();
  }
  
}
