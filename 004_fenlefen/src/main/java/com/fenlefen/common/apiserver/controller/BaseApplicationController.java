/*
 * Manages portal applications and the items that hang off them (OAuth clients, protected
 * resources, API keys, app scopes and an image) over per-type KPS storage and named store
 * transactions. Most public methods first call verifyCallerAccessToApplication with a view or
 * manage permission and then pass the work to a sibling controller obtained from IStoreAccess.
 * Deleting runs a fixed chain that clears child records before the application row. Export builds
 * a JSON map that import reads back in the same shape, optionally encrypted with a password and
 * Base64-wrapped.
 */
package com.fenlefen.common.apiserver.controller;

import com.fenlefen.audit.Audit;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.oauth.kps.ApplicationDetails;
import com.fenlefen.common.Pair;
import com.fenlefen.common.apiserver.BaseAPIPortalConstants;
import com.fenlefen.common.apiserver.FileControllerInterface;
import com.fenlefen.common.apiserver.ImageProcessor;
import com.fenlefen.common.apiserver.discovery.model.OAuthAppScope;
import com.fenlefen.common.apiserver.discovery.model.OAuthResource;
import com.fenlefen.common.apiserver.model.APIKey;
import com.fenlefen.common.apiserver.model.Application;
import com.fenlefen.common.apiserver.model.ApplicationRequest;
import com.fenlefen.common.apiserver.model.ExportOptions;
import com.fenlefen.common.apiserver.model.OAuthClient;
import com.fenlefen.common.apiserver.model.OAuthScope;
import com.fenlefen.common.apiserver.model.User;
import com.fenlefen.common.crypto.EncryptedInputStream;
import com.fenlefen.common.crypto.EncryptedOutputStream;
import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Transaction;
import com.fenlefen.persistence.kps.KpsSearchResult;
import com.fenlefen.persistence.kps.KpsStorage;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.MappingIterator;
import org.codehaus.jackson.map.ObjectMapper;

public class BaseApplicationController extends AbstractController implements FileControllerInterface {

    /**
     * The four sibling controllers are fetched once in the constructor from the same IStoreAccess
     * and are used both for delegation and by the delete cascade.
     */
    protected final OAuthController oauthController;
    protected final OAuthResourceController oauthResourceController;
    protected final BaseAPIKeyController apiKeyController;
    protected final OAuthAuthorizationController oauthAuthzController;;
    /**
     * The three storages are static, so every instance and subclass shares them; each is bound to
     * one model class that it reads and writes.
     */
    protected static final KpsStorage<Application> kpsAppStorage = new KpsStorage<>(Application.class);
    protected static final KpsStorage<OAuthClient> kpsOAuthCred = new KpsStorage<>(OAuthClient.class);
    protected static final KpsStorage<OAuthAppScope> kpsOAuthAppScope = new KpsStorage<>(OAuthAppScope.class);
    /**
     * Built in the constructor; deleteApplication runs it with the Application to remove.
     */
    protected final CascadedOperation<Application> cascadedDeletes;


    protected BaseApplicationController(IStoreAccess storeAccess) {
        super(storeAccess);
        this.oauthResourceController = storeAccess.getOAuthResourceController();
        this.oauthController =  storeAccess.getOAuthController();
        this.apiKeyController = storeAccess.getApiKeyController();
        this.oauthAuthzController = storeAccess.getOAuthAuthzController();

         // The steps are added in order: API keys, OAuth clients, OAuth resources, authorizations,
         // and last the application record itself. Keeping the application row last means children
         // are removed while their parent still exists. Only the final step overrides
         // isAbortOnError.
         cascadedDeletes = new OneToManyCascadeBuilder<Application>()
                 .cascade(new CascadedOperation<Application>() {

                     @Override
                     public void invoke(Application obj) {
                         apiKeyController.cascadeManyFrom(obj);
                     }
                 }).cascade(new CascadedOperation<Application>() {

                     @Override
                     public void invoke(Application obj) {
                         oauthController.cascadeManyFrom(obj);
                     }
                 }).cascade(new CascadedOperation<Application>() {

                     @Override
                     public void invoke(Application obj) {
                         oauthResourceController.cascadeManyFrom(obj);
                     }
                 }).cascade(new CascadedOperation<Application>() {

                     @Override
                     public void invoke(Application obj) {
                         oauthAuthzController.cascadeManyFrom(obj);
                     }
                 }).cascade(new CascadedOperation<Application>() {

                     @Override
                     public void invoke(Application obj) throws Exception {
                         kpsAppStorage.delete(obj.id);
                     }

                     // a failure to delete the application itself aborts the cascade
                     @Override
                     public boolean isAbortOnError() {
                         return true;
                     }
                 })
                 .build();
    }


