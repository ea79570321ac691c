package com.fenlefen.common.apiserver;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ServerError;
import com.fenlefen.common.apiserver.controller.IStoreAccess;
import com.fenlefen.common.apiserver.controller.StoreAccess;

import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Base of the REST resources of the client registry: the store access of the
 * caller (authenticated by session cookie or HTTP basic credentials) and error answers.
 */
public abstract class AbstractAPI {

	/** @return the store access of the authenticated caller; fails with 401 when there is none */
	protected IStoreAccess getStoreAccess(HttpHeaders headers) {
		return new StoreAccess(headers);
	}

	/** @return an exception that answers with the status and a JSON error body */
	protected WebApplicationException webThrowServerError(String description, Response.Status status) {
		return new WebApplicationException(Response.status(status).type(MediaType.APPLICATION_JSON)
				.entity(new ApiResponse(new ServerError(description))).build());
	}

	/** @return true when the caller is Internet Explorer 8 or older (it cannot take JSON from an upload) */
	public static boolean isIE8(HttpHeaders headers) {
		List<String> agents = headers.getRequestHeader(HttpHeaders.USER_AGENT);
		if (agents != null) {
			for (String agent : agents) {
				int i = agent.indexOf("MSIE ");
				if (i >= 0) {
					int end = agent.indexOf('.', i + 5);
					try {
						return Integer.parseInt(agent.substring(i + 5, end < 0 ? agent.length() : end).trim()) <= 8;
					} catch (NumberFormatException e) {
						return false;
					}
				}
			}
		}
		return false;
	}
}
