/*
 * Performs LDAP directory work for one configured profile entity: testing the connection, reading
 * certificates and CRLs, running searches, and finding a user with optional password checking.
 * Every constructor goes through makeParams, which builds a JNDI environment from the profile's
 * fields, the system settings and optional property entities, and wraps it with an optional SSL
 * socket factory in a ContextCache that the instance keeps for its lifetime. Each directory
 * operation is an anonymous InContext subclass built on that cache, whose invoke method receives a
 * DirContext when run() is called. checkUserExists chains a search, result parsing through the
 * getSearchAttributes overloads and, when authentication is needed, loginUser and bindAsUser,
 * which binds through its own context built from a copy of the cached environment.
 */
package com.fenlefen.common.ldap;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.dwe.SettingStore;
import com.fenlefen.dwe.SystemSettings;
import com.fenlefen.el.LdapSearchResultResolver;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.security.CertFactories;
import com.fenlefen.security.auth.UsernameAuthN;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.X509KeyManager;

import org.apache.commons.lang.StringUtils;

public class LdapLookup {
    private static final java.lang.String CACERTIFICATEBINARY = "cacertificate;binary";
    private static final java.lang.String CACERTIFICATE = "cacertificate";
    private static final java.lang.String USERCERTIFICATEBIN = "usercertificate;binary";
    private static final java.lang.String USERCERTIFICATE = "usercertificate";
    private static final java.lang.String CRLBINARY = "certificateRevocationList;binary";
    private static final java.lang.String CRLCONST = "certificateRevocationList";
    /**
     * Sentinel text returned by getAttributeValue when a value cannot be read as text;
     * getAttribute turns it into a NamingException.
     */
    private static final String ERROR_READING_VALUE = "ERROR_READING_VALUE";
    /**
     * Prefix used to detect iPlanet-style bind names in the configured user name, and prepended to
     * user bind names in bindAsUser.
     */
    private static final String IPLANET_DNAME_STARTS = "dn:";
    /**
     * Built once by makeParams in the constructor and shared by every InContext operation of this
     * instance until release() is called.
     */
    private final ContextCache contextCache;
    private final String profileName;
    /**
     * True only for profiles using the auth id at index 2 whose configured userName starts with
     * "dn:", which makes bindAsUser prefix user DNs the same way.
     */
    private final boolean isIplanet;
    /**
     * True when the profile uses the auth id whose branch in makeParams logs anonymous
     * authentication; bindAsUser then switches its bind to SIMPLE.
     */
    private final boolean isAnonymous;
    private final LdapSearchFilterEscaper escaper = new LdapSearchFilterEscaper();
    
    /**
     * The shorter constructors only fill in null for the missing credentials or search base and
     * delegate, so all instances are set up in one place.
     */
    public LdapLookup(EntityStore es, Entity e, PasswordCipher cipher) throws EntityStoreException {
    	this(es, e, cipher, (String)null);
    }

    public LdapLookup(EntityStore es, Entity e, PasswordCipher cipher, String searchBase) throws EntityStoreException {
    	this(es, e, cipher, (PersonalInfo)null, searchBase);
    }

    public LdapLookup(EntityStore es, Entity e, PasswordCipher cipher, PersonalInfo credentials) throws EntityStoreException {
    	this(es, e, cipher, credentials, (String)null);
    }
    
    public LdapLookup(EntityStore es, Entity e, PasswordCipher cipher, PersonalInfo credentials, String searchBase) throws EntityStoreException {
        this.profileName = e.getStringValue("name");
        this.contextCache = makeParams(es, e, cipher, credentials,searchBase);
        // The auth type is read back from the built environment, where makeParams stored it
        // upper-cased; equalsIgnoreCase makes that casing irrelevant to the flags below.
        String authtype = (String)this.contextCache.getEnv().get("java.naming.security.authentication");
        this.isAnonymous = authtype.equalsIgnoreCase(LDAPConstants.LDAP_AUTH_IDS[1]);
        this.isIplanet = (authtype.equalsIgnoreCase(LDAPConstants.LDAP_AUTH_IDS[2]) && e.getStringValue("userName").startsWith(IPLANET_DNAME_STARTS));
    }
    