    public OAuthClient createOAuthClient(String applicationId, OAuthClient oauthClient) {
        verifyCallerAccessToApplication(applicationId, BaseAPIPortalConstants.APP_PERMISSION_MANAGE);
        return oauthController.createOAuthClient(applicationId, oauthClient);
    }

    public List<OAuthClient> getOAuthClients(String applicationId) {
        verifyCallerAccessToApplication(applicationId, BaseAPIPortalConstants.APP_PERMISSION_VIEW);
        return oauthController.getOAuthClients(applicationId);
    }

    public OAuthClient updateOAuthClient(String applicationId, OAuthClient oauthClient) {
        verifyCallerAccessToApplication(applicationId, BaseAPIPortalConstants.APP_PERMISSION_MANAGE);
        return oauthController.updateOAuthClient(applicationId, oauthClient);
    }

    public OAuthClient updateOAuthClientSecret(String applicationId, String oauthClientId) {
        verifyCallerAccessToApplication(applicationId, BaseAPIPortalConstants.APP_PERMISSION_MANAGE);
        return oauthController.newSecret(applicationId, oauthClientId);
    }

    public void deleteOAuthClient(String applicationId, String oauthClientId) {
        verifyCallerAccessToApplication(applicationId, BaseAPIPortalConstants.APP_PERMISSION_MANAGE);
        oauthController.deleteOAuthClientById(applicationId, oauthClientId);
    }

    public OAuthResource createOAuthProtectedResource(String appId, OAuthResource oauthResource) {
        verifyCallerAccessToApplication(appId, BaseAPIPortalConstants.APP_PERMISSION_MANAGE);
        return oauthResourceController.create(appId, oauthResource);
    }


    public List<OAuthResource> getOAuthProtectedResource(String applicationId) {
        verifyCallerAccessToApplication(applicationId, BaseAPIPortalConstants.APP_PERMISSION_VIEW);
        return oauthResourceController.get(applicationId);
    }

    public void deleteOAuthProtectedResource(String appId, String resourceId) {
        verifyCallerAccessToApplication(appId, BaseAPIPortalConstants.APP_PERMISSION_MANAGE);
        oauthResourceController.delete(resourceId, appId);
    }

    public APIKey createAPIKey(String applicationId) {
        verifyCallerAccessToApplication(applicationId, BaseAPIPortalConstants.APP_PERMISSION_MANAGE);
        return apiKeyController.createAPIKey(applicationId);
    }

    public List<APIKey> getAPIKeys(String applicationId) {
        verifyCallerAccessToApplication(applicationId, BaseAPIPortalConstants.APP_PERMISSION_VIEW);
        return apiKeyController.getAPIKeys(applicationId);
    }

    public APIKey updateAPIKey(String applicationId, APIKey APIKey) {
        verifyCallerAccessToApplication(applicationId, BaseAPIPortalConstants.APP_PERMISSION_MANAGE);
        return apiKeyController.update(applicationId, APIKey);
    }


    public void deleteAPIKey(String applicationId, String apiKeyId) {
        verifyCallerAccessToApplication(applicationId, BaseAPIPortalConstants.APP_PERMISSION_MANAGE);
        apiKeyController.delete(applicationId, apiKeyId);
    }

    /**
     * Reads the raw key record, takes its "applicationId" entry, and loads that application
     * through getApplication, which answers 404 if the application is gone. ObjectNotFound from
     * the key lookup goes to the caller.
     */
    public Pair<APIKey,Application> getAPIKeyAndApplication(String apiKeyId) throws ObjectNotFound {
        Map<String, Object> kpsAPIKey = apiKeyController.getAPIKeyFromKps(apiKeyId);
        String applicationID = (String) kpsAPIKey.get("applicationId");
        return new Pair<>(apiKeyController.toAPIKey(kpsAPIKey), getApplication(applicationID));
    }


