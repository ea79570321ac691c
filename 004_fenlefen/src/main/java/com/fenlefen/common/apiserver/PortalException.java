package com.fenlefen.common.apiserver;

import javax.ws.rs.core.Response;

/** A failure of the portal with the HTTP status and description to answer with. */
public class PortalException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String description;
	private final Response.Status status;

	public PortalException(String description, Response.Status status) {
		super(description);
		this.description = description;
		this.status = status;
	}

	public String getDescription() {
		return description;
	}

	public Response.Status getStatus() {
		return status;
	}
}