    /**
     * Same as the main constructor, but custom environment properties from params are applied and
     * no search base is passed, so makeParams receives null for it.
     */
    public LdapLookup(EntityStore es, Entity e, PasswordCipher cipher, PersonalInfo credentials, Collection<Entity> params) throws EntityStoreException {
        this.profileName = e.getStringValue("name");
        this.contextCache = makeParams(es, e, cipher, credentials, params);
        String authtype = (String)this.contextCache.getEnv().get("java.naming.security.authentication");
        this.isAnonymous = authtype.equalsIgnoreCase(LDAPConstants.LDAP_AUTH_IDS[1]);
        this.isIplanet = (authtype.equalsIgnoreCase(LDAPConstants.LDAP_AUTH_IDS[2]) && e.getStringValue("userName").startsWith(IPLANET_DNAME_STARTS));
    }
    
    /**
     * Returns dflt both when the field cannot be read (any exception) and when its value is below
     * min; for example a cacheTimeout of 1000 with min 2000 yields 300000.
     */
    private static int getInt(Entity e, String field, int dflt, int min) {
        try {
            int i = e.getIntegerValue(field);
            if (i < min)
                return dflt; 
            return i;
        } catch (Exception ex) {
            return dflt;
        } 
    }
    
    /**
     * Client certificate authentication is offered only when creds is non-null; otherwise the key
     * manager stays null.
     */
    private static CustomSocketFactory makeFactory(Credentials creds) {
        X509KeyManager keyManager = null;
        if (creds != null)
            keyManager = new SSLKeyManager(creds.chain, creds.key); 
        FenlefenTrustManager trustManager;
        try {
            trustManager = new FenlefenTrustManager();
        } catch (Exception ex) {
            Trace.error("Error creating trust mananger. Will default to JRE trust manager.", ex);
            trustManager = null;
        } 
        return new CustomSocketFactory(keyManager, trustManager);
    }
    
    public static ContextCache makeParams(EntityStore es, Entity e, PasswordCipher cipher, PersonalInfo credentials) throws EntityStoreException { 
    	return makeParams(es, e,cipher,credentials,(String)null);
    }

    public static ContextCache makeParams(EntityStore es, Entity e, PasswordCipher cipher, PersonalInfo credentials, String searchBase) throws EntityStoreException { 
        return makeParams(es, e,cipher,credentials,(Collection<Entity>)null,searchBase);
    }
    
    public static ContextCache makeParams(EntityStore es, Entity e, PasswordCipher cipher, PersonalInfo credentials, Collection<Entity> params) throws EntityStoreException {
    	return makeParams(es,e,cipher,credentials,params,null);
    }
    
