package com.fenlefen.api;

import java.util.Collections;
import java.util.List;

/** The JSON body of an error answer of the REST API: <code>{"errors":[{"message":"..."}]}</code>. */
public class ApiResponse {
	public final List<ServerError> errors;

	public ApiResponse(ServerError error) {
		// Always exactly one error, and the list is unmodifiable.
		this.errors = Collections.singletonList(error);
	}
}
