package com.fenlefen.common.apiserver.filter.sso;

import com.fenlefen.apiportal.api.portal.v1_2.SingleSignOn;
import com.fenlefen.common.Config;
import com.fenlefen.trace.Trace;

import io.axway.commons.sso.agent.SSOCommonLayer;
import io.axway.commons.sso.agent.configuration.SSOConfiguration;
import io.axway.commons.sso.agent.configuration.SSOConfigurationFactory;
import io.axway.commons.sso.agent.data.AssertionAttribute;
import io.axway.commons.sso.agent.sp.ServiceProviderHttpPost;
import io.axway.commons.sso.agent.token.ThreadToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.glassfish.jersey.message.internal.MediaTypes;
import org.glassfish.jersey.server.ContainerRequest;

/**
 * The SSOJerseyFilter provides the SSO functionality
 * for handling:
 * - the authN process including a role, organisation retrieval
 * in support of the authZ of the request.
 * - the sign out / log out process
 * <p>
 * Responses to the user depend on the requirements of the request. The SSOCommonLayer is leveraged here to processes
 * SSO requests.
 * <p>
 * The SSO config files read are the internal service-provider.xml and the external
 * service-provider-apiportal.xml.
 */
@Priority(1000)
public class SSOJerseyFilter implements ContainerRequestFilter {

    //Single Sign On shared variables
    private static SSOCommonLayer ssoCommonLayerAPIMgrInternal = null;
    private static SSOCommonLayer ssoCommonLayerExternal = null;

    private static final String CONF_DIR = "conf";
    private static final String SERVICE_PROVIDER_FILE_CONF_DIR = CONF_DIR + "/service-provider.xml";
    private static final String SERVICE_PROVIDER_FILE_EXTERNAL_CONF_DIR = CONF_DIR + "/service-provider-apiportal.xml";


    private static final String SSO_EXTERNAL_PATH = "/sso/external";

    private static final String SSO_INTERNAL_LOGIN_PATH = "/sso/login";

    private static final String SSO_INTERNAL_LOGOUT_PATH = "/sso/logout";

    private static final String SSO_CLIENT_ENTITYID_IN_REQ_HEADER = "SSOClient-ID";

    /**
     * These maps hold only configurations that passed the uniqueness check. They are written under
     * the class lock but read by filter without it.
     */
    private static Map<String, SSOCommonLayer> mapSSOObjectsKeyIsSSOCookieName = new HashMap<String, SSOCommonLayer>();
    private static Map<String, SSOCommonLayer> mapSSOObjectsKeyIsSSOClientEntityId = new HashMap<String, SSOCommonLayer>();
    private static List<SSOCommonLayer> allSSOCommonLayerObjects = new ArrayList<SSOCommonLayer>();
    private static boolean isSSOJerseyFilterInitialised = false;
    private static SSOLocalProperties installedLocalProps = null;
    /**
     * installedLocalProps is non-null only while this count is above zero.
     */
    private static int installedLocalPropsUsers = 0;

    private static final String SSO_ENTITY_ID_TAG = "ServiceProvider - entityId attribute";
    private static final String SSO_COOKIE_NAME_TAG = "ServiceProvider - sessionIdCookieName attribute";

    public SSOJerseyFilter() {
        // Several filter instances may be created, but the class lock and the static flag make the
        // files load only once. The internal file loads before the external one, so on a duplicate
        // cookie name or entity id the internal configuration keeps the map entry.
        synchronized (SSOJerseyFilter.class) {
            if (!isSSOJerseyFilterInitialised) {
                isSSOJerseyFilterInitialised = true;
                ssoCommonLayerAPIMgrInternal = this.initialise(SERVICE_PROVIDER_FILE_CONF_DIR, false);
                ssoCommonLayerExternal = this.initialise(SERVICE_PROVIDER_FILE_EXTERNAL_CONF_DIR, true);
                // SingleSignOn is flagged when either file produced a layer. If neither did, the
                // filter still counts as initialised, and every request then fails in filter with
                // an IOException.
                if (ssoCommonLayerAPIMgrInternal != null || ssoCommonLayerExternal != null) {
                    // a flag to help initialise the sso in singlesignon class
                    SingleSignOn.setIsSSOInitialised(true);
                }
            }
        }
    }

