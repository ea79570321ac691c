/*
 * Implements the store-side services the controllers use: it opens transactions on key property
 * stores found by alias through KPS, turns store failures into WebApplicationExceptions with JSON
 * ApiResponse bodies, builds responses that carry a configured cookie, keeps export options in the
 * session, and lazily creates one instance each of the OAuth, API key, discovery and authorization
 * controllers, passing itself to each. Subclasses supply authentication, logout, the user DN and
 * role checks, and set up the cookie through initializeCookie, after which responses built by ok,
 * redirect or status include the Set-Cookie header.
 */
package com.fenlefen.common.apiserver.controller;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ServerError;
import com.fenlefen.circuit.session.Session;
import com.fenlefen.common.apiserver.model.ExportOptions;
import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.impl.KPS;
import com.fenlefen.trace.Trace;

import java.net.URI;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractStoreAccess implements IStoreAccess {
	
	protected BaseApplicationController applicationController;
	
	/**
	 * Null until initializeCookie runs; while null, status(ResponseBuilder) adds no header.
	 */
	protected NewCookie newCookie;
	
	protected boolean httpOnly;
	
	/**
	 * Backs the export options; when null, setExportOptions does nothing and getExportOptions
	 * returns null.
	 */
	protected Session session;

	protected String userDn;
	
	protected OAuthController oAuthController;
	
	protected OAuthResourceController oAuthResourceController;
	
	protected BaseAPIKeyController apiKeyController;
	
	protected BaseDiscoveryController discoveryController;
	
	protected OAuthAuthorizationController oauthAuthzContoller;
	
	protected HttpHeaders headers;
	
	@Override
	public BaseDiscoveryController getDiscoveryController() {
		// Created on first request and then reused, so all callers of this object share one
		// discovery controller bound to it; the other controller getters below follow the same
		// pattern.
		if (discoveryController == null) {
			discoveryController = new BaseDiscoveryController(this);
		}
		return discoveryController;
	}

	@Override
	public ResponseBuilder ok() {
		return status(Response.Status.OK);
	}

	@Override
	public ResponseBuilder redirect(URI target) {
		// Wraps a 303 See Other response so the cookie is added as for any other status.
		return status(Response.seeOther(target));
	}

	@Override
	public ResponseBuilder status(Status rc) {
		return status(Response.status(rc));
	}

	/**
	 * Blank path or domain are passed as null rather than as empty or whitespace strings; the
	 * HttpOnly choice is kept apart because it is appended by hand in status(ResponseBuilder).
	 */
	protected void initializeCookie(String cookieName, String cookieValue, String cookiePath, String cookieDomain, String cookieDescription, int cookieMaxAge, boolean cookieSecure, boolean cookieHttpOnly) {
		Cookie cookie = new Cookie(cookieName, cookieValue, StringUtils.isBlank(cookiePath) ? null : cookiePath, StringUtils.isBlank(cookieDomain) ? null : cookieDomain); 
		newCookie = new NewCookie(cookie, cookieDescription, cookieMaxAge, cookieSecure);
		httpOnly = cookieHttpOnly;
	}
	
	/**
	 * The ok, redirect and status helpers funnel through here. Example: a cookie with httpOnly
	 * true yields a header value of the serialized cookie followed by ";HttpOnly".
	 */
	protected ResponseBuilder status( ResponseBuilder builder) {
		if( newCookie != null) {
			String cookieString = newCookie.toString();
			if( httpOnly ) {
				cookieString += ";HttpOnly";
			}
			builder = builder.header( "Set-Cookie", cookieString);
		}
		return builder;
	}
	
	@Override
	public Map<String,Object> getObjectFromStore(String objectId, String storeAlias) {
		if(Trace.isDebugEnabled()) {
			Trace.debug("Trying to get object with id '"+objectId+"' from store with alias '"+storeAlias+"'");
		}
				
		Store store;
		Map<String,Object> obj = null;
		

		try {
			store = getStore(storeAlias);
			// Uses the store's cached read rather than opening a transaction, so nothing has to be
			// closed here.
			obj = store.getCached(objectId);
		} 
		catch (ObjectNotFound e) {
			
			// This overload throws a 404 whose body names the object and the store, so the return
			// below is reached only after a successful read.
			webThrowServerError("Object "+objectId+" not found in store "+storeAlias, 404);
		} 
		
		return obj;
		
	}

	@Override
	public Map<String,Object> createObjectInStore(Map<String,Object> obj, String storeAlias, String oeErrorMessage) {
		// The transaction is opened before the try so the finally block closes it on every path.
		Transaction transaction = getTransaction(storeAlias);
		
		try {
			return transaction.create(obj);
		} 
		catch (ObjectExists oeE){
			// An existing object is reported as 500 with the caller-supplied message; any other
			// failure goes through webServerError, which passes a WebApplicationException on
			// unchanged and otherwise yields a bare 500.
			throw webServerError(oeErrorMessage, null, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
		}
		catch(Exception e){
			throw webServerError(null, e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
		}
		finally {
			transaction.close();
		}
	}
	
	@Override
	public Map<String,Object> updateObjectInStore(Map<String,Object> obj, String storeAlias, String oeErrorMessage) {
		Transaction transaction = getTransaction(storeAlias);
		Map<String,Object> storeObj = null;
		
		try {
			transaction.update(obj);
		} catch (ObjectNotFound oeE) {
			// A missing object becomes 500 with the caller's message, thrown through the
			// cookie-adding overload.
			webThrowServerError(oeErrorMessage, 500);
		} 
		catch (Exception e) {
			webThrowInternalServerError(e);
		} 
		finally {
			transaction.close();
		}
		
		return storeObj;
	}
	
	@Override
	abstract public void logout();
	
	protected abstract String authenticate(String userName, String password);
	
	@Override
	abstract public String getAuthenticatedUserDn();
	
	@Override
	abstract public boolean hasMinRole(String roleName) ;

	@Override
	public Transaction getTransaction(String alias) {
		Store store = getStore(alias);
		
		Transaction result = null;
		try {
			// When getStore gives null, no transaction is begun and null is returned; a failure in
			// beginTransaction is rethrown as 500.
			if (null != store) {
				result = store.beginTransaction();
			}
		} catch (Exception e) {
			webThrowInternalServerError(e);
		}
		return result;
	}

	/**
	 * Picks among three outcomes: an existing WebApplicationException is returned as is so its
	 * status survives; with a reason, a JSON ApiResponse body with the given code is built;
	 * without one, only the status code and cause are used. Example: reason null, an
	 * IllegalStateException and 500 give a 500 with no entity wrapping that exception.
	 */
	public static WebApplicationException webServerError(String reason, Exception e, int code) {
		WebApplicationException result;
		if (e instanceof WebApplicationException) {
			result = (WebApplicationException) e;
		} else if (null != reason) {
			result = new WebApplicationException(e, Response.status(code).entity(new ApiResponse(new ServerError(reason))).type(MediaType.APPLICATION_JSON).build());
		} else {
			result = new WebApplicationException(e, code);
		}
		return result;
	}

	protected static void webThrowInternalServerError( Exception e) {
		throw webServerError(null, e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
	}

	@Override
	public void setExportOptions(ExportOptions options) {
		if (session != null) {
			// Stored under the session key "exportoptions", which getExportOptions reads back with
			// a cast.
			session.putValue("exportoptions", options);
		}
	}

	@Override
	public ExportOptions getExportOptions() {
		if (session != null) {
			return (ExportOptions) session.getValue("exportoptions");
		}
		return null;
	}
	@Override
	public Store getStore(String alias) {
		return KPS.getInstance().getStore(alias);
	}
	
	@Override
	public OAuthResourceController getOAuthResourceController() {
		if (oAuthResourceController == null) {
			oAuthResourceController = new OAuthResourceController(this);
		}
		return oAuthResourceController;
	}
	
	@Override
	public OAuthController getOAuthController() {
		if (oAuthController == null) {
			oAuthController = new OAuthController(this);
		}
		return oAuthController;
	}
	
	@Override
	public BaseAPIKeyController getApiKeyController() {
		if (apiKeyController == null) {
			apiKeyController = new BaseAPIKeyController(this);
		}
		return apiKeyController;
	}
	
	@Override
	public OAuthAuthorizationController getOAuthAuthzController() {
		if (oauthAuthzContoller == null) {
			oauthAuthzContoller = new OAuthAuthorizationController(this);
		}
		return oauthAuthzContoller;
	}
	
	@Override
	public Response generateResponse(int status, String storeAlias, String objectId){
		Transaction transaction = getTransaction(storeAlias);
		Response result = null;
		try {
			// The object is wrapped in a one-element array, so the response entity is a list
			// holding the stored record, sent with the status the caller chose.
			Object[] o = {transaction.get(objectId)};
			result= Response.status(status).entity(o).build();
		} 
		catch (ObjectNotFound e1) {
			// A missing id becomes 404 through the throwing overload, so result is only returned
			// after a successful read.
			webThrowServerError("Could not find object in store: "+storeAlias+", with id: "+objectId, 404);
		} 
		catch (Exception e) {
			webThrowInternalServerError(e);
		} finally {
			transaction.close();
		}
		return result;
	}
	
	/**
	 * Constructs and returns a WebApplicationException with the given description and status.
	 * @param description, a human -readable description of the exception
	 * @param status, the http status code
	 * @return the constructed exception
	 */
	protected WebApplicationException webThrowServerError(String description, Response.Status status) throws WebApplicationException {
		// Returns the exception instead of throwing it and builds the response without
		// status(ResponseBuilder), so no Set-Cookie header is added.
		return new WebApplicationException(Response.status(status).type(MediaType.APPLICATION_JSON).entity(new ApiResponse(new ServerError(description))).build());
	}
	
	/**
	 * Always throws; the String return type only lets it stand where an expression is expected.
	 * The response goes through status(ResponseBuilder), so the configured cookie is attached even
	 * to errors.
	 */
	protected String webThrowServerError(String description, int status) throws WebApplicationException {
		throw new WebApplicationException(status(  Response.status(status) ).type( MediaType.APPLICATION_JSON).entity( new ApiResponse( new ServerError(description))).build());
	}
}