    /**
     * The access check runs before the storage read, so a denied caller gets no existence hint
     * from a 404.
     */
    public Application getApplication(String applicationId) {
        verifyCallerAccessToApplication(applicationId, BaseAPIPortalConstants.APP_PERMISSION_VIEW);

        Application app = null;
        app = getKpsApplication(applicationId);
        return app;
    }

    /**
     * Fills a fresh Application from storage and turns ObjectNotFound into a 404 error, so callers
     * never receive a null.
     */
    protected Application getKpsApplication(String applicationId) {

        Application application = new Application();

        try {
            kpsAppStorage.read(applicationId, application);
        } catch (ObjectNotFound e1) {
            throw webThrowErrorMessage("not found", Response.Status.NOT_FOUND);
        }
        return application;
    }

    public String getOrganizationName(String organizationId) {
        // Always returns null at this level.
        return null;
    }

    public Object updateOAuthProtectedResource(String appId, OAuthResource oauthResource) {
        verifyCallerAccessToApplication(appId, BaseAPIPortalConstants.APP_PERMISSION_MANAGE);
        return oauthResourceController.update(appId, oauthResource);
    }

    /**
     * Resolves a client id to its OAuth client and then to the owning application. It returns
     * null, and logs, when the client is missing, the application is missing, or the application
     * is disabled. The returned details start with an empty scope list.
     */
    protected final ApplicationDetails getApplicationDetails(String clientID) {

        OAuthClient oauthClient = new OAuthClient();
        Application application = new Application();
        try {
            kpsOAuthCred.read(clientID, oauthClient);
        } catch (ObjectNotFound e) {
            Trace.error(e);
            return null;
        }

        try {
            kpsAppStorage.read(oauthClient.applicationId, application);
            if(!application.enabled) {
                Trace.error("OAuth App Details rejected as Application is not enabled");
                return null;
            }
            return new ApplicationDetails( oauthClient, application, new ArrayList<OAuthAppScope>());

        } catch (ObjectNotFound e) {
            Trace.error(e);
            return null;
        }
    }

    public ApplicationDetails getOAuthApplicationWithoutScopes(String clientID) {
        return getApplicationDetails(clientID);
    }

    /**
     * Adds the application's scopes to the details from getApplicationDetails only when that list
     * is non-empty. The Message argument is not read here. Null passes through when the client
     * cannot be resolved.
     */
    public ApplicationDetails getOAuthApplication( String clientID, Message m ) {

        ApplicationDetails appDetails = getApplicationDetails(clientID);

        if(null != appDetails) {

            List<OAuthAppScope> scopes = getScopesForApp(appDetails.getApplicationID());

            if( !scopes.isEmpty()) {
                appDetails.addScopes( scopes );
            }


            return appDetails;


        }

        return null;
    }

    protected List<OAuthAppScope> getScopesForApp(String applicationId) {

        List<OAuthAppScope> resources = oauthResourceController.getScopes(applicationId);
        return resources;
    }

    /**
     * A missing client maps to a 500 error here, not a 404. A missing application still gives a
     * 404 through getApplication.
     */
    public Pair<OAuthClient, Application> getApplicationAndClientFromOauthClient(String clientId) {

        OAuthClient oauthClient = new OAuthClient();

        try {
            kpsOAuthCred.read(clientId, oauthClient);
            return new Pair<>(oauthClient, getApplication(oauthClient.applicationId));
        } catch (ObjectNotFound e) {
            Trace.error(e);
            throw webInternalServerError("failed to get Application and Client from OauthClient");
        }
    }



    @Override
    public void setImage(String applicationId, ImageProcessor imgProc) {
        setImage(applicationId, imgProc.getImageString());
    }

