/*
 * Issues administrative REST calls through the base target inherited from NodeManagerClient. It
 * covers node configuration, addressed by group and instance id, and per-store backup, restore,
 * clear, create, drop and passphrase operations. Each method builds a path from a fixed first
 * segment plus its arguments and sends a single request. Calls that read a typed body with
 * get(Class) throw a WebApplicationException on a non-success status. Calls that take a raw
 * Response only close it, without checking the status.
 */
package com.fenlefen.kps.client;

import com.fenlefen.api.nm.ConnectionContext;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;
import com.fenlefen.kps.admin.TaskResult;
import com.fenlefen.kps.json.NodeConfigS;
import com.fenlefen.kps.json.PassphraseS;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.ResponseProcessingException;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

public class KPSAdminClient extends NodeManagerClient {

	public KPSAdminClient(ConnectionContext cc) throws NodeManagerAPIException {
		super(cc);
	}
	
	/**
	 * Sends the node as JSON with PUT to config/{groupId}/{instanceId}. Both ids must be set,
	 * since they form the path segments.
	 */
	public void createConfig(NodeConfigS node) {
		Response response = path("config")
			.path(node.groupId)
			.path(node.instanceId)
			.request("application/json")
			.accept("application/json")
			.put(Entity.json(node));
		// Closing releases the underlying connection. The status code is not inspected.
		response.close();
	}
	
	/**
	 * Only groupId and instanceId of the argument are used, to address the stored config. The
	 * other fields are ignored.
	 */
	public NodeConfigS getConfig(NodeConfigS node) throws ResponseProcessingException, ProcessingException, WebApplicationException {
		return path("config")
			.path(node.groupId)
			.path(node.instanceId)
			.request()
			.get(NodeConfigS.class);
	}
	
	public void deleteConfig(NodeConfigS node) {
		Response response = path("config")
			.path(node.groupId)
			.path(node.instanceId)
			.request()
			.delete();
		response.close();
	}
	
	public void backup(String storeAlias, String file) {
		// The body is read as a String and discarded. Reading it through get(String.class) is what
		// turns a non-success status into an exception, and clear, create and drop below work the
		// same way.
		path("backup")
			.path(storeAlias)
			.path(file)
			.request()
			.get(String.class);
	}

	/**
	 * @deprecated use {@link #restore(String, String, String)}
	 */
	@Deprecated
	public void restore(String storeAlias, String file) {
		path("restore")
			.path(storeAlias)
			.path(file)
			.request()
			.get(String.class);
	}

	/** Posts the backup file name and its passphrase as a form. */
	public void restore(String storeAlias, String file, String passphrase) {
		// Unlike the deprecated overload, the file name travels in the form body rather than the
		// path, next to the passphrase.
		Form form = new Form();
		form.param("file", file);
		form.param("passphrase", passphrase);
		
		path("restore")
		.path(storeAlias)
		.request()
		.post(Entity.form(form));
	}

	public void clear(String storeAlias) {
		path("clear")
			.path(storeAlias)
			.request()
			.get(String.class);
	}
	
	public void create(String storeAlias) {
		path("create")
			.path(storeAlias)
			.request()
			.get(String.class);
	}
	
	public void drop(String storeAlias) {
		path("drop")
			.path(storeAlias)
			.request()
			.get(String.class);
	}
	
	public void passphrase(String storeAlias, String file, PassphraseS passphrase) {
		// PUTs the passphrase object as JSON to passphrase/{storeAlias}/{file}. As with
		// createConfig, the response is closed without a status check.
		Response response = path("passphrase")
			.path(storeAlias)
			.path(file)
			.request("application/json")
			.accept("application/json")
			.put(Entity.json(passphrase));
		response.close();	
	}
	
	/** Returns a {@link TaskResult} that tells whether an asynchronous task has completed. */
	public TaskResult isDone() {
		return path("isDone")
			.request()
			.accept("application/json")
			.get(TaskResult.class);
	}	
	
}
