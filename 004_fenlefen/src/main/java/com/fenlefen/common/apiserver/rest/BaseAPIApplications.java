/*
 * Exposes application management over REST under /applications. It covers the applications
 * themselves, their OAuth clients, API keys, JPEG images, OAuth scopes and OAuth protected
 * resources. Most handlers follow one path: build an IStoreAccess from the request headers through
 * getStoreAccess, take a controller from it, call one controller method with the path ids and any
 * JSON body, and wrap the result in a response whose status is set through the store access.
 * Update handlers first check that the id in the path equals the id in the body. Because the
 * resource is a Jersey singleton, no per-request state lives in fields, and each call builds its
 * own store access.
 */
package com.fenlefen.common.apiserver.rest;

import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataParam;
import com.sun.jersey.spi.resource.Singleton;
import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.annotations.md.API;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.HTTPExample;
import com.fenlefen.api.annotations.md.Parameter;
import com.fenlefen.api.annotations.md.Parameter.Type;
import com.fenlefen.api.annotations.md.Parameters;
import com.fenlefen.api.annotations.md.ResponseCode;
import com.fenlefen.api.annotations.md.ResponseCodes;
import com.fenlefen.api.annotations.md.Returns;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.common.apiserver.AbstractAPI;
import com.fenlefen.common.apiserver.ImageProcessor;
import com.fenlefen.common.apiserver.controller.BaseApplicationController;
import com.fenlefen.common.apiserver.controller.BaseDiscoveryController;
import com.fenlefen.common.apiserver.controller.IStoreAccess;
import com.fenlefen.common.apiserver.controller.OAuthResourceController;
import com.fenlefen.common.apiserver.controller.StoreAccess;
import com.fenlefen.common.apiserver.discovery.model.OAuthAppScope;
import com.fenlefen.common.apiserver.discovery.model.OAuthResource;
import com.fenlefen.common.apiserver.filter.Alert;
import com.fenlefen.common.apiserver.filter.AlertCategory;
import com.fenlefen.common.apiserver.filter.Alerting;
import com.fenlefen.common.apiserver.filter.CsrfUnprotected;
import com.fenlefen.common.apiserver.model.APIKey;
import com.fenlefen.common.apiserver.model.Application;
import com.fenlefen.common.apiserver.model.ApplicationRequest;
import com.fenlefen.common.apiserver.model.OAuthClient;
import com.fenlefen.trace.Trace;

import java.io.InputStream;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * The BaseAPIApplications provides REST access to the applications model data, as well as
 * image management calls to the underlying Gateway.
 */

@Singleton
@Path("/applications")
@API("Applications")
@Summary("The Applications REST API provides application management to the API Gateways client registry")
@Description("With the Applications API, it is possible to create, delete, and manage applications in the Server")
public class BaseAPIApplications extends AbstractAPI {

	/**
	 * Returns the OAuth Credentials associated with an application
	 */
	@Path("/{id}/oauth")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Parameters(
	@Parameter(value="id",description="The ID of application whose OAuth Credentials are to be returned."))
	@Returns(value=OAuthClient.class, isArray=true)
	@Summary("Returns the OAuth Credentials associated with an application")
	@Description("Returns the OAuth Credentials associated with an application.")
	@ResponseCodes({
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})	
	public Response getOAuthInfoForAppID(@Context HttpHeaders receivedHeaders, @PathParam("id") String applicationId) {
		// A new store access is built for this request from its headers, so nothing carries over
		// between calls to this shared singleton resource.
		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		BaseApplicationController applicationController = storeAccess.getApplicationController();
		// The controller's list of OAuth clients becomes the entity. The status is set through
		// storeAccess.status, whose builder takes the entity and is finished by build().
		return storeAccess.status(Response.Status.OK).entity(applicationController.getOAuthClients(applicationId)).build();
	}

	/**
	 * Create a OAuth Credential for the application
	 */
	@Path("/{id}/oauth")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Parameters({
		@Parameter(value="id", description="The ID of application requiring an OAuth client ID and secret."),
		@Parameter(type=Type.body,description="The OAuth credential to create")
	})
	@HTTPExample(value=Response.Status.CREATED, requestJSON="{\"applicationId\":\"c95b7c70-fe01-4e31-8f1f-cdd977812d7d\",\"enabled\":true,\"secret\":\"\",\"type\":\"public\",\"redirectUrls\":[\"qwerty\"],\"cert\":\"-----BEGIN CERTIFICATE-----  MIIDp...9b+Ng== -----END CERTIFICATE-----\"}")
	@Returns(OAuthClient.class)
	@Summary("Creates a new OAuth client ID and secret for the application")
	@Description("Creates a new OAuth client ID and secret for the application.")
	@ResponseCodes({
		@ResponseCode(Response.Status.CREATED),
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})	
	public Response createOAuthCred(@Context HttpHeaders receivedHeaders, @PathParam("id") String applicationId, OAuthClient oauthClient) {
		// Store access and controller are obtained exactly as in the GET handler above, so both
		// calls on this path are served through the same kind of per-request access.
		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		BaseApplicationController applicationController = storeAccess.getApplicationController();
		// The controller receives both the path application id and the deserialized body. The
		// object it returns is sent back with CREATED, so the response shows the client as the
		// controller stored it, not as it was posted.
		return storeAccess.status(Response.Status.CREATED).entity(applicationController.createOAuthClient(applicationId, oauthClient)).build();
	}

