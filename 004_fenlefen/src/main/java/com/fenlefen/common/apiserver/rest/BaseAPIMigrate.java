/*
 * Imports and exports client-registry applications over REST. Exports can run in one step, with
 * options posted as a form or as JSON, or in two steps. In the two-step flow, exportCreate stores
 * options through StoreAccess and a later GET to the download path reads them back. Every export
 * ends in the application controller's getExportStream and returns a StreamingOutput, as an
 * octet-stream attachment when a filename is given. Import passes the upload to importApps and,
 * for IE8 or iframe clients, wraps the JSON result in an HTML textarea. escapeHtml and
 * safeFilename clean values before they reach the HTML body or the Content-Disposition header.
 */
package com.fenlefen.common.apiserver.rest;

import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataParam;
import com.sun.jersey.spi.resource.Singleton;
import com.fenlefen.api.annotations.md.API;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.Parameter;
import com.fenlefen.api.annotations.md.Parameters;
import com.fenlefen.api.annotations.md.ResponseCode;
import com.fenlefen.api.annotations.md.ResponseCodes;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.common.apiserver.AbstractAPI;
import com.fenlefen.common.apiserver.controller.BaseApplicationController;
import com.fenlefen.common.apiserver.controller.IStoreAccess;
import com.fenlefen.common.apiserver.controller.StoreAccess;
import com.fenlefen.common.apiserver.model.ExportOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.StreamingOutput;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Does not extend AbstractAPI, but calls its static isIE8.
 */
@Singleton
@Path("/migrate")
@API("Migrate")
@Summary("The Migration REST API provides application migration of the client registry")
@Description("With the Migrate API, it is possible to import & export applications to "
    + "and from the Client Registry for onboarding & upgrading")
public class BaseAPIMigrate {

    /**
     * Exports applications from within the CR based on the application id's within "appIds"
     *
     * @param receivedHeaders request headers
     * @param apikeys if present apikeys will be exported
     * @param oauth if present oauth credentials will be exported
     * @param quota if present quota information will be exported
     * @param filename the name of the file to be returned
     * @param password the password to encrypt the export file
     * @param appIdsForm the applications to export
     * @return the exported applications
     */
    @POST
    @Path("/applications/export")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @Parameters(value={
            @Parameter(value="apikeys", description="True/False. Include/Exclude api keys"),
            @Parameter(value="oauth", description="True/False. Include/Exclude oauth credentials"),
            @Parameter(value="quota", description="True/False. Include/Exclude quotas, if available"),
            @Parameter(value="filename", description="The name of the export file"),
            @Parameter(value="password", description="The password used to encrypt the exported file"),
            @Parameter(value="appIds", description="The list of identifiers for the applications to be exported")
    })
    @Summary("Creates an export of applications based on the export " +
    		"options posted in a form data")
    @Description("Creates an export file based on options including the password used " +
    		"to encrypt the resulting export, export elements: apikeys, oauth & quotas, " +
    		"the filename of the export, and the list of application ids for inclusion " +
    		"in the export. The exported data is returned as part of the response body")
    @ResponseCodes({
    	@ResponseCode(Status.OK),
    	@ResponseCode(Status.INTERNAL_SERVER_ERROR)
    })
    public Response exportSelected(@Context HttpHeaders receivedHeaders,
                                   @FormDataParam("apikeys") String apikeys,
                                   @FormDataParam("oauth") String oauth,
                                   @FormDataParam("quota") String quota,
                                   @FormDataParam("filename") String filename,
                                   @FormDataParam("password") String password,
                                   @FormDataParam("appIds") List<FormDataBodyPart> appIdsForm) {
        // If no appIds part is posted, an empty list is passed on.
        List<String> appIds = new ArrayList<>();

        if (appIdsForm != null) {
            for (FormDataBodyPart part : appIdsForm) {
                // Each repeated appIds form part adds one id, read as text.
                appIds.add(part.getValueAs(String.class));
            }
        }

        // Each flag is true when its form field is present at all, whatever its value.
        // apikeys="false" still includes API keys, and only leaving the field out excludes them.
        // The flags are passed in the order quota, oauth, apikeys.
        ExportOptions options = new ExportOptions(filename, password, appIds, quota != null, oauth != null, apikeys != null);
		// Forwards to the JSON endpoint's method, so both export forms share the same response
		// building.
		return exportJson(receivedHeaders, options);
    }