    public static void cleanup() {
        synchronized (SSOJerseyFilter.class) {
            // Calling cleanup twice, or before any instance was built, does nothing. The service
            // providers are shut down and the static registries replaced, so a later constructor
            // starts from empty maps.
            if (isSSOJerseyFilterInitialised) {
                isSSOJerseyFilterInitialised = false;
                if (ssoCommonLayerAPIMgrInternal != null) {
                    @SuppressWarnings("unchecked")
                    ServiceProviderHttpPost httpPostProvider = (ServiceProviderHttpPost) ssoCommonLayerAPIMgrInternal.getServiceProvider();
                    if (httpPostProvider != null) {
                        httpPostProvider.shutdown();
                    }
                    ssoCommonLayerAPIMgrInternal = null;
                }

                if (ssoCommonLayerExternal != null) {
                    @SuppressWarnings("unchecked")
                    ServiceProviderHttpPost httpPostProvider = (ServiceProviderHttpPost) ssoCommonLayerExternal.getServiceProvider();
                    if (httpPostProvider != null) {
                        httpPostProvider.shutdown();
                    }
                    ssoCommonLayerExternal = null;
                }

                mapSSOObjectsKeyIsSSOCookieName = new HashMap<String, SSOCommonLayer>();
                mapSSOObjectsKeyIsSSOClientEntityId = new HashMap<String, SSOCommonLayer>();
                allSSOCommonLayerObjects = new ArrayList<SSOCommonLayer>();
            }
        }
    }

    /**
     * Open the service provider file and create an common ssolayer object
     * In the event that there is an error of any kind, we want
     * to dump the details to the log file as an error.
     * We log the file path that we processed as an info message.
     *
     * @return SSOCommonLayer
     */
    private SSOCommonLayer initialise(String serviceProviderFileName, boolean isExternal) {
        boolean serviceProviderFileExists = false;
        // The configuration paths are resolved against the VINSTDIR directory returned by Config.
        // A missing file returns null without an error.
        File baseFolder = Config.getVDir("VINSTDIR");
        File fileServiceProviderConf = new File(baseFolder, serviceProviderFileName);
        SSOCommonLayer ssoCommonLayer = null;

        if (fileServiceProviderConf.exists()) {
            Trace.info("SSO - Processing Gateway Service Provider Configuration file located in : " + fileServiceProviderConf.getPath());
            serviceProviderFileExists = true;
        }

        if (serviceProviderFileExists) {
            // The Xerces override must be in place while the configuration file is parsed. The
            // finally block releases it even when parsing fails.
            SSOLocalProperties lprops = setLocalDocBuilderProps();
            try {
                final SSOConfiguration ssoConfiguration = SSOConfigurationFactory.getInstance(fileServiceProviderConf).getConfiguration();

                // token store keyed by the session id cookie name of this configuration
                final JerseyTokenStore jerseyTokenStore = new JerseyTokenStore(ssoConfiguration.getServiceProviderConfiguration().getSessionIdCookieName());

                /**
                 * Map the key commonlayer object to a sessionIdCookie. Allows us to determine which object to serve given the cookie
                 * state in the request from the browser.
                 * Also store the entityID
                 */

                ssoCommonLayer = new SSOCommonLayer(ssoConfiguration, jerseyTokenStore);

                /***
                 * entityId in <serviceProvider> section must be unique
                 * sessionIdCookie in <serviceProvider> section must be unique
                 */
                String uniqueSSOCookieName = ssoCommonLayer.getConfig().getServiceProviderConfiguration().getSessionIdCookieName();
                String uniqueSSOClientEntityId = ssoCommonLayer.getConfig().getServiceProviderConfiguration().getEntityId();
                Boolean bUniqueRulePassed = true;
                // A configuration whose cookie name or entity id is already registered is left out
                // of both lookup maps. It is still added to allSSOCommonLayerObjects, registered
                // as a token store and returned. For example, if both files use cookie name "A",
                // only the internal layer is mapped and the map size stays 1. getCommonLayer then
                // sends every request to the internal layer, including /sso/external ones.
                if (mapSSOObjectsKeyIsSSOCookieName.get(uniqueSSOCookieName) != null) {
                    Trace.error("SSO - WARNING - Configuration File : " + fileServiceProviderConf.getPath() + " has an attribute "
                            + SSO_COOKIE_NAME_TAG + "that is present in another file. This MUST to be unique across all service-provider-*.xml files. This service will not be processed");
                    bUniqueRulePassed = false;
                }
                if (mapSSOObjectsKeyIsSSOClientEntityId.get(uniqueSSOClientEntityId) != null) {
                    Trace.error("SSO - WARNING - Configuration File : " + fileServiceProviderConf.getPath() + " has an attribute "
                            + SSO_ENTITY_ID_TAG + "that is present in another file. This MUST to be unique across all service-provider-*.xml files. This service will not be processed");
                    bUniqueRulePassed = false;
                }
                if (bUniqueRulePassed) {
                    mapSSOObjectsKeyIsSSOCookieName.put(ssoCommonLayer.getConfig().getServiceProviderConfiguration().getSessionIdCookieName(), ssoCommonLayer);
                    mapSSOObjectsKeyIsSSOClientEntityId.put(ssoCommonLayer.getConfig().getServiceProviderConfiguration().getEntityId(), ssoCommonLayer);
                }
                allSSOCommonLayerObjects.add(ssoCommonLayer);

                if (isExternal) {
                    SingleSignOn.setTokenStoreExternal(jerseyTokenStore, uniqueSSOCookieName);
                } else {
                    SingleSignOn.setTokenStore(jerseyTokenStore, uniqueSSOCookieName);
                }
            } catch (Exception ex) {
                // Any exception is logged and swallowed. The method returns null if the exception
                // came before the layer was built; otherwise it returns the layer as far as it was
                // registered.
                Trace.error("SSO - initialise - Exception caught during SSO initialization : ", ex);
            } finally {
                restoreDocBuilderProps(lprops);
            }
        } else {
            Trace.debug("SSO - Information only - The Service Provider Configuration file [" + fileServiceProviderConf.getPath() + "] was not processed");
        }
        return ssoCommonLayer;
    }

