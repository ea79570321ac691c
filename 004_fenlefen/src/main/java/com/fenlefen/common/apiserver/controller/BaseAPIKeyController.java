package com.fenlefen.common.apiserver.controller;

import com.fenlefen.audit.Audit;
import com.fenlefen.common.apiserver.model.APIKey;
import com.fenlefen.common.apiserver.model.Application;
import com.fenlefen.common.apiserver.model.User;
import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * Manages API keys of applications as records in the KPS store "PortalApiKeyStore", converting
 * between APIKey objects and record maps with toKps and toAPIKey. Each public operation opens its
 * own transaction from the store access and closes it in a finally block; create and update map
 * ObjectExists to 409, and the key lookups in update and delete map ObjectNotFound to 404. Updates
 * and deletes first check that the stored record's applicationId matches the given application,
 * and creates, updates and deletes write an audit event.
 */
public class BaseAPIKeyController extends AbstractController {

	public BaseAPIKeyController(IStoreAccess storeAccess) {
		super(storeAccess);
	}

	public APIKey createAPIKey(String applicationId) {
		APIKey apiKey = new APIKey();
		// Keys made through this overload start enabled; the other overload keeps whatever the
		// caller set.
		apiKey.enabled = true;
		return createKps(applicationId, apiKey);
	}

	public APIKey createAPIKey(String applicationId, APIKey apiKey) {
		return createKps(applicationId, apiKey);
	}

	public List<APIKey> getAPIKeys(String applicationId) {
		IStoreAccess storeAccess = getStoreAccess();
		Transaction transaction = storeAccess.getTransaction("PortalApiKeyStore");
		try {
			// Returns every record whose applicationId matches, converted one by one; no match
			// yields an empty list.
			Iterator<Map<String, Object>> readable = transaction.query(new KeyQuery("applicationId", applicationId)).iterator();
			List<APIKey> items = new ArrayList<APIKey>();
			while (readable.hasNext()) {
				items.add(toAPIKey(readable.next()));
			}
			return items;
		} finally {
			transaction.close();
		}
	}
	
	/**
	 * Gives the raw record instead of an APIKey and lets ObjectNotFound reach the caller.
	 */
	public Map<String, Object> getAPIKeyFromKps(String apiKeyId) throws ObjectNotFound {
		
		IStoreAccess storeAccess = getStoreAccess();
		Transaction transaction = storeAccess.getTransaction("PortalApiKeyStore");
		try {
			return transaction.get(apiKeyId);
		} finally {
			transaction.close();
		}
	}
	
	public APIKey update(String applicationId, APIKey apiKeyId) {
		return updateKps(applicationId, apiKeyId);
	}

	public void delete(String applicationId, String apiKeyId) {
		// deleteKps takes the key id first, so the arguments appear here in the opposite order to
		// match its signature.
		deleteKps(apiKeyId, applicationId);
	}

	public void cascadeManyFrom(Application app) {		
		IStoreAccess storeAccess = getStoreAccess();
		Transaction transaction = storeAccess.getTransaction("PortalApiKeyStore");
		try {
			// Removes all keys of the application in one delete over the query result, so an
			// application with no keys changes nothing.
			transaction.delete(transaction.query(new KeyQuery("applicationId", app.id)));
		} finally {
			transaction.close();
		}
	}	

	/**
	 * Hands each key created by user over to admin. An update failure on one record is logged and
	 * the loop carries on, so the remaining records are still reassigned.
	 */
	public void resetItemsCreatedBy(User user, User admin) {

		IStoreAccess storeAccess = getStoreAccess();
		Transaction transaction = storeAccess.getTransaction("PortalApiKeyStore");
		try {
			Iterator<Map<String, Object>> readable = transaction.query(new KeyQuery("createdBy", user.getId())).iterator();
			while (readable.hasNext()) {
				Map<String, Object> record = readable.next();
				Trace.debug("Resetting createdBy for api key: " + (String) record.get("id"));
				record.put("createdBy", admin.getId());	
				try {
					transaction.update(record);
				} catch (Exception ex) {
					Trace.error("Error updating OAuth resource", ex);
				}
			}
		} finally {
			transaction.close();
		}
	}
	
