/*
 * Manages the OAuth client credentials of applications through a static KPS storage for
 * OAuthClient, with direct PortalOAuthStore transactions for delete and cascade. Create stamps the
 * owning application, the enabled flag, the creation time and the creator before writing. Update,
 * new-secret and delete first read the stored client and answer 404 when its application id
 * differs from the given one, so a client cannot be reached through another application.
 * ObjectExists and ObjectNotFound from KPS become 409 and 404, and each successful create, update
 * and delete is audited.
 */
package com.fenlefen.common.apiserver.controller;

import com.fenlefen.audit.Audit;
import com.fenlefen.common.apiserver.model.Application;
import com.fenlefen.common.apiserver.model.OAuthClient;
import com.fenlefen.common.apiserver.model.User;
import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.persistence.kps.KpsSearchResult;
import com.fenlefen.persistence.kps.KpsStorage;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.core.Response;

public class OAuthController extends AbstractController {

    private static final KpsStorage<OAuthClient> kpsOAuthStorage = new KpsStorage<>(OAuthClient.class);


    public OAuthController(IStoreAccess storeAccess) {
        super(storeAccess);
    }


    public OAuthClient createOAuthClient(final String applicationId, OAuthClient oauthClient) {

        // These server-side values overwrite whatever the request body carried for the same
        // fields.
        oauthClient.applicationId = applicationId;
        oauthClient.enabled = true;
        oauthClient.createdOn = System.currentTimeMillis();
        oauthClient.createdBy = getStoreAccess().getAuthenticatedUser().getId();

        return createKps(oauthClient);
    }

    public List<OAuthClient> getOAuthClients(String applicationId) {
        // The search result is closed in the finally, after every client has been copied into the
        // list.
        KpsSearchResult<? extends OAuthClient> iterator = kpsOAuthStorage.search("applicationId", applicationId);
        try {
            List<OAuthClient> items = new ArrayList<OAuthClient>();
            for(OAuthClient oc: iterator) {
                items.add(oc);
            }
            return items;
        } finally {
            iterator.close();
        }

    }

    /**
     * Resets createdBy of the OAuth clients created by {@code user} to {@code admin}
     *
     * @param user user whose OAuth clients are reassigned
     * @param admin user set as the new creator
     */
    public void resetItemsCreatedBy(User user, User admin) {
        KpsSearchResult<OAuthClient> oauthSearch = kpsOAuthStorage.search("createdBy", user.getId());
        try {
            // Each client is updated on its own. A failure is logged and the loop goes on, so some
            // clients may keep the old creator.
            for(OAuthClient client: oauthSearch) {
                client.createdBy = admin.getId();
                try {
                    Trace.debug("Resetting createdBy for oauth client: " + client.id);
                    kpsOAuthStorage.update(client);
                } catch (Exception ex) {
                    Trace.error("Error updating oauth client", ex);
                }
            }
        } finally {
            oauthSearch.close();
        }
    }

    public void deleteOAuthClientById(String applicationId, String oauthClientId) {
        IStoreAccess storeAccess = getStoreAccess();
        Transaction transaction = storeAccess.getTransaction("PortalOAuthStore");

        try {
            // The record is fetched by id within the transaction. ObjectNotFound becomes 404, and
            // the transaction is closed in every case.
            Map<String, Object> record = transaction.get(oauthClientId);

            // A client that belongs to another application is reported as not found, just like a
            // missing id.
            if(!record.get("applicationId").equals(applicationId)){
                throw webThrowErrorMessage("not found", Response.Status.NOT_FOUND);
            }

            transaction.delete(oauthClientId);
            Audit.write("OAuth Credential for Application '" + applicationId + "' with ID '" + oauthClientId + "' deleted", 516);
        } catch (ObjectNotFound e) {
            throw webThrowErrorMessage("not found", Response.Status.NOT_FOUND);
        } finally {
            transaction.close();
        }
    }

    public OAuthClient updateOAuthClient(final String applicationId, OAuthClient oauthClient) {

        return updateKps(applicationId, oauthClient);
    }

    public void cascadeManyFrom(Application app) {
        IStoreAccess storeAccess = getStoreAccess();
        Transaction transaction = storeAccess.getTransaction("PortalOAuthStore");
        try{
            // Deletes every client whose applicationId matches, in one call over the query result.
            transaction.delete(transaction.query(new KeyQuery("applicationId", app.id)));
        } finally {
            transaction.close();
        }
    }

    public OAuthClient newSecret(final String applicationId, final String clientId) {

        OAuthClient oauthclient = new OAuthClient();
        OAuthClient newOAuthClient;

        try {
            kpsOAuthStorage.read(clientId, oauthclient);
            if(!oauthclient.applicationId.equals(applicationId)){
                throw webThrowErrorMessage("not found", Response.Status.NOT_FOUND);
            }
            // The new secret is a random UUID string. The client is written, then passed to
            // updateKps, which reads it again, rechecks the application and writes the audit
            // entry.
            oauthclient.secret = UUID.randomUUID().toString();
            kpsOAuthStorage.update(oauthclient);
            newOAuthClient = updateKps(oauthclient.applicationId, oauthclient);
            return newOAuthClient;
        } catch (ObjectNotFound e) {
            throw webThrowErrorMessage("not found", Response.Status.NOT_FOUND);
        } catch (ObjectExists e) {
            throw webThrowErrorMessage("resource already exists", Response.Status.CONFLICT);
        }
    }

    private OAuthClient updateKps(final String applicationId, OAuthClient oauthClient) {
        // The stored copy is read into current only to check ownership; the caller's object, not
        // current, is written and returned.
        final OAuthClient current = new OAuthClient();
        try {
            kpsOAuthStorage.read(oauthClient.id, current);
            if(!current.applicationId.equals(applicationId)){
                throw webThrowErrorMessage("not found", Response.Status.NOT_FOUND);
            }
            kpsOAuthStorage.update(oauthClient);
            Audit.write("OAuth Credential for Application '" + applicationId + "' with ID '" + oauthClient.id + "' updated", 511);
            return oauthClient;
        } catch (ObjectExists ex) {
            throw webThrowErrorMessage("resource already exists", Response.Status.CONFLICT);
        } catch (ObjectNotFound e) {
            throw webThrowErrorMessage("not found", Response.Status.NOT_FOUND);
        }
    }

    private OAuthClient createKps(OAuthClient oauthClient) {
        try{
            // An ObjectExists thrown by the storage becomes a 409 CONFLICT, and no audit entry is
            // written.
            kpsOAuthStorage.create(oauthClient);
            Audit.write("New OAuth Credential for Application '" + oauthClient.applicationId + "' with ID '" + oauthClient.id + "' created", 510);
            return oauthClient;
        } catch (ObjectExists ex) {
            throw webThrowErrorMessage("resource already exists", Response.Status.CONFLICT);
        }
    }
}