    /**
     * Assembles the JNDI environment in order: SSL socket settings, provider and timeouts from
     * system settings, URL and auth type, bind principal and decrypted password for the
     * authenticated types, then ContextCache creation, then custom and child-entity properties.
     */
    public static ContextCache makeParams(EntityStore es, Entity e, PasswordCipher cipher, PersonalInfo credentials, Collection<Entity> params, String searchBase) throws EntityStoreException {
        Hashtable<String, Object> env = new Hashtable<String, Object>(); 
        String url = e.getStringValue("url");
        String authtype = e.getStringValue("authType");
        String username = e.getStringValue("userName");
        byte[] password = e.getBinaryValue("password");
        String authRealm = e.getStringValue("authRealm");
        CustomSocketFactory factory = null;
        // An explicit PersonalInfo takes precedence over the profile's sslCertificate reference;
        // if neither is present, SSL is still used but without a client certificate.
        if (e.getBooleanValue("sslEnabled")) { 
            Credentials creds = null;
            if (credentials != null) {
            	creds = Credentials.getFenlefenCredentials(credentials);
            } else {
            	ESPK ref = e.getReferenceValue("sslCertificate");
            	if(ref != EntityStore.ES_NULL_PK)
            		creds = Credentials.getFenlefenCredentials(ref);
            }
            // JNDI is given the factory's class name here, while the configured factory instance
            // itself goes to the ContextCache.
            env.put("java.naming.ldap.factory.socket", CustomSocketFactory.class.getName());
            env.put("java.naming.security.protocol", "ssl");
            factory = makeFactory(creds);
        } 
        // Without system settings the Sun LDAP provider and 30000 ms timeouts are used; with
        // settings the provider has no default, so an unset or empty value fails here.
        SettingStore settings = SystemSettings.getInstance();
        String serviceProvider =
            (settings == null) ? "com.sun.jndi.ldap.LdapCtxFactory" : settings.getSetting("ldapServiceProvider");
        if (serviceProvider == null || serviceProvider.equals(""))
            throw new EntityStoreException("No ldap service provider set"); 
        String connectTimeOut = (settings == null) ? "30000" : settings.getSetting("sunLdapConnectTimeout", "30000");
        String idleTimeOut = (settings == null) ? "30000" : settings.getSetting("idletimeout", "30000");
        // The "idletimeout" setting becomes the JNDI read timeout, and "sunLdapConnectTimeout"
        // becomes the connect timeout.
        env.put("com.sun.jndi.ldap.read.timeout", idleTimeOut); 
        env.put("com.sun.jndi.ldap.connect.timeout", connectTimeOut);
        env.put("java.naming.factory.initial", serviceProvider); 
        env.put("java.naming.provider.url", url);
        // Stored upper-cased, so any casing in the profile is normalised before JNDI sees it.
        env.put("java.naming.security.authentication", authtype.toUpperCase());
        if (authtype.equalsIgnoreCase(LDAPConstants.LDAP_AUTH_IDS[1])) {
            Trace.debug("Anonymous authentication type, no authentication needed");
        } else if (authtype.equalsIgnoreCase(LDAPConstants.LDAP_AUTH_IDS[3]) || authtype.equalsIgnoreCase(LDAPConstants.LDAP_AUTH_IDS[2])) {
            env.put("java.naming.security.principal", username);
        	String decryptedPassword = null;
            {
            	try {
					// The stored password is decrypted with the supplied cipher and decoded as
					// UTF-8; a GeneralSecurityException is rethrown as EntityStoreException so a
					// bad key stops construction.
					decryptedPassword = new String(cipher.decrypt(password),"utf-8");
				}
				catch(GeneralSecurityException jse) {
	                EntityStoreException naming = new EntityStoreException("cannot decrypt password", jse);
	                naming.initCause(jse);
	                throw naming;

				}
				catch (UnsupportedEncodingException uex) {
					Trace.error(uex);
				}
            }
            env.put("java.naming.security.credentials", decryptedPassword);
            // A SASL realm is set only when the profile holds a non-empty one.
            if (authRealm != null && authRealm.length() > 0)
                env.put("java.naming.security.sasl.realm", authRealm); 
        } 
        // Cache size defaults to 8 when missing or below 1, and the timeout to 300000 when missing
        // or below 2000.
        ContextCache cache = new ContextCache(getInt(e, "cacheSize", 8, 1), 
        		
        		getInt(e, "cacheTimeout", 300000, 2000), factory, env,searchBase);
        // These entries go into the same Hashtable object already handed to the ContextCache,
        // after it was built.
        if (params != null && !params.isEmpty()) {
        	Trace.debug("setting LDAPLookup environment properties from custom list: " +params);
        	for (Entity prop : params) {
        		String name = prop.getStringValue("name");
        		String value = prop.getStringValue("value");
        		Trace.debug("Setting LDAPLookup environment property '" + name + "'='" + value + "' for url " + url);
        		env.put(name, value);
        	}
        }
        // Child "Property" entities are applied after the custom params, so when both define a
        // name the child entity's value is the one left in env; unsaved entities without a primary
        // key are skipped.
        if (e.getPK() != null && !e.getPK().equals(EntityStore.ES_NULL_PK)) {
            for (ESPK propertyKey : es.listChildren(e.getPK(), es.getTypeForName("Property"))) {
            	Entity prop = es.getEntity(propertyKey);
            	String name = prop.getStringValue("name");
            	String value = prop.getStringValue("value");
                Trace.debug("Setting LDAPLookup environment property '" + name + "'='" + value + "' for url " + url);
                env.put(name, value);
            }
        }
        return cache;
    }
    
    public String getName() {
        return this.profileName;
    }
    
    /**
     * Synchronized so that concurrent release calls on the same instance run one at a time.
     */
    public synchronized void release() {
        if (this.contextCache != null)
            this.contextCache.releaseAll(); 
    }
    
    /**
     * Checks connectivity by running a base-object search (scope 0) on the empty name; the results
     * are only logged, so success means the context was obtained and the server accepted the
     * search.
     */
    public void testcon() throws NamingException {
        (new InContext<Object>(this.contextCache) {
                public Object invoke(DirContext local_ctx) throws NamingException {
	                SearchControls ctls = new SearchControls();
	                ctls.setSearchScope(0);
	                NamingEnumeration<SearchResult> names = local_ctx.search("", "objectClass=*", ctls);
	                Trace.info("got results: " + names);
					return null;	                
                }
            }).run();
    }
    