    /**
     * Handles the response from the SSO cycle
     *
     * @param containerRequestContext
     * @throws IOException
     */
    @Override
    @SuppressWarnings("ALL")
    public void filter(ContainerRequestContext containerRequestContext) throws IOException {

        // If the constructor never ran or cleanup has run, the request continues without SSO
        // processing and without an authentication.subject.id attribute.
        if (isSSOJerseyFilterInitialised) {
            // getHttpServletRequest buffers and reads the form body, so it must run before
            // anything else consumes the entity.
            JerseySSORequest ssoRequest = new JerseySSORequest(
                    getHttpServletRequest(containerRequestContext),
                    containerRequestContext);
            // setCharacterEncoding calls from the SSO layer are ignored on both wrappers, so the
            // servlet request and response keep their current encoding.
            JerseySSOResponse ssoResponse = new JerseySSOResponse(
                    new HttpServletResponseWrapper(response) {
                        @Override
                        public void setCharacterEncoding(String enc) {
                            // intentionally a no-op
                        }
                    },
                    containerRequestContext);

            SSOLocalProperties lprops = setLocalDocBuilderProps();
            try {
                // getCommonLayer returns null for an incomplete request, or when no layer was
                // loaded for the chosen route. That case fails the request instead of letting it
                // pass.
                SSOCommonLayer ssoCommonLayer = getCommonLayer(containerRequestContext);
                if (ssoCommonLayer == null) {
                    Trace.error("SSO - There are not enough details in the request to determine the COI. Throwing an Invalid SSO request");
                    throw new IOException("SSO - Invalid SSO request as there are not enough details in the request to determine the COI");
                }
                ssoRequest.setAttribute(SingleSignOn.getNameOfHeaderFieldStoringSSOCookieName(), ssoCommonLayer.getConfig().getServiceProviderConfiguration().getSessionIdCookieName());
                ssoCommonLayer.handle(ssoRequest, ssoResponse);
            } catch (IllegalArgumentException ex) {
                throw new IOException("SSO - Unsupported operation", ex);
            } finally {
                restoreDocBuilderProps(lprops);
            }

            // The layer's own response is sent here when it did not ask to forward to the
            // application, but the steps below still run.
            if (!ssoResponse.isForwardToApplication()) {
                ssoResponse.send();
            }

            // ThreadToken is state bound to the thread and filled by handle. It is cleared after
            // use so that a pooled thread does not carry one user's token into the next request.
            if (ThreadToken.get() != null) {
                /**
                 *  Successful processing of request with a token present
                 *  Add IDP attributes as a header on the request stored in a token only if they are present for this
                 * logged in user
                 */
                addMessagePropertiesFromIdpAttributes(ssoRequest);
                // The token's user name takes precedence over the subject NameID. For example,
                // with user name "u1" and NameID "n1" the attribute becomes "u1".
                boolean isUserNameLocated = false;
                // there is a valid username present in the attribute
                if (ThreadToken.get().getUserName() != null) {
                    ssoRequest.setAttribute("authentication.subject.id", ThreadToken.get().getUserName());
                    Trace.debug("SSO - Located username in the Name attribute. Value : " + ThreadToken.get().getUserName());
                    isUserNameLocated = true;
                }
                // there is a valid username present in the subject
                if (!isUserNameLocated && ThreadToken.get().getSubjectNameId() != null) {
                    ssoRequest.setAttribute("authentication.subject.id", ThreadToken.get().getSubjectNameId().getValue());
                    Trace.debug("SSO - Located username in the Subject Name Id attribute. Value : " + ThreadToken.get().getSubjectNameId().getValue());
                    isUserNameLocated = true;
                }
                if (!isUserNameLocated) {
                    // no username attribute is present; only log it
                    Trace.debug("SSO - No username was found in the SSO response");
                }
                // clear the thread token
                ThreadToken.set(null);
            } else {
                // On this path the subject attribute is set to the pseudo username supplied by
                // SingleSignOn rather than left unset.
                Trace.debug("SSO - no thread token set");
                // no thread token is present: mark the request with the pseudo username
                ssoRequest.setAttribute("authentication.subject.id",
                        SingleSignOn.getSSOPseudoUsernameIndicatingNoTokenForCookie());
            }
        } else {
            Trace.error("SSO - SSO Jersey Filter was not initialised");
        }
    }