    /**
     * Edits the raw record in the "PortalApplicationStore" transaction rather than going through
     * kpsAppStorage. The original map is copied so the update carries every existing field with
     * only "image" replaced. The finally block closes the transaction on every path, including the
     * error responses.
     */
    public void setImage(String applicationId, String img) {
        verifyCallerAccessToApplication(applicationId, BaseAPIPortalConstants.APP_PERMISSION_MANAGE);

        IStoreAccess storeAccess = getStoreAccess();
        Transaction transaction = storeAccess.getTransaction("PortalApplicationStore");
        try {
            Map<String,Object> appOrig = transaction.get(applicationId);
            Map<String,Object> appUpdate = new HashMap<String, Object>(appOrig);
            appUpdate.put("image",  img);
            transaction.update(appUpdate);
        } catch (ObjectNotFound e) {
            throw webThrowErrorMessage("not found", Response.Status.NOT_FOUND);
        } catch (ObjectExists e) {
            throw webThrowErrorMessage("Object Exists", Response.Status.CONFLICT);
        } finally {
            transaction.close();
        }


    }

    /**
     * Returns an empty string when the record has no "image" entry and a 404 when the record
     * itself is missing. Unlike setImage, it runs no access check.
     */
    public String getImage(String applicationId) {

        IStoreAccess storeAccess = getStoreAccess();
        Transaction transaction = storeAccess.getTransaction("PortalApplicationStore");
        try {
            Map<String,Object> result= transaction.get(applicationId);
            Object img = result.get("image");
            return  img != null ? img.toString() : "";
        } catch (ObjectNotFound e) {
            throw webThrowErrorMessage("not found", Response.Status.NOT_FOUND);
        } finally {
            transaction.close();
        }
    }

    public Application update(Application application) {

        verifyCallerAccessToApplication(application.id, BaseAPIPortalConstants.APP_PERMISSION_MANAGE);

        return updateKps(application);
    }

    /**
     * The read into current only confirms that the id exists, so an unknown id gives a 404 before
     * any write is tried.
     */
    private Application updateKps(Application application) {

        try {
            Application current = new Application();
            kpsAppStorage.read(application.id, current);
            kpsAppStorage.update(application);
            return application;
        } catch (ObjectExists ex) {
            throw webThrowErrorMessage("resource already exists", Response.Status.CONFLICT);
        } catch (ObjectNotFound e) {
            throw webThrowErrorMessage("not found", Response.Status.NOT_FOUND);
        }
    }

    /**
     * Returns only the application half of the pair, so the same 500/404 rules apply.
     */
    public Application getApplicationFromOauthClient(String clientId) {

        return getApplicationAndClientFromOauthClient(clientId).right;
    }

    /**
     * The authenticated user becomes createdBy and is named in the audit entry.
     */
    public Application createApplicationRequest(ApplicationRequest applicationRequest) {

        return create(applicationRequest, getStoreAccess().getAuthenticatedUser());
    }

    public void deleteApplicationById(String applicationId) {
        verifyCallerAccessToApplication(applicationId, BaseAPIPortalConstants.APP_PERMISSION_MANAGE);
        // getApplication loads the full record, and answers 404 if it is absent, before the
        // cascade runs.
        deleteApplication(getApplication(applicationId));

    }


    /**
     * Any exception from the cascade, including the aborting application delete, is reported as a
     * generic 500. Steps that finished before the failure are not rolled back here.
     */
    public void deleteApplication(Application application) {
        try {
            cascadedDeletes.invoke(application);
        } catch (Exception e) {
            throw webInternalServerError("failed to delete application");
        }

    }

    /**
     * Copies every stored application into a list. The search result is closed in finally so the
     * cursor is released even if iteration throws.
     */
    public List<Application> getApplications() {
        List<Application> apps = new ArrayList<Application>();

        KpsSearchResult<? extends Application> appSearch = kpsAppStorage.all();     
        try {
            for (Application app : appSearch) {
                apps.add(app);
            }
        } finally {
            appSearch.close();
        }

        return apps;
    }

    /**
     * The export map is built inside write(), so data is read when the JAX-RS runtime streams the
     * response, not when this method returns. The audit entry is written at creation time, before
     * any data is produced.
     */
    public StreamingOutput getExportStream(final ExportOptions options) {

        IStoreAccess storeAccess = getStoreAccess();
        User requestor = storeAccess.getAuthenticatedUser();

        StreamingOutput stream = new StreamingOutput() {
                @Override
                public void write(OutputStream os) throws IOException,
                WebApplicationException {

                    OutputStream out = os;
                    Map<String, Object> exportMap = getExportMap(options);
                    ObjectMapper mapper = new ObjectMapper();

                    try {

                        // The wrappers are stacked so JSON passes through EncryptedOutputStream
                        // first and is then Base64-encoded onto the response. importApps unwraps
                        // the same two layers in reverse order.
                        if (options.password != null && options.password.length() != 0) {
                            out = new Base64OutputStream(out);
                            out = new EncryptedOutputStream(out, options.password);
                        }

                        mapper.writeValue(out, exportMap);
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                    }
                }
            };

        Audit.write("Applications exported by User '" + requestor.getName() + "'", 518);
        return stream;
    }