    /**
     * Tries the binary-tagged user certificate attribute first and the plain one only if the first
     * returns nothing.
     */
    public List<X509Certificate> getUserCertificates(final String dName, final CertificateFactory factory) throws NamingException {
        String[] attribNames = { "usercertificate;binary", "usercertificate" };
        return getCertificates(dName, attribNames, factory);
    }
    
    public List<X509Certificate> getCACertificates(final String dName, final CertificateFactory factory) throws NamingException {
        String[] attribNames = { "cacertificate;binary", "cacertificate" };
        return getCertificates(dName, attribNames, factory);
    }
    
    /**
     * attribNames must hold two entries: the preferred attribute and a fallback read only when the
     * preferred one yields no attributes at all.
     */
    private List<X509Certificate> getCertificates(final String dName, final String[] attribNames, final CertificateFactory factory) throws NamingException {
        return (new InContext<List<X509Certificate>>(this.contextCache) {
                public List<X509Certificate> invoke(DirContext local_ctx) throws NamingException {
                    List<X509Certificate> x509Vector = new ArrayList<X509Certificate>();
                    Attributes attrs = null;
                    attrs = local_ctx.getAttributes(dName, new String[] { attribNames[0] });
                    if (attrs.size() == 0)
                        attrs = local_ctx.getAttributes(dName, new String[] { attribNames[1] }); 
                    Trace.debug("The no of certificate attributes returned is " + attrs.size());
                    NamingEnumeration<? extends Attribute> enu = attrs.getAll();
                    while (enu.hasMore()) {
                        Attribute attrib = enu.next();
                        NamingEnumeration<?> enumAttrib = attrib.getAll();
                        while (enumAttrib.hasMore()) {
                            try {
                                // Each value is expected to be DER or PEM bytes; a value that
                                // fails to decode, or is not a byte[], is logged and skipped, so
                                // the list may be shorter than the values present or empty.
                                x509Vector.add((X509Certificate)factory.generateCertificate(new ByteArrayInputStream((byte[])enumAttrib.next())));
                            } catch (Throwable t) {
                                Trace.error("cannot add X509 certificate from directory", t);
                            } 
                        } 
                    } 
                    return x509Vector;
                }
            }).run();
    }
    
    /**
     * Works like getCertificates but for revocation lists, always parsing with the shared default
     * CRL factory instead of a caller-supplied one.
     */
    public List<X509CRL> getCRL(final String dName) throws NamingException {
        return (new InContext<List<X509CRL>>(this.contextCache) {
                public List<X509CRL> invoke(DirContext local_ctx) throws NamingException {
                    Attributes attrs = null;
                    List<X509CRL> crlVector = new ArrayList<X509CRL>();
                    attrs = local_ctx.getAttributes(dName, new String[] { "certificateRevocationList;binary" });
                    if (attrs.size() == 0)
                        attrs = local_ctx.getAttributes(dName, new String[] { "certificateRevocationList" }); 
                    Trace.debug("The no of crl attributes for the lookup is " + attrs.size());
                    NamingEnumeration<? extends Attribute> enu = attrs.getAll();
                    CertificateFactory certificatefactory = CertFactories.defaultCRLFactory;
                    while (enu.hasMore()) {
                        Attribute attrib = enu.next();
                        NamingEnumeration<?> enumAttrib = attrib.getAll();
                        while (enumAttrib.hasMore()) {
                            try {
                                byte[] cert = (byte[])enumAttrib.next();
                                // Decoding failures are logged per value and skipped, so one bad
                                // CRL does not hide the others.
                                X509CRL crlObject = (X509CRL)certificatefactory.generateCRL(new ByteArrayInputStream(cert));
                                crlVector.add(crlObject);
                            } catch (Throwable t) {
                                Trace.error("cannot decode X509 CRL from directory: ", t);
                            } 
                        } 
                    } 
                    return crlVector;
                }
            }).run();
    }
    
    /**
     * Converts the configured scope number with getScope and requests only the given attributes; a
     * null attributes array leaves the SearchControls default, which returns all attributes.
     */
    protected NamingEnumeration<SearchResult> search(String base, String filter, final String[] filterValues, int scope, final String[] attributes) throws NamingException {
        int searchScope = getScope(scope);
        final SearchControls ctls = new SearchControls();
        ctls.setSearchScope(searchScope);
        if (attributes != null)
            ctls.setReturningAttributes(attributes); 
        return search(base, filter, filterValues, ctls);
    }
    // Maps the configured scope (1 = object, 2 = one level, else subtree) to a SearchControls scope.
    private int getScope(int scope) {
        int searchScope;
        // For example a configured scope of 2 becomes SearchControls.ONELEVEL_SCOPE (1); 0, 3 or
        // any other value becomes SUBTREE_SCOPE (2).
        if (scope == 1) {
            searchScope = 0;
        } else if (scope == 2) {
            searchScope = 1;
        } else {
            searchScope = 2;
        } 
        return searchScope;
    }
    