    @Context
    HttpServletRequest request;
    @Context
    HttpServletResponse response;

    /**
     * Wraps the servlet request so that parameters are read from the buffered form entity.
     */
    private HttpServletRequestWrapper getHttpServletRequest(final ContainerRequestContext containerRequestContext) {
        // This needs Jersey's ContainerRequest. bufferEntity lets the body that is read here as a
        // Form still be read again by the resource method.
        ContainerRequest containerRequest = (ContainerRequest) containerRequestContext;
        containerRequest.bufferEntity();
        final Form form = containerRequest.readEntity(Form.class);
        final MultivaluedMap<String, String> formParams = form.asMap();
        return new HttpServletRequestWrapper(request) {
            @Override
            public void setCharacterEncoding(String enc) {
                // intentionally a no-op
            }

            @Override
            public String getParameter(String name) {
                // Values come only from the buffered form, and only when type and subtype are
                // application/x-www-form-urlencoded, whatever the charset parameter. For any other
                // media type, and for query parameters, getParameter returns null.
                if (MediaTypes.typeEqual(MediaType.APPLICATION_FORM_URLENCODED_TYPE, containerRequestContext.getMediaType())) {
                    return formParams.getFirst(name);
                }
                return null;
            }
        };
    }

    /***
     * return the fallback sso common object instance to process the request
     * based on the default.
     * In the event that the external object is not present, the main default
     * object is used
     * @param containerRequestContext this contains the request
     * @return the default Common SSO object instance for fallback purposes
     * if no external object is present, the common object is returned
     */
    private SSOCommonLayer getFallbackCommonLayer(ContainerRequestContext containerRequestContext) {
        // With exactly one layer loaded, that layer is returned; with none loaded, the final
        // return gives null. With both loaded, a path equal to a configured logoutRedirectUri
        // (ignoring case) selects that layer, with the internal one checked first. Anything else
        // falls through to the internal layer, including a null logoutRedirectUri, which throws
        // inside the try.
        if (ssoCommonLayerAPIMgrInternal == null && ssoCommonLayerExternal != null) {
            Trace.debug("SSO - defaulting to the fallback external API Portal SSO Common Object Instance. [getCommonLayer #6]");
            return ssoCommonLayerExternal;
        } else if (ssoCommonLayerExternal == null && ssoCommonLayerAPIMgrInternal != null) {
            Trace.debug("SSO - defaulting to the fallback internal API Manager SSO Common Object Instance. [getCommonLayer #6]");
            return ssoCommonLayerAPIMgrInternal;
        } else {
            try {
                // both objects exist
                // match the request path against each configuration's logoutRedirectUri
                String requestURIPath = ((ContainerRequest) containerRequestContext).getRequestUri().getPath();
                String externalLogoutRedirectUri = ssoCommonLayerExternal.getConfig().getServiceProviderConfiguration().getLogoutRedirectUri();
                String internalLogoutRedirectUri = ssoCommonLayerAPIMgrInternal.getConfig().getServiceProviderConfiguration().getLogoutRedirectUri();

                if (requestURIPath.compareToIgnoreCase(internalLogoutRedirectUri) == 0) {
                    Trace.debug("SSO - defaulting to the fallback internal API Manager SSO Common Object Instance - uri path matches against internal config logoutRedirectURI. [getCommonLayer #6]");
                    return ssoCommonLayerAPIMgrInternal;
                } else if (requestURIPath.compareToIgnoreCase(externalLogoutRedirectUri) == 0) {
                    Trace.debug("SSO - defaulting to the fallback external API Portal SSO Common Object Instance - uri path matches against external config logoutRedirectURI. [getCommonLayer #6]");
                    return ssoCommonLayerExternal;
                }
            } catch (Exception ex) {
                Trace.debug("SSO - Error calculating the default fallback SSO Common Object Instance. Ex: ", ex);
            }
        }
        Trace.debug("SSO - defaulting to the fallback API Manager SSO Common Object Instance. [getCommonLayer #6]");
        return ssoCommonLayerAPIMgrInternal;
    }