	/**
	 * Replaces one OAuth client of an application with the JSON body. The body must name the same
	 * client as the path, and the controller's result is returned with OK.
	 */
	@Path("/{id}/oauth/{clientId}")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Parameters({
		@Parameter(value="id", description="The ID of application whose OAuth credential is to be updated."),
		@Parameter(value="clientId", description="The OAuth Credential ID to be updated.")
	})
	@HTTPExample(value=Response.Status.OK, requestJSON="{\"id\":\"SamplePublicApp\",\"cert\":\"-----BEGIN CERTIFICATE----- ... -----END CERTIFICATE-----\",\"secret\":\"3b001542-e348-443b-9ca2-2f38bd3f3e84\",\"type\":\"public\",\"enabled\":true,\"redirectUrls\":[\"https://localhost/oauth_callback2\"],\"createdBy\":null,\"createdOn\":1370438809017,\"applicationId\":\"05d2d25e-d037-4742-a1fb-eea5480ec18c\"}")
	@Returns(OAuthClient.class)
	@Summary("Updates an OAuth Credential for the application")
	@Description("Updates an OAuth Credential for the application.")
	@ResponseCodes({
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})	
	public Response updateOAuthCred(@Context HttpHeaders receivedHeaders, @PathParam("id") String applicationId, @PathParam("clientId") String clientId, OAuthClient oauthClient) {
		// The path clientId and the body's id must be equal under String.equals, so the match is
		// exact and case-sensitive. A PUT to /app1/oauth/abc with body id "ABC" is rejected, and
		// so is a body with no id, since equals(null) is false. Body id "abc" passes.
		if(! (clientId.equals(oauthClient.id) ) ) {
			// Mismatched ids end the request here, with BAD_REQUEST passed to webThrowServerError.
			// No store access has been built yet, so the controller is never reached.
			throw webThrowServerError("bad request", Response.Status.BAD_REQUEST);
		}

		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		BaseApplicationController applicationController = storeAccess.getApplicationController();
		// Only the path application id and the body reach the controller. The path clientId has
		// done its work in the check above, and the body's id now carries the same value.
		return storeAccess.status(Response.Status.OK).entity(applicationController.updateOAuthClient(applicationId, oauthClient)).build(); 
	}

	/**
	 * Updates the OAuth client secret for a given OAuth client ID
	 */
	@Path("/{id}/oauth/{clientid}/newsecret")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Parameters({
		@Parameter(value="id", description="The ID of application whose OAuth credential is to be updated with a new secret"),
		@Parameter(value="clientid", description="The OAuth Credential ID to be updated with a new secret")
	})
	@Returns(OAuthClient.class)
	@Summary("Updates an OAuth Credential for an application by generating a new secret")
	@Description("Updates an OAuth Credential for an application by generating a new client secret.")
	@ResponseCodes({
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})	
	public Response generateNewOAuthSecret(@Context HttpHeaders receivedHeaders, @PathParam("id") String applicationId, @PathParam("clientid")  String clientId) {
		// No request body is read here. The client to change is named only by the two path
		// segments.
		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		BaseApplicationController applicationController = storeAccess.getApplicationController();		
		// The new secret is produced inside updateOAuthClientSecret. The updated client the
		// controller returns is sent with OK, so the caller sees the new secret in this response.
		return storeAccess.status(Response.Status.OK).entity(applicationController.updateOAuthClientSecret(applicationId,clientId)).build(); 
	}
	
	/**
	 * Deletes an OAuth client ID and secret
	 */
	@Path("/{id}/oauth/{oauthId}")
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	@Parameters({
		@Parameter(value="id", description="The ID of application whose OAuth Credential is to be deleted."),
		@Parameter(value="oauthId", description="The OAuth Client ID to be deleted.")
	})
	@ResponseCodes({
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})	
	@Summary("Delete an OAuth client ID and secret")
	@Description("Deletes an OAuth client ID and secret. Deleting an OAuth client ID and secret means that it will no longer be accepted for OAuth application authentication.")
	public Response deleteOAuthKey(@Context HttpHeaders receivedHeaders, @PathParam("id") String applicationId, @PathParam("oauthId") String clientId)
	{
		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		BaseApplicationController applicationController = storeAccess.getApplicationController();		
		// Deletion runs before the response is built. If deleteOAuthClient throws, the 204 below
		// is never reached, so a NO_CONTENT reply means the call returned normally.
		applicationController.deleteOAuthClient(applicationId,clientId);
		// NO_CONTENT carries no entity, so nothing about the deleted client is returned.
		return storeAccess.status(Response.Status.NO_CONTENT).build();
	}