    /**
     * filterValues are passed to DirContext.search as filter arguments, so placeholders like {0}
     * in the filter are replaced by those values with LDAP filter escaping.
     */
    public NamingEnumeration<SearchResult> search(final String base, final String rawFilter, final String[] filterValues, final SearchControls ctls) throws NamingException {
        // A null or empty filter is replaced by one matching every entry.
        final String filter = (rawFilter != null && !rawFilter.equals("")) ? rawFilter : "(objectClass=*)";
         if (Trace.isDebugEnabled()) {
         Trace.debug("LDAP query {");
         Trace.indentEnter();
         // The try/finally restores trace indentation even if logging a value throws.
         try {
         Trace.debug("base: " + base);
         Trace.debug("filter: " + filter);
         if (filterValues != null)
         for (int i = 0; i < filterValues.length; i++)
         Trace.debug("filterValues[" + i + "]: " + filterValues[i]);  
         Trace.debug("scope: " + getScopeAsString(ctls.getSearchScope()));
         } finally {
         Trace.indentLeave();
         Trace.debug("}");
         } 
         } 
        return (new InContext<NamingEnumeration<SearchResult>>(this.contextCache) {
                public NamingEnumeration<SearchResult> invoke(DirContext methodCtx) throws NamingException {
                    return methodCtx.search(base, filter, filterValues, ctls);
                }
            }).run();
    }
    /**
     * Any scope outside 0 to 2 is reported as "object".
     */
    protected String getScopeAsString(int scope) {
        switch (scope) {
            case 0:
                return "object";
            case 1:
                return "one level";
            case 2:
                return "subtree";
        } 
        return "object";
    }
    