    /**
     * Get the Common Layer instance associated with the users request.
     * This may be given by the value of the SSO_CLIENT_ENTITYID_IN_REQ_HEADER request header.
     * IFF there is only one configuration file, there is no need to send a header in the
     * request to say which service provider configuration has been signed in to.
     * if there are internal and external sets of service-provider-* files, the header or
     * the session cookie is used to tell them apart.
     *
     * @param containerRequestContext this contains the request message as well as the associated
     *                                cookies, headers
     * @return the SSO Common Object instance. Needs to be protected against null value
     */
    private SSOCommonLayer getCommonLayer(ContainerRequestContext containerRequestContext) {
        String headerWithSSOClientEntityId = null;

        //Verify you have enough information in the request to determine the request type
        if (containerRequestContext == null || ((ContainerRequest) containerRequestContext).getHeaders() == null || ((ContainerRequest) containerRequestContext).getRequestUri() == null) {
            Trace.error("SSO - there is insufficient information in the request to indentify the SSO Common Layer Object. Hint: Check logs, check IDP setup, enable debug logging for SSO. [getCommonLayer #-1]");
            return null;
        }

        // These are substring tests, so a path such as "/api/sso/login/callback" also counts as an
        // internal login.
        boolean isSSOInternalLogin = (((ContainerRequest) containerRequestContext).getRequestUri().getPath().contains(SSO_INTERNAL_LOGIN_PATH));
        boolean isSSOInternalLogout = (((ContainerRequest) containerRequestContext).getRequestUri().getPath().contains(SSO_INTERNAL_LOGOUT_PATH));
        boolean isSSOexternalLoginOrLogout = (((ContainerRequest) containerRequestContext).getRequestUri().getPath().contains(SSO_EXTERNAL_PATH));

        String externalSPCookieName = ssoCommonLayerExternal == null ? "" : ssoCommonLayerExternal.getConfig().getServiceProviderConfiguration().getSessionIdCookieName();

        Trace.debug("SSO - Parameters - Request URI Path : " + ((ContainerRequest) containerRequestContext).getRequestUri().getPath() + " [getCommonLayer #0]");

        //Verify if the API Manager internal login is being tested
        if (isSSOInternalLogin || isSSOInternalLogout) {
            // The /login and /logout endpoints will always point to the service-provider.xml file and use the cookie associated with APIMGR.
            Trace.debug("SSO - returning internal SSO Common Object Instance associated with API Mgr [getCommonLayer #1]");
            // Login and logout paths always resolve to the internal layer. This is null when only
            // the external file was loaded.
            return ssoCommonLayerAPIMgrInternal;
        }

        //Verify if there is only one Single Sign On Client.
        if (mapSSOObjectsKeyIsSSOCookieName.size() == 1) {
            // there is only one sso registered: return it
            // note: the cookie name is unique across all of the service-provider*.xml files which
            // we read in the setup of the filter

            for (Map.Entry<String, SSOCommonLayer> entrySSOObject : mapSSOObjectsKeyIsSSOCookieName.entrySet()) {
                // This branch is reached only when exactly one layer is registered, so the first
                // entry is the only one.
                String keySSOObject = entrySSOObject.getKey();
                Object value = entrySSOObject.getValue();
                Trace.debug("SSO - returning SSO Common Object Instance associated with Service provider config value sessionIdCookieName [" + keySSOObject + "]. [getCommonLayer #2]");
                return (SSOCommonLayer) value;
            }
        } else if (ssoCommonLayerAPIMgrInternal != null && mapSSOObjectsKeyIsSSOCookieName.size() == 2 && isSSOexternalLoginOrLogout) {
            // only two config files have been loaded
            // and we are knocking on the door of external
            // return the external static object
            Trace.debug("SSO - returning SSO Common Object Instance associated with API Portal. Service provider config value sessionIdCookieName is [" + externalSPCookieName + "]. [getCommonLayer #3]");
            // This is reached only when the internal layer exists, two layers are registered and
            // the path contains /sso/external.
            return ssoCommonLayerExternal;
        }

        //Verify that there is a client ID in the request passed from the requester
        // this enables use to dynamically determine the sso common object instance for the request
        List<String> listHeadersWithSSOClientEntityId = containerRequestContext.getHeaders().get(SSO_CLIENT_ENTITYID_IN_REQ_HEADER);
        // Only the first SSOClient-ID header is used, and it must equal a registered entity id
        // exactly. An unknown or empty value falls through to cookie matching instead of failing.
        if (listHeadersWithSSOClientEntityId != null && listHeadersWithSSOClientEntityId.size() > 0) {
            // take what the requester gives us IF and only IF it actually matches one of the common layers
            headerWithSSOClientEntityId = listHeadersWithSSOClientEntityId.get(0);
            if (headerWithSSOClientEntityId != null && !headerWithSSOClientEntityId.isEmpty() && mapSSOObjectsKeyIsSSOClientEntityId.get(headerWithSSOClientEntityId) != null) {
                Trace.debug("SSO - Returning SSO Common Object Instance associated with SSOClient-ID [" + headerWithSSOClientEntityId + "]. [getCommonLayer #4]");
                return mapSSOObjectsKeyIsSSOClientEntityId.get(headerWithSSOClientEntityId);
            }
        }

        // There are multiple SSO Clients/Assertion Consumers/Service Provider/Web Browser SSO configurations in the
        // Service Provider XML Configuration in the Domain
        // We therefore need to extract the list of cookies for this request associated with the user
        Map<String, Cookie> cookiesMap = containerRequestContext.getCookies();
        // Cookie names are matched against registered names ignoring case. If cookies for several
        // configurations are present, HashMap iteration order decides which one wins.
        if (cookiesMap.size() > 0) {
            // there are cookies in the requests, so lets see if there are cookies that have the same name as the ones we may have stored
            // iterate over the cookies of interest
            for (Map.Entry<String, SSOCommonLayer> entrySSOObject : mapSSOObjectsKeyIsSSOCookieName.entrySet()) {
                String keySSOObject = entrySSOObject.getKey();
                Object value = entrySSOObject.getValue();
                for (String cookieName : cookiesMap.keySet()) {
                    if (cookieName.compareToIgnoreCase(keySSOObject) == 0) {
                        Trace.debug("SSO - returning SSO Common Object Instance associated with Service provider config value sessionIdCookieName [" + cookieName + "]. [getCommonLayer #5]");
                        return (SSOCommonLayer) value;
                    }
                }
            }
        }

        // Reached when neither the path, the header nor the cookies identified a layer.
        return getFallbackCommonLayer(containerRequestContext);

    }

