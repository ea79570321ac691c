/*
 * Defines what controllers need from their host: KPS transactions and stores by name, the
 * authenticated user and role checks, the other controllers, map-based store reads and writes, and
 * JAX-RS response builders. The controllers here reach each other through it, as the scope
 * controller does to fetch the discovery controller.
 */
package com.fenlefen.common.apiserver.controller;

import com.fenlefen.common.apiserver.model.ExportOptions;
import com.fenlefen.common.apiserver.model.User;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;

import java.net.URI;
import java.util.Map;

import javax.ws.rs.core.Response;

public interface IStoreAccess {
	
	/**
	 * Callers close the returned transaction in a finally block, as every use in these controllers
	 * does.
	 */
	Transaction getTransaction(String store);

	Store getStore(String store);

	Response generateResponse(int status, String message, String obj);

	boolean hasMinRole(String minRole);

	String getAuthenticatedUserDn();

	OAuthController getOAuthController();
	OAuthResourceController getOAuthResourceController();
	BaseAPIKeyController getApiKeyController();
	User getAuthenticatedUser();

	BaseDiscoveryController getDiscoveryController();

	OAuthAuthorizationController getOAuthAuthzController();

	void logout();

	Map<String, Object> getObjectFromStore(String store, String id);
	Map<String, Object> createObjectInStore(Map<String, Object> value, String store, String key);
	Map<String, Object> updateObjectInStore(Map<String, Object> value, String store, String key);

	Response.ResponseBuilder ok();
	Response.ResponseBuilder redirect(URI uri);
	Response.ResponseBuilder status(Response.Status status);

	void setExportOptions(ExportOptions exportOptions);

	ExportOptions getExportOptions();

	BaseApplicationController getApplicationController();
}