    /**
     * Finds a user by name under a search base, optionally verifies the password by binding as
     * each match, and returns the chosen entry's attributes; the login value is under loginAttrib,
     * or under "LOGIN_ATTRIBUTE" as the entry's DN when isAuthNAttribEmpty is true.
     */
    public Properties checkUserExists(final UsernameAuthN.UserCredentials userCredentials, final String mainSearchBase, final String searchClass, final String searchAttrib, final String loginAttrib, final String authzAttrib, final boolean useSearchAttrInBase, final boolean hasToAuthN, final boolean isAuthNAttribEmpty, final boolean isAuthZAttribEmpty) throws NamingException {
        String escapedUsername = this.escaper.encode(userCredentials.getUsername(), true);
        final String resolvedSearchBase;
        final String resolvedSearchFilter;
        // With the attribute in the base, e.g. searchAttrib "uid", user "jdoe" and base
        // "ou=people,dc=x", the base becomes "uid=jdoe,ou=people,dc=x" and the filter only checks
        // objectClass; otherwise the filter is "(&(objectClass=...)(uid=jdoe))" under the main
        // base.
        if (useSearchAttrInBase) {
            resolvedSearchBase = MessageFormat.format("{0}={1},{2}", new Object[] { searchAttrib, escapedUsername, mainSearchBase });
            resolvedSearchFilter = MessageFormat.format("(objectClass={0})", new Object[] { searchClass });
        } else {
            resolvedSearchBase = mainSearchBase;
            resolvedSearchFilter = MessageFormat.format("(&(objectClass={0})({1}={2}))", new Object[] { searchClass, searchAttrib, escapedUsername });
        } 
        if (Trace.isDebugEnabled()) {
            Trace.debug("LDAP search base: " + resolvedSearchBase);
            Trace.debug("LDAP search filter: " + resolvedSearchFilter);
        } 
        Properties endUser = null;
        String userName = userCredentials.getUsername();
        Trace.debug("Checking if user '" + userName + "' exists in LDAP");
        String[] returnAttribs = null;
        // Chooses the attributes to fetch: only the authz attribute when no password check is
        // needed or no login attribute is set, otherwise the login attribute plus the authz
        // attribute when it differs; an empty array asks the server for no attributes.
        if (!hasToAuthN) {
            if (isAuthZAttribEmpty) {
                returnAttribs = new String[0];
            } else {
                returnAttribs = new String[] { authzAttrib };
            } 
        } else if (isAuthNAttribEmpty) {
            if (isAuthZAttribEmpty) {
                returnAttribs = new String[0];
            } else {
                returnAttribs = new String[] { authzAttrib };
            } 
        } else if (!isAuthZAttribEmpty && !authzAttrib.equals(loginAttrib)) {
            returnAttribs = new String[] { loginAttrib, authzAttrib };
        } else {
            returnAttribs = new String[] { loginAttrib };
        } 
        final SearchControls ctls = new SearchControls();
        if (Trace.isDebugEnabled()) {
            StringBuffer attrsAsString = new StringBuffer();
            for (int j = 0; j < returnAttribs.length; j++) {
                attrsAsString.append(returnAttribs[j]);
                if (j < returnAttribs.length - 1)
                    attrsAsString.append(" ,"); 
            } 
            Trace.debug("The attributes that are requested to be returned as part of the search: '" + attrsAsString.toString() + "'");
        } 
        ctls.setReturningAttributes(returnAttribs);
        // Always a subtree search, whatever scope the profile uses elsewhere.
        ctls.setSearchScope(2);
        NamingEnumeration<SearchResult> results = (new InContext<NamingEnumeration<SearchResult>>(this.contextCache) {
                public NamingEnumeration<SearchResult> invoke(DirContext ctx) throws NamingException {
                    return ctx.search(resolvedSearchBase, resolvedSearchFilter, ctls);
                }
            }).run();
        List<Properties> userSearchAttributes = null;
        // Without a login attribute the entry DN is used as the login value, so the DN-based
        // parser is chosen; otherwise the requested attribute values are parsed.
        if (isAuthNAttribEmpty) {
            userSearchAttributes = getSearchAttributes(results, resolvedSearchBase, authzAttrib, isAuthZAttribEmpty);
        } else {
            userSearchAttributes = getSearchAttributes(returnAttribs, results);
        } 
        // With authentication, loginUser decides which entry wins; without it, exactly one search
        // result must come back or a NamingException names the problem.
        if (hasToAuthN) {
            if (isAuthNAttribEmpty) {
                endUser = loginUser(userSearchAttributes, "LOGIN_ATTRIBUTE", userCredentials.getPassword());
            } else {
                endUser = loginUser(userSearchAttributes, loginAttrib, userCredentials.getPassword());
            } 
        } else {
            if (userSearchAttributes == null)
                throw new NamingException("User '" + userName + "' returned no LDAP search results"); 
            int size = userSearchAttributes.size();
            if (size == 0)
                throw new NamingException("User '" + userName + "' returned by LDAP empty search results"); 
            if (size > 1)
                throw new NamingException("More than one user '" + userName + "' returned by LDAP for the search condition"); 
            endUser = userSearchAttributes.get(0);
        } 
        // When an authz attribute is configured, the chosen entry must carry a non-empty value for
        // it, even after a successful bind.
        if (!isAuthZAttribEmpty) {
            String authZAttribValue = endUser.getProperty(authzAttrib);
            if (authZAttribValue == null || authZAttribValue.equals(""))
                throw new NamingException("No Authorization Attribute '" + authzAttrib + "' found for user in LDAP Server"); 
        } 
        return endUser;
    }
    
    /**
     * Writes one asterisk per character, so logs show the password length but not its content; a
     * null password is shown as "null".
     */
    String maskPassword(char[] password) {
	    if (password == null)
	        return "null"; 
	    StringBuilder builder = new StringBuilder();
	    for (int i = 0; i < password.length; i++)
	   	builder.append("*"); 
	    return builder.toString();
    }
    
    /**
     * Binds as every entry that has a non-empty login value and counts successes; exactly one must
     * succeed, so two entries that both accept the password fail with "got 2", as does a list
     * where none succeeds.
     */
    private Properties loginUser(List<Properties> attributeValues, String loginAttrib, char[] userPass) throws NamingException {
        int noOfUserAuthenticated = 0;
        Properties authenticatedUser = null;
        for (int i = 0; i < attributeValues.size(); i++) {
            Properties prop = attributeValues.get(i);
            Trace.debug("Search results from LDAP: " + prop.toString());
            String dname = prop.getProperty(loginAttrib);
            if (dname != null && !dname.equals("")) {
                try {
                    Trace.debug("The search results from LDAP contains the attribute to be used for login: '" + loginAttrib + "', with value " + dname);
                    Trace.debug("loginUser - dname to be used: " + dname);
                    bindAsUser(dname, userPass);
                    authenticatedUser = prop;
                    noOfUserAuthenticated++;
                    continue;
                } catch (ServiceUnavailableException e) {
                    Trace.error("LDAP service is not available", e);
                    throw e;
                } catch (CommunicationException e) {
                    Trace.error("unable to communicate with LDAP", e);
                    throw e;
                } catch (NamingException ne) {
                    Trace.debug("Failed to login into LDAP with the username '" + dname + "'", ne);
                } 
                continue;
            } 
            Trace.debug("The search results from LDAP do not contain the attribute to be used for login: '" + loginAttrib + "'");
        } 
        if (noOfUserAuthenticated != 1)
            throw new NamingException("failed to authenticate exactly one user (got " + noOfUserAuthenticated + ")"); 
        return authenticatedUser;
    }
    
