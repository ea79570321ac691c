/**
 * Package-level API metadata for the REST resources here: the documentation root path
 * /api/portal/v1.1, plus a name, summary and description for the client registry interface.
 */
@API(root = "/api/portal/v1.1", value = "Client Registry")
@Summary("The client registry REST interface exposes a number of resources by which you can query or update the OAuth and API Keys of client registry applications.")
@Description("The client registry REST API is available in the API Gateway. It provides the ability to view and update the configured client registry applications.")
package com.fenlefen.common.apiserver.rest;

import com.fenlefen.api.annotations.md.API;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.Summary;