	/**
	 * Returns the API Keys associated with an application
	 *
	 */

	@Path("/{id}/apikeys")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Parameters(
	@Parameter(value="id",description="The ID of application whose API Keys are to be returned."))
	@Returns(value=APIKey.class, isArray=true)
	@Summary("Returns the API Keys associated with an application")
	@Description("Returns the API Keys associated with an application.")
	@ResponseCodes({
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})	
	public Response getApiKeysForAppID(@Context HttpHeaders receivedHeaders, @PathParam("id") String applicationId ) {
		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		BaseApplicationController applicationController = storeAccess.getApplicationController();		
		// The controller's API keys for the application are returned as the entity with OK.
		return storeAccess.status(Response.Status.OK).entity(applicationController.getAPIKeys(applicationId)).build();
	}


	/**
	 * Create an API Key for the application
	 *
	 */
	@Path("/{id}/apikeys")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Parameters(
	@Parameter(value="id",description="The ID of application requiring an API Key."))
	@HTTPExample(value=Response.Status.CREATED, requestJSON="{\"applicationId\" : \"e41f217e-d19f-4ee7-b845-fff017cfa098\",\"enabled\" : true}")
	@Returns(APIKey.class)
	@Summary("Creates a new API Key and secret for the application")
	@Description("Creates a new API Key and secret for the application.")
	@ResponseCodes({
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})	
	public Response createAPIKey(@Context HttpHeaders receivedHeaders, @PathParam("id") String applicationId) {
		// Store access and controller come from the headers as in the other handlers.
		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		BaseApplicationController applicationController = storeAccess.getApplicationController();		
		// The new key is built by the controller from the path application id alone; this method
		// takes no body parameter. The controller's result is returned with CREATED.
		return storeAccess.status(Response.Status.CREATED).entity(applicationController.createAPIKey(applicationId)).build(); 
	}

	/**
	 * Updates an API Key for the application
	 *
	 */
	@Path("/{id}/apikeys/{apikeyid}")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Parameters({
		@Parameter(value="id", description="The ID of application whose API Key is to be updated."),
		@Parameter(value="apikeyid", description="The API Key ID to be updated.")
	})
	@HTTPExample(value=Response.Status.CREATED, requestJSON="{\"id\": \"19da5d5e-b18a-4217-abec-291033cd939c\", \"createdBy\": \"b03f88d2-411d-46aa-9245-21be1748011f\", \"createdOn\": 1364977239741, \"enabled\": false, \"deletedOn\": null, \"secret\": \"d438f70f-990e-480c-ad1a-baae2d07a326\"}")
	@Returns(APIKey.class)
	@Summary("Updates an API Key and secret for the application")
	@Description("Updates an API Key and secret for the application.")
	@ResponseCodes({
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})	
	public Response updateAPIKey(@Context HttpHeaders receivedHeaders, @PathParam("id") String applicationId, @PathParam("apikeyid")  String apiKeyId, APIKey apiKey) {
		// The same exact, case-sensitive check as for OAuth clients applies. A PUT to
		// /app1/apikeys/k1 with body id "k1" proceeds, while body id "K1" or a missing id is
		// rejected before any store access is built.
		if(! apiKeyId.equals(apiKey.id) ) {
			throw webThrowServerError("bad request", Response.Status.BAD_REQUEST);
		}

		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		BaseApplicationController applicationController = storeAccess.getApplicationController();		
		// The controller gets the path application id and the body key, whose id now equals the
		// path key id. Its result is returned with OK.
		return storeAccess.status(Response.Status.OK).entity(applicationController.updateAPIKey(applicationId,apiKey)).build(); 
	}

	/**
	 * Deletes an API key
	 *
	 */
	@Path("/{id}/apikeys/{keyId}")
	@DELETE
	@Parameters({
		@Parameter(value="applicationId", description="The ID of application whose API Key is to be deleted."),
		@Parameter(value="id", description="The API Key ID to be deleted.")
	})
	@ResponseCodes({
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})	
	@Summary("Delete an API Key")
	@Description("Deletes an API Key. Deleting an API key means that it will no longer be accepted for application authentication.")
	public Response deleteAPIKey(@Context HttpHeaders receivedHeaders, @PathParam("id") String applicationId, @PathParam("keyId") String apiKeyId) {
		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		BaseApplicationController applicationController = storeAccess.getApplicationController();		
		// The key is removed by application id and key id. The 204 below follows only if this
		// returns normally.
		applicationController.deleteAPIKey(applicationId,apiKeyId);
		return storeAccess.status(Response.Status.NO_CONTENT).build();
	}