    /**
     * Succeeds only if the directory accepts the bind; any rejection reaches the caller as a
     * NamingException from the context constructor.
     */
    private void bindAsUser(String dName, char[] password) throws NamingException {
        if (this.isIplanet)
            dName = IPLANET_DNAME_STARTS + dName; 
        Trace.debug("Attempting to login to LDAP as the user: '" + dName + "' with password " + maskPassword(password));
        // The cached environment is copied so the user's principal and password never replace the
        // service account's settings in the shared cache.
        Hashtable<String, Object> enviornment = new Hashtable<String, Object>(this.contextCache.getEnv());
        if (this.isAnonymous)
            enviornment.put("java.naming.security.authentication", "SIMPLE"); 
        enviornment.put("java.naming.security.principal", dName);
        enviornment.put("java.naming.security.credentials", password);
        // Creating the context performs the bind; it is closed at once because it is used only to
        // prove the credentials.
        InitialDirContext initialDirContext = new InitialDirContext(enviornment);
        initialDirContext.close();
        Trace.debug("Successfully authenticated the user '" + dName + "' against LDAP");
    }
    
    /**
     * Builds one Properties per search result holding its full DN under "LOGIN_ATTRIBUTE", plus
     * the authz value when one is configured and readable.
     */
    private List<Properties> getSearchAttributes(NamingEnumeration<SearchResult> results, String searchBase, String authZAttrib, boolean isAuthZAttribEmpty) throws NamingException {
        List<Properties> userCredentials = new ArrayList<Properties>();
        NamingException error = null;
        boolean hasError = true;
        Trace.debug("Retrieved the following attributes from LDAP { ");
        Trace.indentEnter();
        try {
            while (results.hasMoreElements()) {
                SearchResult sr = results.nextElement();
                String dname = sr.getName();
                // An empty result name means the entry is the base itself, so the full name is
                // taken; a relative name is joined with the base, e.g. "uid=jdoe" under
                // "ou=people,dc=x" gives "uid=jdoe,ou=people,dc=x".
                if (StringUtils.isEmpty(dname)) {
                    dname = sr.getNameInNamespace();
                } else if (sr.isRelative()) {
                    dname = dname + "," + searchBase;
                } 
                Properties returnValues = new Properties();
                returnValues.setProperty("LOGIN_ATTRIBUTE", dname);
                // The entry is added before the authz checks, so results without a readable authz
                // value stay in the list without that property.
                userCredentials.add(returnValues);
                if (isAuthZAttribEmpty) {
                    hasError = false;
                    continue;
                } 
                Attributes attrs = sr.getAttributes();
                if (attrs == null || attrs.size() == 0) {
                    error = new NamingException("No attributes found by the name '" + authZAttrib + "' in LDAP server");
                    Trace.debug("", error);
                    continue;
                } 
                if (Trace.isDebugEnabled()) {
                    NamingEnumeration<? extends Attribute> ae = attrs.getAll();
                    while (ae.hasMore()) {
                        Attribute attr = ae.next();
                        String attrName = attr.getID();
                        StringBuffer buf = new StringBuffer();
                        buf.append(attrName);
                        buf.append(": ");
                        NamingEnumeration<?> e = attr.getAll();
                        while (e.hasMore()) {
                            Object rawValue = e.next();
                            buf.append("{");
                            buf.append(rawValue.toString());
                            buf.append("}");
                        } 
                        Trace.debug(buf.toString());
                    } 
                } 
                String value = null;
                try {
                    value = getAttribute(attrs, authZAttrib);
                } catch (NamingException exp) {
                    error = exp;
                    continue;
                } 
                // One successful read clears hasError for good, so later failures are not thrown;
                // an error is thrown only when no entry had a readable authz value, and an empty
                // result set returns an empty list.
                error = null;
                hasError = false;
                returnValues.setProperty(authZAttrib, value);
            } 
            if (hasError && error != null)
                throw error; 
        } finally {
            Trace.indentLeave();
            Trace.debug("}");
        } 
        return userCredentials;
    }
    
