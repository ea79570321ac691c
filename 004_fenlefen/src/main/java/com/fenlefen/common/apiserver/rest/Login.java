/*
 * Handles form login and logout for browser sessions. A POST with username and password builds a
 * StoreAccess with the "resourceowner" role and those credentials, writes an audit entry, and
 * redirects to a success path on the server's base URI. A WebApplicationException in that flow
 * becomes a redirect to the failure path if one was given, and is rethrown otherwise. A DELETE
 * logs out the session tied to the request headers and treats an unauthorized caller as already
 * logged out.
 */
package com.fenlefen.common.apiserver.rest;

import com.fenlefen.api.annotations.md.API;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.Parameter;
import com.fenlefen.api.annotations.md.Parameters;
import com.fenlefen.api.annotations.md.ResponseCode;
import com.fenlefen.api.annotations.md.ResponseCodes;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.audit.Audit;
import com.fenlefen.common.apiserver.AbstractAPI;
import com.fenlefen.common.apiserver.controller.IStoreAccess;
import com.fenlefen.common.apiserver.controller.StoreAccess;
import com.fenlefen.trace.Trace;

import java.net.URI;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * The login api allows for the user to log in or out.
 */
@Path("/login")
@API("Login")
@Summary("The Login API is used to create or destroy Client Application Registry HTTP sessions.")
@Description("With the Login API, web applications can login to and logout from the Client Application Registry.")
public class Login extends AbstractAPI {

    // By default, this is the named URL to which the caller will be redirected
    private final String DEFAULT_SUCCESS_LOCATION = "/home";

    /**
     * Logs in via a form post using the Resource Owner password grant flow.
     *
     * @param receivedHeaders the HTTP headers
     * @param uriInfo the URI information
     * @param successLocation the optional success location to redirect the caller the URL pointed by this name
     * @param failureLocation the optional failure location to redirect the caller the URL pointed by this name
     * @return a 303 reponse with no content
     */
    @POST
    @Path("/")
    @Consumes("application/x-www-form-urlencoded")
    @Summary("Login to the Client Application Registry")
    @Parameters({
            @Parameter(value = "username", description = "The email of the authenticating user"),
            @Parameter(value = "password", description = "The password of the authenticating user"),
            @Parameter(value = "success", required = false,
                    description = "The redirect success location (defaults to: " + "/home" + ")"),
            @Parameter(value = "failure", required = false, description = "Optional redirect failure location (e.g. "
                    + "/login-failed") })
    @Description("Logs a user, identified by _username_ and _password_, into the Client Application Registry " +
            "by creating unique a session cookie.  The _success_ parameter defaults to a named URL identified by " +
            "\"/home\" and will return a redirect to the portal after login.  The _failure_ parameter is " +
            "optional.  If _failure_ is not specified, and the login attempt fails, this method returns a JSON " +
            "error response.  If _failure_ is specified, and the login attempt fails, then this method will " +
            "redirect to a named URL, identified by \"/login-failed\".")
    @ResponseCodes({
            @ResponseCode(value = Response.Status.SEE_OTHER, description = "Login successful. Redirects to home page"),
            @ResponseCode(value = Response.Status.UNAUTHORIZED, description = "The caller cannot be authenticated"),
            @ResponseCode(value = Response.Status.FORBIDDEN, description = "The caller is not allowed to access this " + "resource"),
            @ResponseCode(Response.Status.INTERNAL_SERVER_ERROR) })
    public Response login(
            @Context HttpHeaders receivedHeaders,
            @Context UriInfo uriInfo,
            @FormParam("username") String username,
            @FormParam("password") String password,
            @FormParam("success") String successLocation,
            @FormParam("failure") String failureLocation) {
        try {
            // A missing username or password skips authentication entirely and falls through to
            // the 403 at the end of the method.
            if (null != username && null != password) {
                // The submitted credentials go into the access object. A WebApplicationException
                // from this or any later step in the block lands in the catch below, so the audit
                // line runs only if this construction succeeded.
                IStoreAccess storeAccess = new StoreAccess(receivedHeaders, "resourceowner", username, password);
                // The audited name is the login name of the authenticated user returned by the
                // access object, not the raw submitted username string.
                Audit.write("User '" + storeAccess.getAuthenticatedUser().getLoginName() +
                        "' logged in to the system", 107);
                if (successLocation == null || successLocation.length() == 0) {
                    // Both null and an empty string fall back to the default, so an omitted
                    // success field redirects to "/home".
                    successLocation = DEFAULT_SUCCESS_LOCATION;
                }
                URI home = uriInfo.getBaseUriBuilder().replacePath(successLocation).build();
                return storeAccess.redirect(home).build();
            }
        } catch (WebApplicationException ex) {
            // The failure is written only to debug trace. If the exception is rethrown, its own
            // response is what the caller sees.
            Trace.debug("Failed to authenticate user " + username, ex);
            // Only a non-empty failure path turns the error into a redirect. A null or empty one
            // rethrows, so the exception's response reaches the caller unchanged.
            if (failureLocation != null && failureLocation.length() > 0) {
                // No authenticated user exists after a failure, so the redirect is built from an
                // internal access object with the resourceowner role.
                IStoreAccess storeAccess = StoreAccess.internalWithRole("resourceowner");
                URI fail = uriInfo.getBaseUriBuilder().replacePath(failureLocation).build();
                return storeAccess.redirect(fail).build();
            } else {
                throw ex;
            }
        }

        // Reached only when the username or the password is absent.
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    /**
     * Logout the currently logged in user.
     *
     * @param receivedHeaders the HTTP headers
     * @return an HTTP response with 204 status
     */
    @DELETE
    @Path("/")
    @Summary("Logout from Client Application Registry")
    @Description("Destroys the caller session with the Client Application Registry.")
    @ResponseCodes({
            @ResponseCode(Response.Status.NO_CONTENT) })
    public Response logout(@Context HttpHeaders receivedHeaders) {

        try {
            // The session to end is identified from the request headers. This constructor, the
            // logout call or the status call may each throw.
            IStoreAccess storeAccess = new StoreAccess(receivedHeaders);
            storeAccess.logout();
            return storeAccess.status(Response.Status.NO_CONTENT).build();
        } catch (WebApplicationException ex) {
            // Only a 401 is absorbed: a caller without a valid session still gets 204, so repeated
            // logouts succeed. Any other status is rethrown.
            if (ex.getResponse().getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
                // assume the caller has no session
                return Response.status(Response.Status.NO_CONTENT).build();
            } else {
                throw ex;
            }
        }
    }
}
