/*
 * Gives controllers a shared base that holds the IStoreAccess they delegate to, plus static
 * helpers for three jobs: turning objects into Base64-wrapped JSON and back, building JAX-RS
 * WebApplicationExceptions whose JSON body is an ApiResponse carrying a ServerError, and rejecting
 * missing parameters. Subclasses reach storage and the signed-in user only through
 * getStoreAccess(), so the store access passed to the constructor sets the context of every call
 * they make.
 */
package com.fenlefen.common.apiserver.controller;

import com.sun.jersey.core.util.Base64;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ServerError;
import com.fenlefen.api.common.BadRequestException;
import com.fenlefen.api.common.ForbiddenException;
import com.fenlefen.api.common.InternalServerException;
import com.fenlefen.common.apiserver.PortalException;
import com.fenlefen.common.apiserver.model.User;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.codehaus.jackson.map.ObjectMapper;

public abstract class AbstractController {

	public final static String PORTAL_V1_1 = "v1.1";
	
	public final static String PORTAL_V1_2 = "v1.2";
	
	/**
	 * Set once by the constructor; getAuthenticatedUser and all store work in subclasses go
	 * through it.
	 */
	private final IStoreAccess storeAccess;
	
	protected AbstractController(IStoreAccess storeAccess) {
		this.storeAccess = storeAccess;
	}
	
	public IStoreAccess getStoreAccess() {
		return storeAccess;
	}
	

	/**
	 * Serializes the object to JSON with Jackson into an in-memory buffer, then Base64-encodes
	 * those bytes, so the result is a single ASCII string; a Jackson IOException is logged and
	 * reported as InternalServerException without exposing the cause.
	 */
	public static String toBase64EncodedJson(Object object) throws InternalServerException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();		
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.writeValue(os, object);
		} catch (IOException ex) {
			Trace.debug("error encoding JSON", ex);
			throw new InternalServerException();
		} finally {
			try {
				// Closing a ByteArrayOutputStream does not discard its contents, so toByteArray
				// below still returns the full JSON.
				os.close();
			} catch (IOException e) {
				// do nothing
			}
		}
		return new String(Base64.encode(os.toByteArray()));
	}

	/**
	 * Inverse of toBase64EncodedJson: the blob is Base64-decoded first and the bytes are bound to
	 * the requested type, so a value encoded by that method and read back with its own class gives
	 * an equal-valued object; JSON that does not fit the type becomes InternalServerException.
	 */
	public static <T> T fromBase64EncodedJson(String blob, Class<T> type) throws InternalServerException {
		ObjectMapper mapper = new ObjectMapper();
		byte[] bytes = Base64.decode(blob);
		try {
			return mapper.readValue(bytes, type);
		} catch (IOException ex) {
			Trace.debug("error decoding JSON", ex);
			throw new InternalServerException();
		}
	}
	
	/**
	 * Logs the description with the cause and then throws instead of returning; the return type
	 * only lets callers write throw webInternalServerError(...) so the compiler sees the branch
	 * end.
	 */
	protected static WebApplicationException webInternalServerError(String description, Exception ex) throws WebApplicationException {
		Trace.error(description, ex);
		throw webThrowServerError(description, ex, Status.INTERNAL_SERVER_ERROR);
	}

	/**
	 * Only the log gets the description; the response body holds the reason phrase of 500 from
	 * webThrowServerError(Status).
	 */
	protected static WebApplicationException webInternalServerError(String description) throws WebApplicationException {
		Trace.error(description);
		throw webThrowServerError(Status.INTERNAL_SERVER_ERROR);
	}

	/**
	 * Logs the exception and throws a response whose message is the status reason phrase, for
	 * example "Not Found" for Status.NOT_FOUND.
	 */
	protected static WebApplicationException webThrowServerError(Exception ex, Status status) throws WebApplicationException {
		Trace.error(ex);
		throw webThrowServerError(status);
	}

	/**
	 * Unlike the webInternalServerError variants, this and the following builders only return the
	 * exception; the caller must throw it.
	 */
	protected static WebApplicationException webThrowErrorMessage(String description, Status status) throws WebApplicationException {
		return new WebApplicationException(Response.status(status).type(MediaType.APPLICATION_JSON).entity(new ApiResponse(new ServerError(description))).build());
	}

	protected static WebApplicationException webThrowServerError(String description, Exception ex, Status status) throws WebApplicationException {
		return new WebApplicationException(ex, Response.status(status).type(MediaType.APPLICATION_JSON).entity(new ApiResponse(new ServerError(description))).build());
	}

	protected static WebApplicationException webThrowServerError(Status status) throws WebApplicationException {
		return new WebApplicationException(Response.status(status).type(MediaType.APPLICATION_JSON).entity(new ApiResponse(new ServerError(status.getReasonPhrase()))).build());
	}

	/**
	 * Copies description and status from the PortalException and keeps it as the cause.
	 */
	protected static WebApplicationException webThrowServerError(PortalException ex) throws WebApplicationException {
		return webThrowServerError(ex.getDescription(), ex, ex.getStatus());
	}
	
	public User getAuthenticatedUser() {
		return getStoreAccess().getAuthenticatedUser();
	}

	/**
	 * The check methods reject a missing value with BadRequestException, the verify methods below
	 * with ForbiddenException; both use the text "Invalid 'name'", e.g. parameterName "appId"
	 * gives "Invalid 'appId'".
	 */
	protected static void checkIsNotNull(String parameterName, Object item) {
		if (item == null) {
			throw new BadRequestException("Invalid '" + parameterName + "'");
		}
	}

	/**
	 * An empty string fails like null; a string of only spaces passes.
	 */
	protected static void checkIsNotNullOrEmpty(String parameterName, String item) {
		if (item == null || item.length() == 0) {
			throw new BadRequestException("Invalid '" + parameterName + "'");
		}
	}

	/**
	 * Fails for a null or empty list; a list holding only null or empty entries passes.
	 */
	protected static void checkIsNotNullOrEmpty(String parameterName, List<String> items) {
		if (items == null || items.size() == 0) {
			throw new BadRequestException("Invalid '" + parameterName + "'");
		}
	}

	/**
	 * Same tests as the check methods above, but a missing value is treated as a lack of access,
	 * so ForbiddenException is raised.
	 */
	protected static void verifyIsNotNull(String parameterName, Object item) {
		if (item == null) {
			throw new ForbiddenException("Invalid '" + parameterName + "'");
		}
	}

	protected static void verifyIsNotNullOrEmpty(String parameterName, String item) {
		if (item == null || item.length() == 0) {
			throw new ForbiddenException("Invalid '" + parameterName + "'");
		}
	}

	protected static void verifyIsNotNullOrEmpty(String parameterName, List<String> items) {
		if (items == null || items.size() == 0) {
			throw new ForbiddenException("Invalid '" + parameterName + "'");
		}
	}

}
