/*
 * Throwing this from a JAX-RS resource answers 500 with an ApiResponse JSON body.
 */
package com.fenlefen.api.common;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ServerError;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/** Answers the request with status INTERNAL_SERVER_ERROR and a JSON error body. */
public class InternalServerException extends WebApplicationException {
	private static final long serialVersionUID = 1L;

	public InternalServerException() {
		// The message is always the status's standard reason phrase, so no caller detail reaches
		// the client.
		super(Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON)
				.entity(new ApiResponse(new ServerError(Response.Status.INTERNAL_SERVER_ERROR.getReasonPhrase()))).build());
	}
}