    /**
     * Produces {"applications": list, "appdetails": id -> map}. With appIds given, only those
     * applications are fetched, and any id that throws is silently left out. For example, ids [a,
     * missing] export only a. With no ids, every stored application is exported.
     */
    protected Map<String,Object> getExportMap(ExportOptions options) {
        Map<String,Object> exportMap = new HashMap<String, Object>();
        Map<String, Map<String,Object>> appdetails = new HashMap<String, Map<String,Object>>();
        List<Application> apps = new ArrayList<Application>();

        if (options.appIds != null && !options.appIds.isEmpty()) {
            for (String id : options.appIds) {
                try {
                    apps.add(getApplication(id));
                } catch (Exception e) {
                    //ignore, continue
                }
            }
        } else {
            apps = getApplications();
        }

        exportMap.put("applications", apps);

        for(Application app: apps) {
            Map<String,Object> appMap = new HashMap<String, Object>();

            // API keys and OAuth clients are included only when their option flags are set. OAuth
            // resources are always included.
            if (options.apikeys)
                appMap.put("apikeys", getAPIKeys(app.id));
            if (options.oauth)
                appMap.put("oauthclients", getOAuthClients(app.id));
            appMap.put("oauthresources", getOAuthProtectedResource(app.id));


            // The image is fetched with a second store read only when the record reports one.
            // Otherwise an empty string keeps the key present.
            appMap.put("imagedata", app.getImage() != null ? getImage(app.id) : "");

            appdetails.put(app.id, appMap);
        }
        exportMap.put("appdetails", appdetails);
        return exportMap;
    }