    /**
     * Accepts only a single-valued attribute that exists and reads as text; a missing,
     * multi-valued or unreadable attribute raises a NamingException naming it.
     */
    public String getAttribute(Attributes attrs, String attribName) throws NamingException {
        Attribute returnAttrib = attrs.get(attribName);
        if (returnAttrib == null)
            throw new NamingException("Attribute '" + attribName + "' not found in LDAP server"); 
        if (returnAttrib.size() > 1)
            throw new NamingException("Attribute '" + attribName + "' has more than one value in LDAP server"); 
        String value = getAttributeValue(returnAttrib);
        if (value.equals(ERROR_READING_VALUE))
            throw new NamingException("Error reading attribute '" + attribName + "' from LDAP server"); 
        return value;
    }
    
    /**
     * Builds one Properties per search result holding each requested attribute that reads cleanly;
     * results without attributes are skipped, and an entry is kept only if at least one value was
     * stored.
     */
    public List<Properties> getSearchAttributes(String[] returnAttribs, NamingEnumeration<SearchResult> results) throws NamingException {
        int countReturnAttrib = returnAttribs.length;
        List<Properties> userCredentials = new ArrayList<Properties>();
        NamingException error = null;
        Trace.debug("Retrieved the following attributes from LDAP { ");
        Trace.indentEnter();
        try {
            while (results.hasMoreElements()) {
                SearchResult sr = results.nextElement();
                Attributes attrs = sr.getAttributes();
                if (attrs == null || attrs.size() == 0) {
                    // The message names the first requested attribute because that is the login
                    // attribute whenever checkUserExists calls this overload.
                    if (countReturnAttrib > 0) {
                        error = new NamingException("No attributes found by the name '" + returnAttribs[0] + "' in LDAP server");
                        continue;
                    } 
                    error = new NamingException("No attributes found in LDAP server");
                    continue;
                } 
                if (Trace.isDebugEnabled()) {
                    NamingEnumeration<? extends Attribute> ae = attrs.getAll();
                    while (ae.hasMore()) {
                        Attribute attr = ae.next();
                        String attrName = attr.getID();
                        StringBuffer buf = new StringBuffer();
                        buf.append(attrName);
                        buf.append(": ");
                        NamingEnumeration<?> e = attr.getAll();
                        while (e.hasMore()) {
                            Object rawValue = e.next();
                            buf.append("{");
                            buf.append(rawValue.toString());
                            buf.append("}");
                        } 
                        Trace.debug(buf.toString());
                    } 
                } 
                Properties returnValues = new Properties();
                for (int i = 0; i < countReturnAttrib; i++) {
                    String attribName = returnAttribs[i];
                    String value = null;
                    try {
                        value = getAttribute(attrs, attribName);
                    } catch (NamingException exp) {
                        error = exp;
                        continue;
                    } 
                    returnValues.setProperty(attribName, value);
                } 
                if (returnValues.size() > 0)
                    userCredentials.add(returnValues); 
            } 
            // The last recorded error is thrown only when no entry was collected; if some entries
            // succeeded, failures on others are dropped, and an empty result set returns an empty
            // list.
            if (userCredentials.size() == 0 && error != null)
                throw error; 
        } finally {
            Trace.indentLeave();
            Trace.debug("}");
        } 
        return userCredentials;
    }
    
    /**
     * Reads the first value of the attribute: a String is returned as is, a byte[] is decoded with
     * the platform default charset, and any other type or read failure yields the sentinel.
     */
    private String getAttributeValue(Attribute attr) {
        String value = "";
        try {
            Object rawValue = attr.get();
            try {
                value = (String)rawValue;
            } catch (ClassCastException e1) {
                try {
                    byte[] bytes = (byte[])rawValue;
                    value = new String(bytes);
                } catch (ClassCastException e2) {
                    value = ERROR_READING_VALUE;
                } 
            } 
        } catch (Exception ex) {
            value = ERROR_READING_VALUE;
        } 
        return value;
    }
    
    static {
    	// Runs once when the class is loaded, so the resolver is registered before any lookup is
    	// created.
    	LdapSearchResultResolver.register();
    }
}