    /**
     * Copies the IDP and mapped attributes of the current thread token onto the request as message properties.
     *
     * @param ssoRequest the request the attributes are set on
     */
    private void addMessagePropertiesFromIdpAttributes(JerseySSORequest ssoRequest) {
        // ThreadToken.get() must be non-null here; filter checks this before calling.
        List<AssertionAttribute> idpAttributes = ThreadToken.get().getIdpAttributes();
        Map<String, List<String>> mAttributes = ThreadToken.get().getMappedAttributes();
        AttributeExtractor attrExtractor = new AttributeExtractor(idpAttributes, mAttributes);
        Map<String, Object> allAttr = attrExtractor.getCollectedAttributes();
        for (String key : allAttr.keySet()) {
            ssoRequest.setAttribute(key, allAttr.get(key));
        }
    }

    //Collects message properties from the IDP assertion attributes and the mapped attributes.
    private class AttributeExtractor {
        private final List<AssertionAttribute> idpAttributes;
        private final Map<String, List<String>> mAttributes;
        /**
         * This map is filled once, in the constructor, and getCollectedAttributes returns the live
         * map.
         */
        private Map<String, Object> collectedAttributes = new HashMap<String, Object>();

        public AttributeExtractor(List<AssertionAttribute> idpAttributes, Map<String, List<String>> mAttributes) {
            this.idpAttributes = idpAttributes;
            this.mAttributes = mAttributes;
            extract();
        }