    /**
     * Exports applications from within the client registry based on export options POSTed as a JSON object.
     *
     * @param receivedHeaders request headers
     * @param options the export options
     * @return the exported applications as a stream, as an attachment if a filename is given
     */
    @POST
    @Path("/applications/export/json")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Parameters(@Parameter(type=Parameter.Type.body, description="Export options"))
    @Summary("Creates an export of applications based on the export" +
    		" options posted as a JSON object")
    @Description("Creates an export file based on options including the password used " +
    		"to encrypt the resulting export, export elements: apikeys, oauth & quotas, " +
    		"the filename of the export, and the list of application ids for inclusion " +
    		"in the export. The exported data is returned as part of the response body")
    @ResponseCodes({
    	@ResponseCode(Status.NO_CONTENT),
    	@ResponseCode(Status.INTERNAL_SERVER_ERROR)
    })
    public Response exportJson(@Context HttpHeaders receivedHeaders, ExportOptions options) {
    	IStoreAccess storeAccess = new StoreAccess(receivedHeaders);
    	BaseApplicationController applicationController = storeAccess.getApplicationController();
    	// The StreamingOutput is written to the client by the container after this method returns.
    	StreamingOutput stream = applicationController.getExportStream(options);
        Response.ResponseBuilder rb = Response.ok(stream);        
        // A null or empty filename leaves the response as the JSON declared in @Produces. Any
        // other name turns it into a download.
        if (options.filename != null && options.filename.length() > 0) {
        	// The name is cleaned before it goes into the header, so my;file".json becomes
        	// myfile.json.
        	rb = rb.header("Content-Disposition", "attachment; filename=" + safeFilename(options.filename)).type(MediaType.APPLICATION_OCTET_STREAM);
        }
        return rb.build();
    }