	protected APIKey updateKps(String applicationId, APIKey apiKey) {

		IStoreAccess storeAccess = getStoreAccess();
		// toKps fills a missing createdBy with the current user and a missing createdOn with now;
		// the two checks below then replace those defaults with the stored values, so an update
		// that omits them keeps the original creator and time.
		Map<String, Object> kpsRecord = toKps(apiKey, applicationId);
		
		Transaction transaction = storeAccess.getTransaction("PortalApiKeyStore");

		try {
			Map<String,Object> current = transaction.get(apiKey.id);
			Object currentApplicationId = current.get("applicationId");
			// A key that belongs to another application, or has no application, gets the same 404
			// as a missing key.
			if (currentApplicationId == null || !currentApplicationId.equals(applicationId)) {
				throw webThrowErrorMessage("not found", Response.Status.NOT_FOUND);
			}
			if (apiKey.createdBy == null) {
				kpsRecord.put("createdBy", current.get("createdBy"));
			}
			if (apiKey.createdOn == null) {
				kpsRecord.put("createdOn", current.get("createdOn"));
			}
			// Does nothing here; an override sees both the stored and the new record and can stop
			// the update by throwing before anything is written.
			checkPermissionsToModify(applicationId, current, kpsRecord);
			transaction.update(kpsRecord);
			// Reads the record back after the update so the caller gets what the store now holds.
			APIKey result = toAPIKey(transaction.get(apiKey.id));
			Audit.write("APIKey for application '" + applicationId + "' with ID '" + apiKey.id + "' updated", 521);
			return result ;
		} catch (ObjectExists ex) {
			throw webThrowErrorMessage("resource already exists", Response.Status.CONFLICT);
		} catch (ObjectNotFound e) {
			throw webThrowErrorMessage("not found", Response.Status.NOT_FOUND);
		} finally {
			transaction.close();
		}
	}

	protected void checkPermissionsToModify(String appId, Map<String, Object> current, Map<String, Object> update) {
		return;
	}

	private void deleteKps(String apiKeyId, String applicationId) {		
		IStoreAccess storeAccess = getStoreAccess();
		Transaction transaction = storeAccess.getTransaction("PortalApiKeyStore");
		try {
			Map<String,Object> kpsRecord = transaction.get(apiKeyId);
			// Same ownership rule as updateKps: a key of another application is reported as not
			// found and left in place.
			if (! kpsRecord.get("applicationId").equals(applicationId)) {				
				throw webThrowErrorMessage("not found", Response.Status.NOT_FOUND);				
			}
			transaction.delete(apiKeyId);
			Audit.write("APIKey for Application '" + applicationId + "' with ID '" + apiKeyId + "' deleted", 526);
		} catch (ObjectNotFound ex) {
			throw webThrowErrorMessage("not found", Response.Status.NOT_FOUND);
		} finally {
			transaction.close();
		}
	}	

	private APIKey createKps(String applicationId, APIKey apiKey) {

		IStoreAccess storeAccess = getStoreAccess();
		Map<String, Object> kpsApiKey = toKps(apiKey, applicationId);
		Transaction transaction = storeAccess.getTransaction("PortalApiKeyStore");

		try {
			// result.id is read from the record that create returns, and that id is the one
			// written to the audit entry.
			APIKey result =  toAPIKey(transaction.create(kpsApiKey));
			Audit.write("New APIKey for Application '" + applicationId + "' with ID '" + result.id + "' created", 520);
			return result;
		} catch (ObjectExists ex) {
			throw webThrowErrorMessage("resource already exists", Response.Status.CONFLICT);			
		} finally {
			transaction.close();
		}
	}

	private Map<String, Object> toKps(APIKey apiKey, String applicationId) {	

		Map<String, Object> kpsRecord = new HashMap<String, Object>();
		kpsRecord.put("id", apiKey.id);
		kpsRecord.put("applicationId", applicationId);
		kpsRecord.put("secret", apiKey.secret);
		kpsRecord.put("enabled", apiKey.enabled);
		kpsRecord.put("deletedOn", apiKey.deletedOn);
		// corsOrigins is written only when it has at least one entry; otherwise toAPIKey finds no
		// such key and leaves the field as the APIKey constructor set it.
		if(apiKey.corsOrigins != null && apiKey.corsOrigins.size() > 0){
			kpsRecord.put("corsOrigins", apiKey.corsOrigins);
		}

		// A new key without createdBy is credited to the signed-in user, and one without createdOn
		// gets the current time in milliseconds.
		if (apiKey.createdBy == null) {
			kpsRecord.put("createdBy", getStoreAccess().getAuthenticatedUser().getId());
		} else {
			kpsRecord.put("createdBy", apiKey.createdBy);
		}
		if (apiKey.createdOn == null) {
			kpsRecord.put("createdOn", System.currentTimeMillis());
		} else {
			kpsRecord.put("createdOn", apiKey.createdOn);
		}
		return kpsRecord;
	}

	public APIKey toAPIKey(Map<String,Object> kpsAPIKey) {

		APIKey apiKey = new APIKey();
		apiKey.id = (String) kpsAPIKey.get("id");
		apiKey.secret = (String) kpsAPIKey.get("secret");
		// The casts rely on the types toKps writes: Boolean for enabled, Long for createdOn since
		// currentTimeMillis is boxed to Long, and a list of strings for corsOrigins.
		apiKey.enabled = (Boolean) kpsAPIKey.get("enabled");
		apiKey.createdBy = (String) kpsAPIKey.get("createdBy");
		apiKey.deletedOn = (Long) kpsAPIKey.get("deletedOn");
		apiKey.createdOn = (Long) kpsAPIKey.get("createdOn");
		if(kpsAPIKey.containsKey("corsOrigins")){
			apiKey.corsOrigins = (List<String>) kpsAPIKey.get("corsOrigins");
		}
		return apiKey;		
	}

}
