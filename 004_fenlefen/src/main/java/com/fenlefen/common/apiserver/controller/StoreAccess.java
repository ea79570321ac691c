/*
 * Authenticates an HTTP request for the registry API and tracks the login through a server-side
 * session named by a cookie. The public constructor runs authenticate. It either logs in with
 * fresh credentials from the Authorization header or form fields, or resumes a stored unexpired
 * session, then refreshes the session and its cookie. The request is rejected with 401 when no
 * user results and with 403 when a requested role is not covered. A private constructor builds an
 * internal access object with a set role and no headers or session.
 */
package com.fenlefen.common.apiserver.controller;

import com.fenlefen.api.common.ForbiddenException;
import com.fenlefen.circuit.session.Session;
import com.fenlefen.circuit.session.SessionManager;
import com.fenlefen.common.Pair;
import com.fenlefen.common.apiserver.ClientRegistrySettings;
import com.fenlefen.common.apiserver.identity.BaseIdentityProvider;
import com.fenlefen.common.apiserver.model.User;
import com.fenlefen.http.BasicHTTPAuth;
import com.fenlefen.trace.Trace;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

public class StoreAccess extends AbstractStoreAccess {

    /**
     * User behind this access: set by login, restored from the session, or created directly for
     * internal access.
     */
    private User authenticatedUser;
    
    public StoreAccess(HttpHeaders headers, String requestRole, String credentialUser, String credentialPass){
        
        this.headers = headers;

        authenticate(credentialUser, credentialPass);
        
        if( null == userDn ) {
            // authentication required to even attempt accessing base
            throw webThrowServerError("Authorization required", Response.Status.UNAUTHORIZED);
        }
        if( null != requestRole && !hasMinRole(requestRole)) {
            throw webThrowServerError("No access to role "+requestRole, Response.Status.FORBIDDEN);
        }
    }

    // for internal operations
    public static StoreAccess internalWithRole(String role) {
        return new StoreAccess(role);
    }

    /**
     * Skips authenticate, so no headers, session or userDn are set; the user carries only the name
     * internal and the given role, which is what hasMinRole reads.
     */
    private StoreAccess(String role){
        authenticatedUser = new User();
        authenticatedUser.setName("internal");
        authenticatedUser.setRole(role);
    }

    public StoreAccess(HttpHeaders headers) {
      this(headers,null,null,null);
    }

    /**
     * Maps a user role to the roles it satisfies: admin satisfies admin and resourceowner, and
     * resourceowner satisfies only itself.
     */
    protected static final Map<String, Set<String>> roleTree;

    static {
        Map<String, Set<String>> init = new HashMap<>();
        init.put("admin", new HashSet<>(Arrays.asList("admin", "resourceowner")));
        init.put("resourceowner", new HashSet<>(Arrays.asList("resourceowner")));
        roleTree = Collections.unmodifiableMap(init);
    }

    @Override
    public User getAuthenticatedUser() {
        return authenticatedUser;
    }

    @Override
    public String getAuthenticatedUserDn() {
        return authenticatedUser.getDn();
    }

    @Override
    public void logout() {
        // Does nothing without a session cookie. Otherwise the value is URL-decoded before the
        // session is removed. The cookie is then overwritten with the value deleted and max age 0,
        // even when decoding fails, in which case the session field is kept.
        Map<String, Cookie> cookies = headers.getCookies();
        Cookie cookie = cookies.get(ClientRegistrySettings.getInstance().getCookieName());
        if( null != cookie ) {
            try {
                SessionManager.getInstance().remove(URLDecoder.decode(cookie.getValue(), "UTF-8"));
                session = null;
            } catch( UnsupportedEncodingException uee ) {
                Trace.error("Cannot url decode cookie");
            }
            setupClientRegistryCookie("deleted", 0);
        }
    }

    private void setupClientRegistryCookie(String cookieValue, int cookieMaxAge) {
        initializeCookie(ClientRegistrySettings.getInstance().getCookieName(),
                cookieValue,
                ClientRegistrySettings.getInstance().getCookiePath(),
                ClientRegistrySettings.getInstance().getCookieDomain(),
                "Session for Client Application Registry",
                cookieMaxAge,
                ClientRegistrySettings.getInstance().getCookieSecure(),
                ClientRegistrySettings.getInstance().getCookieHttpOnly());
    }

    @Override
    public boolean hasMinRole(String role) {
        // A null, empty or unlisted user role never passes. For example, an admin passes
        // hasMinRole("resourceowner"), while a resourceowner asking for admin fails because its
        // set holds only resourceowner.
        String authenticatedUserrole = getAuthenticatedUser().getRole();
        boolean isAuthenticatedRole = false;
        if (authenticatedUserrole !=null && !authenticatedUserrole.isEmpty()) {
            Set<String> userRole = roleTree.get(authenticatedUserrole);
            if( null != userRole) {
                isAuthenticatedRole = userRole.contains(role);
            }
            return isAuthenticatedRole;
        }
        return isAuthenticatedRole;
    }

