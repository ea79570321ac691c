package com.fenlefen.api.common;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ServerError;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/** Answers the request with status FORBIDDEN and a JSON error body. */
public class ForbiddenException extends WebApplicationException {
	private static final long serialVersionUID = 1L;

	public ForbiddenException(String message) {
		// Status 403. The message goes to the client verbatim in the errors list.
		super(Response.status(Response.Status.FORBIDDEN).type(MediaType.APPLICATION_JSON)
				.entity(new ApiResponse(new ServerError(message))).build());
	}
}