    /**
     * Reads one or more top-level ImportMap JSON values, the shape written by getExportMap. Each
     * application is created with organizationId set to the given value. Its children are then
     * created from appdetails under the same application id. Failures are collected as messages
     * rather than thrown. The result always holds "importCount" and holds "error" only when at
     * least one message was recorded.
     */
    public Map<String, Object> importApps(InputStream is, String password, String organizationId, String userId) {

        InputStream input = is;

        IStoreAccess storeAccess = getStoreAccess();
        User requestor = storeAccess.getAuthenticatedUser();

        Map<String, Object> result = new HashMap<String, Object>();
        List<String> errors = new ArrayList<String>();
        int appCount = 0;

        // A failure while setting up decryption is recorded, and parsing then goes ahead on
        // whatever stream input holds.
        if (password != null && password.length() != 0) {
            input = new Base64InputStream(input);
            try {
                input = new EncryptedInputStream(input, password);
            } catch (IOException e) {
                errors.add("Input exception, error reading file");
            } catch (GeneralSecurityException gse) {
                errors.add("Security error, please check the password and retry");
            }
        }

        try {

            // readValues yields each top-level JSON value in turn, so a file that concatenates
            // several exports is imported value by value.
            MappingIterator<ImportMap> iterator = new ObjectMapper().readValues(
                new JsonFactory().createJsonParser(input), ImportMap.class);

            while(iterator.hasNextValue()) {

                ImportMap map = iterator.nextValue();

                // An application whose id already exists makes create throw a CONFLICT error. The
                // catch below records it, skips the rest of that application, and moves on to the
                // next one.
                for (Application app: map.applications) {

                    try
                    {
                        app.organizationId = organizationId;
                        create(app,requestor);
                        AppDetail detail = map.appdetails.get(app.id);
                        if (detail.oauthclients != null) {
                            // Each child item has its own try, so one bad client, key or resource
                            // is recorded and the remaining items and the application itself still
                            // count.
                            for (OAuthClient client: detail.oauthclients) {
                                try {
                                    createOAuthClient(app.id, client);
                                } catch (Exception e) {
                                    errors.add ("Error adding OAuth credential " + client.id + " for application '" + app.name + "'");
                                }
                            }
                        }
                        if (detail.apikeys != null) {
                            for (APIKey key: detail.apikeys) {
                                try {
                                    // Calls the controller directly with the key from the file,
                                    // not createAPIKey above, which would generate a new key.
                                    apiKeyController.createAPIKey(app.id,key);
                                } catch (Exception e) {
                                    errors.add ("Error adding API Key " + key.id + " for application '" + app.name + "'");
                                }
                            }
                        }
                        if (detail.oauthresources != null) {
                            for (OAuthResource resource: detail.oauthresources) {
                                try {
                                    createOAuthProtectedResource(app.id, resource);
                                } catch (Exception e) {
                                    errors.add ("Error adding OAuthResource for prefix '" + resource.getUriprefix() + "' for application '" + app.name + "'");
                                }
                            }
                        }

                        if (detail.imagedata != null && detail.imagedata.length() != 0) {
                            setImage(app.id, detail.imagedata);
                        }

                        // Counts only applications whose whole block finished without an exception
                        // escaping to the catch below.
                        appCount++;
                    } catch (Exception e) {
                        errors.add ("Conflict for application '" + app.name + "'");
                    }
                }
                // Runs once per top-level value with the running total. For example, two values
                // holding 2 and 3 applications give audit entries of 2 and then 5.
                Audit.write(appCount + " applications imported by Admin", 517);
            }
        } catch (JsonParseException e) {
            errors.add ("File processing error, please check JSON formatting or check password");
        } catch (JsonProcessingException e) {
            errors.add ("File processing error, please check JSON formatting");
        } catch (IOException e) {
            errors.add ("File processing error, please check file and/or password and retry");
        } finally {
            // Closing input also closes every stream it wraps, and a close failure becomes one
            // more error message.
            try {
                input.close();
            } catch (IOException e) {
                errors.add ("Error closing input stream");
            }
        }

        result.put("importCount", appCount);

        if (!errors.isEmpty()) {
            result.put("error", errors);
        }
        return result;
    }


    /**
     * Copies only the request's descriptive fields. createdBy, createdOn (epoch milliseconds) and
     * enabled=true are always set here, so a new application starts enabled.
     */
    private Application create(ApplicationRequest appReq, User requestor) {
        Application app = new Application();
        app.name = appReq.getName();
        app.description = appReq.getDescription();

        app.organizationId = appReq.getOrganizationId();
        app.phone = appReq.getPhone();
        app.email = appReq.getEmail();
        app.createdBy = requestor.getId();
        app.createdOn = System.currentTimeMillis();
        app.enabled = true;

        app.setTags(appReq.getTags());

        Application created = createKps(app);


        Audit.write("Application '" + created.name + "' created by User '" + requestor.getName() + "'", 500);

        return created;
    }

    /**
     * Stores the imported Application exactly as given, including its id and creation fields, and
     * audits it with the requestor's name.
     */
    private Application create(Application application, User requestor) {

        Application created = createKps(application);

        Audit.write("Application '" + created.name + "' created by User '" + requestor.getName() + "'", 500);

        return created;
    }

    /**
     * A duplicate id becomes a 409 CONFLICT error, which importApps relies on to detect existing
     * applications.
     */
    private Application createKps(Application app) {

        try {
            kpsAppStorage.create(app);
            return app;
        } catch (ObjectExists e) {
            throw webThrowErrorMessage("resource already exists", Response.Status.CONFLICT);
        }
    }

    /**
     * Jackson binds the export file onto these public fields. Keys in appdetails are application
     * ids.
     */
    public static class ImportMap {
        public List<Application> applications;
        public Map<String, AppDetail> appdetails;
    }

    public static class AppDetail {
        public List<OAuthClient> oauthclients;
        public List<APIKey> apikeys;
        public List<OAuthResource> oauthresources;
        public String imagedata;
        /**
         * apis and quota are bound from the file, but importApps does not read them.
         */
        public Map<String,Object>apis;
        public Object quota;
    }