    @Override
    public BaseApplicationController getApplicationController() {
        if( null == applicationController ) {
            applicationController = new BaseApplicationController(this);
        }
        return applicationController;
    }

    @Override
    protected String authenticate(String credentialUser, String credentialPass) {
        
        
        // Without headers there is no cookie or Authorization header to read, so the request is
        // refused with 401.
        if(headers == null ){
            // authentication required to even attempt accessing base
            throw webThrowServerError("Authorization required", Response.Status.UNAUTHORIZED);
        }
        Pair<String, String> credentials = getCredentials(credentialUser, credentialPass);
        // Credentials present means a new login, which takes precedence over any existing session.
        boolean freshLogin = credentials != null;
        
        String sessionId = getCurrentSessionId();
        if(sessionId != null)
            this.session = SessionManager.getInstance().get(sessionId);
        
        // The else branch covers no credentials with either no session or an expired one; it
        // clears the cookie and returns null.
        if( (null != session  && !session.hasExpired()) || freshLogin) {
            if( freshLogin ) {
                // Ends the current session first so that, once session is cleared,
                // createOrUpdateSession issues a fresh session ID.
                logout(); //destroy any existing session
                try {
                    authenticatedUser = new BaseIdentityProvider(headers.getRequestHeaders(), credentials.left, credentials.right).authenticate();
                    userDn = authenticatedUser.getName();
                    credentialUser = userDn;
                } catch( ForbiddenException fe ) {
                    // Bad credentials surface as 401 rather than as the provider's forbidden
                    // error.
                    throw webThrowServerError("Invalid user or password", Response.Status.UNAUTHORIZED);
                }
            }
            // either this is new login, or request with valid session
            
            createOrUpdateSession(sessionId);
            
            // After a login the user is stored in the session. On a resumed session the user and
            // userDn are read back from it; a session without a stored user leaves userDn null,
            // which the constructor turns into 401.
            if( null != userDn ) {
                session.putValue("authentication.subject.id", authenticatedUser);
            } else if( null != session ) {
                authenticatedUser = (User) session.getValue("authentication.subject.id");
                if( null != authenticatedUser ) {
                    userDn = authenticatedUser.getId();
                } else { // TODO: probably should fail with internal, session does not have the valid information
                    userDn = null;
                }
            }
        } else {
            // session expired
            setupClientRegistryCookie("deleted", 0);
            userDn = null; // pretend not to be logged in
        }  
        return userDn;
    }
    
    /**
     * Expiry is now plus the configured cookie max age in seconds. The 1000L factor makes the
     * product a long, so a max age of 3600 puts expiry 3,600,000 ms ahead without int overflow.
     * The cookie is reissued with the same ID and max age, so each authenticated request extends
     * the session.
     */
    private void createOrUpdateSession(String sessionId) {
	 
        int maxAge = ClientRegistrySettings.getInstance().getCookieMaxAge();
        long expiration = System.currentTimeMillis() +  maxAge* 1000L;
        if( null == session ) { // fresh login 
            // A new session gets a random UUID, replacing the sessionId passed in.
            sessionId = UUID.randomUUID().toString();
            session = new Session(expiration);
        } else { // already logged in
            session.setExpiryTime(expiration);
        }
    
        SessionManager.getInstance().put(sessionId, session); // put - for reference and blind overwrite
        setupClientRegistryCookie(sessionId, maxAge);
    }
    
    /**
     * An Authorization header, when present, overrides the form-based user and password, and only
     * its first value is used. Returns null unless both user and password are non-null, which
     * authenticate reads as no fresh login.
     */
    private Pair<String, String> getCredentials( String formBasedUser, String formBasedPass) {
        
        List<String> authHeaders = headers.getRequestHeader(HttpHeaders.AUTHORIZATION);
        String authHeader = (authHeaders!=null && authHeaders.size()>0)?authHeaders.get(0):null;
        String user = formBasedUser, pass=formBasedPass;
        
        if(authHeader != null){
            BasicHTTPAuth auth = new BasicHTTPAuth(authHeader, "clientregistry");
            user = auth.user;
            pass = auth.pass;
        }
        return (user != null && pass != null) ? new Pair(user, pass) : null;
    }

    /**
     * Returns the raw cookie value without URL-decoding, or null when the cookie is absent.
     */
    private String getCurrentSessionId() {
        Map<String, Cookie> cookies = headers.getCookies();
        Cookie sessionCookie = cookies.get(ClientRegistrySettings.getInstance().getCookieName());
        String sessionId = null;
        if( null != sessionCookie ) {
            sessionId = (null != sessionCookie) ? sessionCookie.getValue() : null;
        }
        return sessionId;
    }
}