        private void extract() {
            // For each mapping, the assertion value is collected first and the mapped value second
            // under the same key, so a mapped value replaces the IDP value. For example, IDP role
            // "r1" and mapped role "r2" give authentication.subject.role = "r2".
            for (IdpAttributeToMessageProperty attributeMapping : IdpAttributeToMessageProperty.values()) {
                extractFromAssertions(attributeMapping);
                extractFromMap(attributeMapping);
            }
        }

        private void extractFromAssertions(IdpAttributeToMessageProperty attributeMapping) {
            if (idpAttributes == null || idpAttributes.size() == 0) {
                Trace.debug("SSO - There were no IDP attributes in the SSO Response");
                return;
            }
            List<AssertionAttribute> mAttributes = AssertionAttribute.findAttributeByName(attributeMapping.getIdpAttributeKey(), idpAttributes);
            if (mAttributes == null || mAttributes.isEmpty()) {
                Trace.debug("SSO - There were no IDP attribute for the attribute Key: " + attributeMapping.getIdpAttributeKey());
                return;
            }
            // Only the first assertion attribute with a matching name is used.
            List<String> listValues = mAttributes.get(0).getValues();
            extractFromList(attributeMapping, listValues);
        }

        private void extractFromMap(IdpAttributeToMessageProperty attributeMapping) {
            if (mAttributes == null || mAttributes.size() == 0) {
                Trace.debug("SSO - There were no Mapped attributes in the SSO Response");
                return;
            }
            Trace.debug("SSO - Number of mapped attributes in the SSO Response : " + mAttributes.size());
            List<String> listValues = mAttributes.get(attributeMapping.getIdpAttributeKey());
            extractFromList(attributeMapping, listValues);
        }

        private void extractFromList(IdpAttributeToMessageProperty attributeMapping, List<String> listValues) {
            final String value = buildMessagePropertyValueFromIdpAttributeValues(listValues, attributeMapping.mustBeAggregated());
            if (value != null) {
                collectedAttributes.put(attributeMapping.getMessagePropertyKey(), value);
                // Multiple distinct values are only logged, and only for organization and role;
                // the chosen value has already been stored.
                boolean debugMultipleValues = (getCountUniqueValues(listValues) > 1) &&
                        (attributeMapping.getIdpAttributeKey().equals(IdpAttributeToMessageProperty.ORGANIZATION.getIdpAttributeKey()) ||
                                attributeMapping.getIdpAttributeKey().equals(IdpAttributeToMessageProperty.ROLE.getIdpAttributeKey()));
                if (debugMultipleValues) {
                    Trace.debug("SSO - the logged in user had multiple " + attributeMapping.getIdpAttributeKey()
                            + "s. Forcing the user to have 1 " + attributeMapping.getIdpAttributeKey() + " - in this case : " + value);
                }
            }
        }

        /**
         * Returns 0 for both a null list and an empty list.
         */
        private int getCountUniqueValues(List<String> idpAttributeValues) {
            if (idpAttributeValues == null) {
                return 0;
            }
            Set<String> hsAttributeValues = new LinkedHashSet<String>();
            hsAttributeValues.addAll(idpAttributeValues);
            return hsAttributeValues.size();
        }

        private String buildMessagePropertyValueFromIdpAttributeValues(
                List<String> idpAttributeValues, boolean mustBeAggregated) {
            // Null or empty input yields null, which extractFromList treats as nothing to set.
            if (idpAttributeValues == null || idpAttributeValues.isEmpty()) {
                return null;
            }
            Set<String> hsAttributeValues = new LinkedHashSet<String>();
            hsAttributeValues.addAll(idpAttributeValues);
            // Duplicates are dropped in first-seen order before joining, so ["a","b","a"] gives
            // "a:b". Without aggregation the first raw value is kept, here "a". Every enum entry
            // currently has aggregation off.
            if (mustBeAggregated) {
                return String.join(":", hsAttributeValues);
            } else {
                return idpAttributeValues.get(0);
            }
        }

        public Map<String, Object> getCollectedAttributes() {
            return collectedAttributes;
        }

    }