    /**
     * Every access check in this class routes here. At this level it returns without checking, so
     * a subclass that overrides it changes the rules for all public methods at once.
     */
    protected void verifyCallerAccessToApplication(String applicationId, String permission) {
        // no access restriction at this level
    }

    public void appHouseKeeping() {
    }

    /**
     * The scope is deleted only when its stored applicationId equals appId. A null appId, a scope
     * owned by another application, or a missing scope each just log and return, with no error
     * sent to the caller.
     */
    public void deleteAppScope(String appId, String scopeId) {
        verifyCallerAccessToApplication(appId, BaseAPIPortalConstants.APP_PERMISSION_MANAGE);

        IStoreAccess storeAccess = getStoreAccess();
        Transaction transaction = storeAccess.getTransaction("PortalOAuthResourcesStore");

        try {
            Map<String,Object> scope = transaction.get(scopeId);
            if (appId == null || !appId.equals(scope.get("applicationId"))) {
                Trace.info("Application Scope not found for deletion");
                return;
            }
            transaction.delete(scopeId);
            Audit.write("Scope for Application '" + appId + "' with ID '" + scopeId + "' deleted" , 546);
        } catch (ObjectNotFound e) {
            Trace.info("Application Scope not found for deletion");
        } finally {
            transaction.close();
        }
    }

    public Object addAppScope(String appId, OAuthAppScope oauthResource) {
        verifyCallerAccessToApplication(appId, BaseAPIPortalConstants.APP_PERMISSION_MANAGE);
        return createScope(appId, oauthResource);
    }

    /**
     * Overwrites the scope's applicationId with appId, so the scope is always stored under the
     * application named in the call.
     */
    private Object createScope(String appId, OAuthAppScope oauthResource) {

        oauthResource.setApplicationId(appId);

        return createScopeKps(appId, oauthResource);
    }

    /**
     * A duplicate scope id becomes a 409 CONFLICT error, and the audit entry is written only after
     * a successful create.
     */
    private OAuthAppScope createScopeKps(String applicationId, OAuthAppScope oauthResource) {

        try {
            kpsOAuthAppScope.create(oauthResource);
            Audit.write("New Scope for Application '" + applicationId + "' with ID '" + oauthResource.getId() + "' created" , 544);
            return oauthResource;
        } catch (ObjectExists ex) {
            throw webThrowErrorMessage("scope already exists", Response.Status.CONFLICT);

        }

    }

    /**
     * The ownership check uses the stored record, so a scope from another application gives a 404
     * before anything is written. applicationId is then forced to appId. The read into current
     * confirms the record still exists right before the update.
     */
    public OAuthAppScope updateAppScope(String appId, OAuthAppScope oauthScope) {
        verifyCallerAccessToApplication(appId, BaseAPIPortalConstants.APP_PERMISSION_MANAGE);
        if (!scopeBelongsTo(appId, oauthScope.getId())) {
            throw webThrowErrorMessage("not found", Response.Status.NOT_FOUND);
        }
        oauthScope.setApplicationId(appId);
        OAuthAppScope current = new OAuthAppScope();
        try {
            kpsOAuthAppScope.read(oauthScope.getId(), current);
            kpsOAuthAppScope.update(oauthScope);
            Audit.write("Scope for Application '" + appId + "' with ID '" + oauthScope.getId() + "' updated" , 545);
            return oauthScope;
        } catch (ObjectExists ex) {
            throw webThrowErrorMessage("resource already exists", Response.Status.CONFLICT);
        } catch (ObjectNotFound e) {
            throw webThrowErrorMessage("not found", Response.Status.NOT_FOUND);
        }
    }

    public List<OAuthScope> getAvailableScopes(String applicationId) {
        // Always returns a new empty list at this level.
        return new ArrayList<OAuthScope>();
    }

    /**
     * Returns false for a null appId, a missing scope, or a scope whose stored "applicationId"
     * differs. The transaction is closed on every path.
     */
    private boolean scopeBelongsTo(String appId, String scopeId) {
        Transaction transaction = getStoreAccess().getTransaction("PortalOAuthResourcesStore");
        try {
            Map<String,Object> scope = transaction.get(scopeId);
            return appId != null && appId.equals(scope.get("applicationId"));
        } catch (ObjectNotFound e) {
            return false;
        } finally {
            transaction.close();
        }
    }
}