	/**
	 * Creates a new application 
	 * 
	 */
	@POST
	@Alerting(
		{
			// Application creation carries two alert definitions in the application category, one
			// for registration and one for approval. The filter classes are named by fully
			// qualified strings rather than class literals, so the compiler does not check that
			// they exist.
			@Alert(category=AlertCategory.application, id="alert.application.register", filterClassName="com.fenlefen.apiportal.config.alerts.ApplicationRegisterAlert"),
			@Alert(category=AlertCategory.application, id="alert.application.approve", filterClassName="com.fenlefen.apiportal.config.alerts.ApplicationApproveAlert")
		}
	)
	@Path("/")
	@Summary("Creates a new application.")
	@Description("Creates a new application.  New applications may need to be approved using [/approve](#APIApplicationsapproveApp).")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ResponseCodes({
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	@Returns(Application.class)
	@HTTPExample(value=Response.Status.CREATED, requestJSON="{\"name\" : \"My iPhone App\",\"description\" : \"Acme Corporation iPhone App\",\"email\" : \"support@appvendor.example\",\"phone\" : \"+1 555-0100\",\"apis\":[\"925129c4-0c4b-4adb-95c4-fdbc741eb333\"],\"organizationId\" : \"f7842fdc-ab83-4bca-82c9-7eac76eeef99\"}")
	public Response createApp(@Context UriInfo uriInfo, @Context HttpHeaders receivedHeaders, ApplicationRequest appReq) {
		// The JSON body is bound as an ApplicationRequest, not an Application, and passed whole to
		// the controller.
		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		BaseApplicationController ac = storeAccess.getApplicationController();		
		// Whatever createApplicationRequest returns becomes the entity with CREATED. The response
		// therefore shows the controller's view of the new application or request, not the posted
		// body.
		return storeAccess.status(Response.Status.CREATED).entity(ac.createApplicationRequest(appReq)).build();
	}

	/**
	 * Delete an application
	 * 
	 */
	@DELETE
	@Alerting(
		@Alert(filterClassName="com.fenlefen.apiportal.config.alerts.ApplicationDeleteAlert", category=AlertCategory.application, id="alert.application.delete")
	)
	@Summary("Delete an application")
	@Description("Only managers of the application, API Manager Administrators, or Organization Administrators with enabled delegated application management privileges, may delete applications.")
	@Path("/{id}")
	@Parameters(
		@Parameter(value="id", description="The ID of application to delete.")
	)
	@ResponseCodes({	
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	public Response deleteApp(@Context HttpHeaders receivedHeaders, @PathParam("id") String applicationId ) {
		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		BaseApplicationController applicationController = storeAccess.getApplicationController();		
		// Deletion is by id alone through deleteApplicationById. No body is read, and success
		// yields an empty NO_CONTENT.
		applicationController.deleteApplicationById(applicationId);
		return storeAccess.status(Response.Status.NO_CONTENT).build();
	}
	
	/**
	 * Get a specific application.
	 * 
	 */
	@GET
	@Path("/{id}")
	@Parameters(
		@Parameter(value="id", description="The ID of the application to be returned.")
	)
	@Produces(MediaType.APPLICATION_JSON)
	@Returns(Application.class)
	@ResponseCodes({
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	@Summary("Get an application")
	@Description("Retrieves the details of an application.")
	public Response getApp(@Context HttpHeaders receivedHeaders, @PathParam("id") String applicationId) {
		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		BaseApplicationController applicationController = storeAccess.getApplicationController();		
		// The single application the controller returns for the path id is sent with OK.
		return storeAccess.status(Response.Status.OK).entity(applicationController.getApplication(applicationId)).build();
	}

	/**
	 * Updates an application.
	 * 
	 */
	@PUT
	@Alerting(
		{
			// Both alert entries name the same filter class and differ only in their ids, so one
			// filter class is attached under both the enable and the disable alert id.
			@Alert(filterClassName="com.fenlefen.apiportal.config.alerts.ApplicationEnableAlert", category=AlertCategory.application, id="alert.application.enable"),
			@Alert(filterClassName="com.fenlefen.apiportal.config.alerts.ApplicationEnableAlert", category=AlertCategory.application, id="alert.application.disable")
		}
	)
	@Path("/{id}")
	@Summary("Update an application")
	@Description("Only managers of the application, API Manager Administrators, or Organization Administrators with enabled delegated application management privileges, may update an application.")
	@Parameters(
		@Parameter(value="id", description="The ID of the application to be updated")
	)
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ResponseCodes({
		// BAD_REQUEST is listed here because the id check below can produce it.
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.BAD_REQUEST),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	@Returns(Application.class)
	@HTTPExample(value=Response.Status.OK, requestJSON="{\"name\" : \"My iPhone App\",\"description\" : \"Acme Corporation iPhone App\"}")
	public Response updateApp(@Context HttpHeaders receivedHeaders, @PathParam("id") String applicationId, Application application)	{
		// The body's id must equal the path id exactly. A PUT to /applications/a1 with body id
		// "a1" proceeds, while body id "A1" or no id is rejected. The check runs before the store
		// access is built.
		if(!applicationId.equals(application.id)) {
			throw webThrowServerError("bad request", Response.Status.BAD_REQUEST);
		}

		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		BaseApplicationController applicationController = storeAccess.getApplicationController();		
		// update receives only the body. The path id reaches the controller through
		// application.id, which the check above has made equal to it.
		return storeAccess.status(Response.Status.OK).entity(applicationController.update(application)).build();
		
	}

	/**
	 * Returns all of the applications for the authenticated user
	 * 
	 */
	@GET
	@Path("/")
	@Summary("Get the list of applications")
	@Description("Get the list of applications that are visible to the authenticated user.")
	@Produces(MediaType.APPLICATION_JSON)
	@ResponseCodes({
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	@Returns(value=Application.class, isArray=true)
	public Response getAllApplications(@Context HttpHeaders receivedHeaders, @Context UriInfo uriInfo) {
		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		BaseApplicationController applicationController = storeAccess.getApplicationController();		
		// getApplications takes no argument, so any narrowing to what the caller may see happens
		// inside the controller obtained from this request's store access.
		return storeAccess.status(Response.Status.OK).entity(applicationController.getApplications()).build();
	}

	/**
	 * Returns the application image for the selected applicationID
	 * 
	 */
	@Path("/{id}/image/")
	@Produces("image/jpeg")
	@CsrfUnprotected
	@GET
	@Summary("Get the image for an application")
	@Description("Get the JPEG image associated with an application.")
	@Parameters({
		@Parameter(value="id", description="The ID of the application whose image is to be return")
	})
	@ResponseCodes({
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	public Response getImage(@Context HttpHeaders receivedHeaders, @PathParam("id") String applicationId){
		// The store access is built outside the try block, so a failure here is not caught or
		// logged by the handler below.
		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		BaseApplicationController applicationController = storeAccess.getApplicationController();		
		try{
			// The controller's stored image for the application is handed to ImageProcessor, and
			// its getImage yields the bytes to send.
			ImageProcessor imgProc = new ImageProcessor(applicationController.getImage(applicationId));
			byte[] decodedImageBytes = imgProc.getImage();
			// A null or zero-length result means there is no image and yields NOT_FOUND. This is
			// an ordinary return, not an exception, so the catch block below does not see it.
			if (decodedImageBytes == null || decodedImageBytes.length == 0){
				return storeAccess.status(Response.Status.NOT_FOUND).build();
			}
			// Success is built with Response.ok directly rather than through storeAccess.status.
			// The bytes go out under the image/jpeg type that @Produces declares.
			return Response.ok(decodedImageBytes).build();
		}catch(Exception e){
			// Any exception from the controller lookup, from ImageProcessor or from building the
			// response is logged together with the application id.
			Trace.error("Problem getting image data application" + applicationId, e);
			// The caught exception is rethrown as whatever StoreAccess.webServerError builds from
			// it with code 404.
			throw StoreAccess.webServerError(null, e, 404);			
		}
	}

	/**
	 * Posts an image for the application.
	 * 
	 */
	@Path("/{id}/image/")
	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Summary("Adds a JPEG image to an application")
	@Description("Adds a JPEG image to an application with a MultiPart POST")
	@Parameters({
		@Parameter(value="id", description="The ID of the application whose image is being added"),
		@Parameter(value="file", description="The file uploaded in the POST body as an element in a multipart post")
	})
	@ResponseCodes({
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.CONFLICT),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	public Response postImage(@PathParam("id") String applicationId, @FormDataParam("file") InputStream uploadedInputStream, @FormDataParam("file") FormDataContentDisposition fileDetail, @FormDataParam("file") FormDataBodyPart body, @QueryParam("type") String type, @Context HttpHeaders receivedHeaders)
	{
		// All three "file" parameters bind the same multipart part, as a stream, as its content
		// disposition and as the body part. The disposition and the body part must both be
		// present. A form with no "file" part leaves them null and falls through to the rejection
		// below.
		if (null != fileDetail && null != body)
		{
			IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
			BaseApplicationController controller = storeAccess.getApplicationController();		
			// saveImage returns the complete Response, so the status for this endpoint is chosen
			// by ImageProcessor, not here. The type query parameter is passed as received and is
			// null when the query has no type.
			return new ImageProcessor(uploadedInputStream, fileDetail, body).saveImage(applicationId, controller, type);
		}
		// Reached only when the disposition or the body part is missing, and rejected with
		// BAD_REQUEST.
		throw webThrowServerError("Invalid request", Response.Status.BAD_REQUEST);
	}


	/**
	 * Returns the scopes for the application.
	 */
	@Path("/{id}/scope")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("read")
	@Parameters(
		@Parameter(value="id",description="The ID of application whose OAuth protected resources (Scopes) are to be returned."))
	@Returns(value=Set.class, isArray=true)
	@Summary("Returns the scopes associated with an application")
	@Description("Returns the OAuth scopes associated with an application.")
	@ResponseCodes({
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})	
	public Response getScopesForAppID(@Context HttpHeaders receivedHeaders, @PathParam("id") String applicationID) {
		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		OAuthResourceController controller = storeAccess.getOAuthResourceController();		
		// Scopes are read from the OAuth resource controller rather than the application
		// controller. The set from getScopes is returned with OK.
		return storeAccess.status(Response.Status.OK).entity(controller.getScopes(applicationID)).build();
	}

	/**
	 * Create a new scope for the application.
	 */
	@POST
	@Path("/{id}/scope")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Parameters(
			{
				@Parameter(value="id", description="The ID of application requiring an OAuth scope."),
				@Parameter(type=Type.body, description="The OAuth Scope to add to the application")
			})
	@HTTPExample(value=Response.Status.CREATED,requestJSON="{\"id\":\"512a4170-5ab5-4b4f-9c5b-e18f78011f46\",\"applicationId\":\"05d2d25e-d037-4742-a1fb-eea5480ec18c\",\"scope\":\"/api/oauth/protected\",\"scopes\":null,\"enabled\":true}")
	@Returns(OAuthAppScope.class)
	@Summary("Adds an OAuth protected resource to an application")
	@Description("An application must define which scopes it wants to access. These define the scope of the application.")
	@ResponseCodes({
		@ResponseCode(Response.Status.CREATED),
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	public Response createScope(@Context HttpHeaders receivedHeaders, @PathParam("id") String appId, OAuthAppScope scope) {
		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		BaseApplicationController applicationController = storeAccess.getApplicationController();		
		// The path application id and the body scope go to addAppScope, and the controller's
		// result is returned with CREATED.
		return storeAccess.status(Response.Status.CREATED).entity(applicationController.addAppScope(appId, scope)).build();
	}
	
	/**
	 * Updates one scope of an application. The path scopeId must match the body id, and the path
	 * application id is written into the body before the update.
	 */
	@PUT
	@Path("/{id}/scope/{scopeId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Parameters(
			{
				@Parameter(value="id", description="The ID of application requiring an updated OAuth protected resource."),
				@Parameter(value="scopeId",description="The ID of the Application Scope to update"),
				@Parameter(type=Type.body, description="The updated OAuth protected resource")
			})
	@HTTPExample(value=Response.Status.CREATED, requestJSON="{\"id\":\"512a4170-5ab5-4b4f-9c5b-e18f78011f46\",\"applicationId\":\"05d2d25e-d037-4742-a1fb-eea5480ec18c\",\"uriprefix\":\"/api/oauth/protected\",\"scopes\":null,\"enabled\":false}")
	@Returns(OAuthAppScope.class)
	@Summary("Updates a scope associated with an application, sets default to true/false")
	@Description("An OAuth Scope associated with an application can be set or unset as a default scope with this method.")
	@ResponseCodes({
		// BAD_REQUEST is listed because a scope id mismatch below returns it.
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.BAD_REQUEST),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	public Response updateAppScope(@Context HttpHeaders receivedHeaders, @PathParam("id") String appId, @PathParam("scopeId") String scopeId, OAuthAppScope oauthScope) {
		// Here the store access is built before the id check, unlike the OAuth client, API key and
		// application updates, which check first.
		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		BaseApplicationController applicationController = storeAccess.getApplicationController();		
		// A mismatch returns a BAD_REQUEST response instead of throwing. For example, a PUT to
		// /a1/scope/s1 with body id "s2" gets a 400 with no entity, and the controller is not
		// called.
		if (!scopeId.equals(oauthScope.getId())) return storeAccess.status(Response.Status.BAD_REQUEST).build();
		// The path application id overwrites whatever applicationId the body carried. A body with
		// applicationId "b9" sent to /a1/scope/s1 reaches the controller with "a1".
		oauthScope.setApplicationId(appId);
		// The controller's updated scope is returned with OK.
		return storeAccess.status(Response.Status.OK).entity(applicationController.updateAppScope(appId, oauthScope)).build();
	}

	/**
	 * Remove a scope from the application.
	 */
	@DELETE
	@Path("/{id}/scope/{scopeId}")
	@Produces(MediaType.APPLICATION_JSON)
	@Parameters(
			{
				@Parameter(value="id", description="The ID of application whose protected resource is to be removed."),
				@Parameter(value="scopeId", description="The id of the Scope to be disassociated from the application.")
			})
	@ResponseCodes({
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})	
	@Summary("Remove an OAuth protected resource from an application")
	@Description("Removes the association between an application and an OAuth protected resource on the API Server. The application will no longer have the scope associated with the resource. Tokens issued prior to the removal will still be scoped for the resource.")
	public Response deleteScope(@Context HttpHeaders receivedHeaders, @PathParam("id") String appId, @PathParam("scopeId") String scopeId) {
		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		BaseApplicationController applicationController = storeAccess.getApplicationController();
		// Removal is by application id and scope id, and an empty NO_CONTENT follows once it
		// returns.
		applicationController.deleteAppScope(appId, scopeId);
		return storeAccess.status(Response.Status.NO_CONTENT).build();
	}	

	/**
	 * Returns the scopes available to the application.
	 */
	@Path("/{id}/availablescopes")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("read")
	@Parameters(
		@Parameter(value="id",description="The ID of application whose OAuth scopes are to be returned."))
	@Returns(value=Set.class, isArray=true)
	@Summary("Returns the scopes available to an application")
	@Description("Returns the OAuth scopes available to  an application.")
	@ResponseCodes({
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})	
	public Response getAvailableScopesForAppID(@Context HttpHeaders receivedHeaders, @PathParam("id") String applicationID) {
		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		BaseDiscoveryController controller = storeAccess.getDiscoveryController();		
		// Available scopes come from the discovery controller's getOAuthScopes rather than from
		// the application or OAuth resource controllers.
		return storeAccess.status(Response.Status.OK).entity(controller.getOAuthScopes()).build();
	}

	
	/**
	 * Returns the OAuth protected resources for the application.
	 */
	@Path("/{id}/oauthresource")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("read")
	@Parameters(
		@Parameter(value="id",description="The ID of application whose OAuth protected resources (Scopes) are to be returned."))
	@Returns(value=OAuthResource.class, isArray=true)
	@Summary("Returns the OAuth protected resources (scopes) associated with an application")
	@Description("Returns the OAuth protected resources (scopes) associated with an application.")
	@ResponseCodes({
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})	
	public Response getResourcesForAppID(@Context HttpHeaders receivedHeaders, @PathParam("id") String applicationID) {
		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		OAuthResourceController controller = storeAccess.getOAuthResourceController();
		// Protected resources are read through the OAuth resource controller's get, keyed by the
		// path application id.
		return storeAccess.status(Response.Status.OK).entity(controller.get(applicationID)).build();
	}

	/**
	 * Create a new protected resource for the application.
	 */
	@POST
	@Path("/{id}/oauthresource")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Parameters(
			{
				@Parameter(value="id", description="The ID of application requiring an OAuth protected resource."),
				@Parameter(type=Type.body, description="The OAuth protected resource to add to the application")
			})
	@HTTPExample(value=Response.Status.CREATED, requestJSON="{\"id\":\"512a4170-5ab5-4b4f-9c5b-e18f78011f46\",\"applicationId\":\"05d2d25e-d037-4742-a1fb-eea5480ec18c\",\"uriprefix\":\"/api/oauth/protected\",\"scopes\":null,\"enabled\":true}")
	@Returns(OAuthResource.class)
	@Summary("Adds an OAuth protected resource to an application")
	@Description("An application must define which OAuth Protected resources it wants to access. These resources will define the scope of the application.")
	@ResponseCodes({
		@ResponseCode(Response.Status.CREATED),
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	public Response createProtectedResource(@Context HttpHeaders receivedHeaders, @PathParam("id") String appId, OAuthResource oauthResource) {
		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		BaseApplicationController applicationController = storeAccess.getApplicationController();		
		// The path application id and the body resource go to createOAuthProtectedResource, and
		// its result is returned with CREATED.
		return storeAccess.status(Response.Status.CREATED).entity(applicationController.createOAuthProtectedResource(appId, oauthResource)).build();
	}
	
	/**
	 * Updates one OAuth protected resource of an application. The path resourceId must match the
	 * body id, and the controller's result is returned with OK.
	 */
	@PUT
	@Path("/{id}/oauthresource/{resourceId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Parameters(
			{
				@Parameter(value="id", description="The ID of application requiring an updated OAuth protected resource."),
				@Parameter(value="resourceId",description="The ID of the OAuth protected resource to update"),
				@Parameter(type=Type.body, description="The updated OAuth protected resource")
			})
	@HTTPExample(value=Response.Status.CREATED, requestJSON="{\"id\":\"512a4170-5ab5-4b4f-9c5b-e18f78011f46\",\"applicationId\":\"05d2d25e-d037-4742-a1fb-eea5480ec18c\",\"uriprefix\":\"/api/oauth/protected\",\"scopes\":null,\"enabled\":false}")
	@Returns(OAuthResource.class)
	@Summary("Updates a protected resource associate with an application, sets enabled to true/false")
	@Description("An OAuth Protected resource associated with an application can be enabled or disabled with this method.")
	@ResponseCodes({
		// BAD_REQUEST is listed because an id mismatch below returns it.
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.BAD_REQUEST),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	public Response updateProtectedResource(@Context HttpHeaders receivedHeaders, @PathParam("id") String appId, @PathParam("resourceId") String resourceId, OAuthResource oauthResource) {
		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		BaseApplicationController applicationController = storeAccess.getApplicationController();		
		// As in updateAppScope, a mismatch returns a BAD_REQUEST response rather than throwing.
		// For example, a PUT to /a1/oauthresource/r1 with body id "r2" gets a 400. Unlike
		// updateAppScope, the body's applicationId is passed to the controller as received.
		if (!resourceId.equals(oauthResource.getId())) return storeAccess.status(Response.Status.BAD_REQUEST).build();
		return storeAccess.status(Response.Status.OK).entity(applicationController.updateOAuthProtectedResource(appId, oauthResource)).build();
	}

	/**
	 * Remove a protected resource from the application.
	 */
	@DELETE
	@Path("/{id}/oauthresource/{resourceId}")
	@Produces(MediaType.APPLICATION_JSON)
	@Parameters(
			{
				@Parameter(value="id", description="The ID of application whose protected resource is to be removed."),
				@Parameter(value="resourceId", description="The uri of the OAuth protected resource to be disassociated from the application.")
			})
	@ResponseCodes({
		@ResponseCode(Response.Status.NO_CONTENT),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})	
	@Summary("Remove an OAuth protected resource from an application")
	@Description("Removes the association between an application and an OAuth protected resource on the API Server. The application will no longer have the scope associated with the resource. Tokens issued prior to the removal will still be scoped for the resource.")
	public Response deleteProtectedResource(@Context HttpHeaders receivedHeaders, @PathParam("id") String appId, @PathParam("resourceId") String uri) {
		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		BaseApplicationController applicationController = storeAccess.getApplicationController();		
		// The path segment bound as resourceId is passed to deleteOAuthProtectedResource as the
		// resource key, and an empty NO_CONTENT follows once it returns.
		applicationController.deleteOAuthProtectedResource(appId, uri);
		return storeAccess.status(Response.Status.NO_CONTENT).build();
	}
	
	/**
	 * Get an application for the specified OAuth client ID
	 * 
	 */
	@GET
	@Path("/oauthclient/{clientId}")
	@Produces(MediaType.APPLICATION_JSON)
	@Parameters(
		@Parameter(value="clientId", description="The OAuth Client ID associated with the Application.")
	)
	@Returns(Application.class)
	@ResponseCodes({
		@ResponseCode(Response.Status.OK),
		@ResponseCode(Response.Status.NOT_FOUND),
		@ResponseCode(Response.Status.INTERNAL_SERVER_ERROR)
	})
	@Summary("Get an application associated with an OAuth Client ID")
	@Description("Retrieves the application associated with an OAuth Client ID")
	public Response appFromOAuthClient(@Context HttpHeaders receivedHeaders, @PathParam("clientId") String clientId) {
		IStoreAccess storeAccess = getStoreAccess(receivedHeaders);
		BaseApplicationController applicationController = storeAccess.getApplicationController();		
		// The application is looked up from the OAuth client id alone, with no application id in
		// the path. JAX-RS prefers templates with more literal characters, so a request such as
		// /oauthclient/apikeys goes to this handler rather than to /{id}/apikeys.
		return storeAccess.status(Response.Status.OK).entity(applicationController.getApplicationFromOauthClient(clientId)).build();
	}
	
	/**
	 * Every handler that needs storage access calls this. Being protected, it lets a subclass
	 * supply a different IStoreAccess built from the same headers.
	 */
	protected IStoreAccess getStoreAccess(HttpHeaders receivedHeaders) {
		// Nothing is cached: each call returns a new StoreAccess wrapping the given headers.
		return new StoreAccess(receivedHeaders);
	}
}