    /***
     * Maps IDP attribute names to the message property keys set on the request.
     */
    private enum IdpAttributeToMessageProperty {
        /**
         * Entries are extracted in declaration order. Each message property key is distinct, so no
         * entry overwrites another.
         */
        MAIL("mail", "user.email", false),
        TELEPHONENUMBER("telephonenumber", "user.telephone.number", false),
        DESCRIPTION("description", "user.description", false),
        DEPARTMENT("department", "user.department", false),
        ROLE("role", "authentication.subject.role", false),
        ORGANIZATION("organization", "authentication.organization.name", false),
        ORGS2ROLE("orgs2Role", "orgs2Role", false),
        USERFULLNAME("userfullname", "user.userfullname", false);

        private String idpAttributeKey;
        private String messagePropertyKey;
        private boolean mustBeAggregated;

        IdpAttributeToMessageProperty(String idpAttributeKey,
                                      String messagePropertyKey, boolean mustBeAggregated) {
            this.idpAttributeKey = idpAttributeKey;
            this.messagePropertyKey = messagePropertyKey;
            this.mustBeAggregated = mustBeAggregated;
        }

        public String getIdpAttributeKey() {
            return idpAttributeKey;
        }

        public String getMessagePropertyKey() {
            return messagePropertyKey;
        }

        public boolean mustBeAggregated() {
            return mustBeAggregated;
        }
    }

    public class SSOLocalProperties extends Properties {
        /**
         * Each instance has its own ThreadLocal, so removeLocal clears the value only for the
         * calling thread and only on this instance.
         */
        private final ThreadLocal<Properties> localProperties =
                new ThreadLocal<Properties>() {
                    @Override
                    protected Properties initialValue() {
                        return new Properties();
                    }
                };

        public SSOLocalProperties(Properties properties) {
            super(properties);

        }

        @Override
        public String getProperty(String key) {
            // A thread-local value shadows the shared one for the calling thread only. Otherwise
            // the lookup falls through to the wrapped properties passed as defaults. For example,
            // a thread that set the factory key gets the Xerces class, while every other thread
            // gets the JVM value.
            String localValue = localProperties.get().getProperty(key);
            return localValue == null ? super.getProperty(key) : localValue;
        }

        public Object setThreadLocalProperty(String key, String value) {
            return localProperties.get().setProperty(key, value);
        }

        public void removeLocal() {
            localProperties.remove();
        }

        public Properties getDefaultProperties() {
            return defaults;
        }
    }


    /**
     * Sets some props locally for the current thread. The original properties are kept
     * as the defaults of the SSOLocalProperties instance returned by this method, which
     * can be used to restore them.
     *
     * @return the installed properties, backed by the properties prior to the set.
     */
    private SSOLocalProperties setLocalDocBuilderProps() {
        SSOLocalProperties lprops;
        synchronized (SSOJerseyFilter.class) {
            // This counts the threads currently between setLocalDocBuilderProps and
            // restoreDocBuilderProps. Only the first thread in swaps the JVM-wide system
            // properties for an SSOLocalProperties, and the others share that instance. Every call
            // must be paired with restoreDocBuilderProps, or the count never returns to zero and
            // the wrapper stays installed.
            if (installedLocalPropsUsers++ == 0) {
                Properties props = System.getProperties();
                // If an SSOLocalProperties is already installed, its defaults are unwrapped. This
                // stops wrappers from nesting and lets the final restore put back the plain
                // properties.
                if (props instanceof SSOLocalProperties) {
                    // make sure handle and processRequest can see the original properties
                    props = ((SSOLocalProperties) props).getDefaultProperties();
                }
                installedLocalProps = new SSOLocalProperties(props);
                System.setProperties(installedLocalProps);
            }
            // The DocumentBuilderFactory value set below is thread-local. Only this thread sees
            // the Xerces class, and other threads calling System.getProperty keep the original
            // value.
            lprops = installedLocalProps;
        }
        // required to force xerces usage
        lprops.setThreadLocalProperty(
                "javax.xml.parsers.DocumentBuilderFactory",
                "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl"
        );
        return lprops;
    }

    private void restoreDocBuilderProps(SSOLocalProperties lprops) {
        // The thread-local value belongs to this thread only, so it is dropped outside the lock
        // and before the count is decremented. The last thread out reinstalls the defaults
        // captured when the wrapper was installed.
        lprops.removeLocal();
        synchronized (SSOJerseyFilter.class) {
            if (--installedLocalPropsUsers == 0) {
                System.setProperties(lprops.getDefaultProperties());
                installedLocalProps = null;
            }
        }
    }

}