    @POST
    @Path("/applications/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @Parameters(value={
            @Parameter(value="file", description="The file containing application data to be imported"),
            @Parameter(value="password", description="Password to be used for decryption"),
            @Parameter(value="organizationId", description="The Organization to associate the imported applications with. If applicable, for Core OAuth this parameter will be ignored"),
            @Parameter(value="userId", description="The user to associate the applications with. Default is the API Admin"),
            @Parameter(value="type", description="The type of application response required. THe only valid option is iframe - this is for ajax based calls that require an iFrame, i.e. Internet Explorer version prior to version 9.")
    })
    @Summary("Imports applications to the API Gateway")
    @Description("Imports a set of applications and assocated API Keys and OAuth credentials, encrypted files require a decryption password")
    @ResponseCodes(@ResponseCode(Status.INTERNAL_SERVER_ERROR))
    public Response importApplications(@FormDataParam("file") InputStream uploadedInputStream, @FormDataParam("file") FormDataContentDisposition fileDetail,
            @FormDataParam("file") FormDataBodyPart body, @FormDataParam("password") String password,
            @FormDataParam("organizationId") String organizationId, @FormDataParam("userId") String userId, @QueryParam("type") String type,
            @Context HttpHeaders receivedHeaders
            ) {
        Map<String, Object> outMap = null;
        IStoreAccess storeAccess = new StoreAccess(receivedHeaders);
        BaseApplicationController applicationController = storeAccess.getApplicationController();
        // Returns the result map that becomes the response body. The password is passed as
        // received and may be null.
        outMap = applicationController.importApps(uploadedInputStream, password, organizationId, userId);

        // Default response is 200 with the map serialized as JSON.
        Response.ResponseBuilder rb = storeAccess.ok().entity(outMap);

        // Only the exact value "iframe" for type triggers the HTML form; any other value keeps
        // JSON unless the request comes from IE8.
        if(AbstractAPI.isIE8(receivedHeaders) || (type != null && type.equals("iframe")))
        {
            ObjectMapper mapper = new ObjectMapper();
            StringWriter sw = new StringWriter();
            try {
                mapper.writeValue(sw, outMap);
                // The JSON is escaped so it cannot close the textarea early. For example,
                // {"a":"<b>"} becomes {&quot;a&quot;:&quot;&lt;b&gt;&quot;} inside the tags.
                String responseString = "<textarea>"+escapeHtml(sw.toString())+"</textarea>";
                rb = rb.type(MediaType.TEXT_HTML).entity(responseString);
            } catch (IOException e) {
                // If serialization fails, rb still holds the JSON response built above, so the
                // client gets that instead.
                e.printStackTrace();
            }
        }

        return rb.build();
    }

    /**
     * Replaces the five characters &, <, >, double quote and single quote with entities; every
     * other character is copied as is.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String safeFilename(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Keeps only characters from space upward, except DEL, double quote, semicolon and
            // backslash. Control characters such as CR and LF are dropped, so "a\r\nb;c" becomes
            // "abc". A name made only of removed characters yields an empty filename.
            if (c >= 0x20 && c != 0x7f && c != '"' && c != ';' && c != '\\') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @POST
    @Path("/applications/export/create")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Parameters(
    		@Parameter(type=Parameter.Type.body, description="The options for creating an application export file"))
    @Summary("Creates a set of export options associated with the " +
    		"current http session")
    @Description("Creates a set of export options associated with the " +
    		"current http session. Options include the password used to encrypt " +
    		"the resulting export, export elements: apikeys, oauth & quotas, " +
    		"the filename of the export, and the list of application ids for inclusion" +
    		" in the export. The exported data can be retrieved subsequently with a GET request")
    @ResponseCodes({
    	@ResponseCode(Status.NO_CONTENT),
    	@ResponseCode(Status.INTERNAL_SERVER_ERROR)
    })
    public Response exportCreate(@Context HttpHeaders receivedHeaders, ExportOptions options) {
    	IStoreAccess storeAccess = new StoreAccess(receivedHeaders);
    	// The options are stored for a later GET to the download path, which reads them back with
    	// getExportOptions.
    	storeAccess.setExportOptions(options);
    	// Replies 200 with no body; the export itself happens only on download.
    	return storeAccess.ok().build();
    }

    @GET
    @Path("/applications/export/download")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Parameters(
    		@Parameter(value="filename", description="Optional. If present this method will return an octet stream with an file attachment of the same name"))
    @ResponseCodes({
    	@ResponseCode(Status.OK),
    	@ResponseCode(Status.BAD_REQUEST),
    	@ResponseCode(Status.INTERNAL_SERVER_ERROR)
    })
    @Summary("Exports Application data for migration to other API Gateways")
    @Description("Retrieves the export options associated with the current user HTTP session and creates a stream " +
    		"or returns the exported data in response body.")
    public Response exportSelected(@Context HttpHeaders receivedHeaders, @QueryParam("filename") String filename) {
    	IStoreAccess storeAccess = new StoreAccess(receivedHeaders);
    	// Null when exportCreate was not called first in this context, which leads to the 400
    	// below.
    	ExportOptions options = storeAccess.getExportOptions();
    	if (options != null) {
        	BaseApplicationController applicationController = storeAccess.getApplicationController();
        	StreamingOutput stream = applicationController.getExportStream(options);
            Response.ResponseBuilder rb = Response.ok(stream);        
            // The attachment name comes from the filename query parameter, not from the filename
            // stored in the options.
            if (filename != null && filename.length() > 0) {
            	rb = rb.header("Content-Disposition", "attachment; filename=" + safeFilename(filename)).type(MediaType.APPLICATION_OCTET_STREAM);
            }
            return rb.build();
    	}
    	return storeAccess.status(Status.BAD_REQUEST).build();
    }

}
