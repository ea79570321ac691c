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
import com.fenlefen.system.PoolCache;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.X509KeyManager;

/**
 * class used to execute ldap lookups over a single ldap profile.
 */

public class LdapLookup {

	private final static String CACERTIFICATEBINARY = "cacertificate;binary";
	private final static String CACERTIFICATE = "cacertificate";

	private final static String USERCERTIFICATEBIN = "usercertificate;binary";
	private final static String USERCERTIFICATE = "usercertificate";

	private final static String CRLBINARY = "certificateRevocationList;binary";

	private final static String CRLCONST = "certificateRevocationList";

	private final static String ERROR_READING_VALUE = "ERROR_READING_VALUE";

	private final static String IPLANET_DNAME_STARTS = "dn:";

	/**
	 * Built lazily on the first query by validateProperties. It is volatile so the fully built
	 * table, assigned in one step at the end, is seen by other threads.
	 */
	private volatile Hashtable<String,Object> env;

	/**
	 * the profile name
	 */
	private String profileName = null;

	private String url;

	private String authtype;

	private String username;

	private byte[] password;

	private String authRealm;

	/** do we connect to the server over ssl ? */
	private boolean sslEnabled;
	private Credentials sslCredentials;

	private CustomSocketFactory customSocketFactory;
	
	private Properties additionalJNDIProps = new Properties(); 

	private boolean isIplanet = false;
	private boolean isAnonymous = false;

	private PasswordCipher cipher = null;	
	
	private ContextCache contextCache;
	
	private long cacheTimeout;

	static {
		LdapSearchResultResolver.register();
	}

	/**
	 * @param cipher the cipher used to decrypt the configured password
	 * @param e ldap profile entity
	 */
	public LdapLookup(EntityStore es, Entity e, PasswordCipher cipher) throws EntityStoreException {
		this(es, e, cipher, null);
	}

	public LdapLookup(EntityStore es, Entity e, PasswordCipher cipher, PersonalInfo personalInfo) throws EntityStoreException {
		this.cipher = cipher;
		profileName = e.getStringValue("name");
		url = e.getStringValue("url");
		authtype = e.getStringValue("authType");
		username = e.getStringValue("userName");
		password = e.getBinaryValue("password");
		authRealm = e.getStringValue("authRealm");
		sslEnabled = e.getBooleanValue("sslEnabled");
		if (personalInfo != null)
			sslCredentials = Credentials.getFenlefenCredentials(personalInfo);
		else {
			ESPK ref = e.getReferenceValue("sslCertificate");
			if (ref != EntityStore.ES_NULL_PK)
				sslCredentials = Credentials.getFenlefenCredentials(ref);
		}
		
		
		// Milliseconds, since it is compared with System.currentTimeMillis differences. A missing
		// or unreadable value falls back to 5 * 60 * 1000 = 300000 ms.
		try {
			cacheTimeout = e.getIntegerValue("cacheTimeout");
		} catch (Exception ex) {
			cacheTimeout = 5 * 60 * 1000;
		}
		
		int cacheSize;
		try {
			cacheSize = e.getIntegerValue("cacheSize");
		} catch (Exception ex) {
			cacheSize = 8;
		}
		// A size of 0 disables pooling, so each query opens and closes its own context. A missing
		// value gives a pool of 8.
		contextCache = cacheSize == 0 ? null : new ContextCache(cacheSize);

		// Only a stored entity has Property children. Each name/value pair becomes an extra JNDI
		// environment entry.
		if (e.getPK() != null && !e.getPK().equals(EntityStore.ES_NULL_PK)) {
			for (ESPK propertyKey : es.listChildren(e.getPK(), es.getTypeForName("Property"))) {
				Entity prop = es.getEntity(propertyKey);
				String name = prop.getStringValue("name");
				String value = prop.getStringValue("value");
				additionalJNDIProps.setProperty(name, value);
			}
		}
	}

	public String getName() {
		return profileName;
	}
	
	// utility class, used to contain repeated code for submitting LDAP
	// queries
	// subclasses implement "invoke"
	abstract class InContext<T> {
		abstract T invoke(DirContext ctx) throws NamingException;

		/**
		 * env names only the CustomSocketFactory class, not an instance, so this profile's factory
		 * is handed to the current thread before any context is created. Non-SSL profiles set
		 * null.
		 */
		public T run() throws NamingException {
			if (env == null)
				validateProperties(cipher);
			
			CustomSocketFactory.setThreadSocketFactory(customSocketFactory);
			return contextCache != null ? runCached() : runDirect();
		}
		
		public T runDirect() throws NamingException {
			DirContext ctx = new InitialDirContext(env);
			try {
				return invoke(ctx);
			} finally {
				ctx.close();
			}			
		}
		
		public T runCached() throws NamingException {

			CachedContext context;
			try {
				// now is read once, before the loop. A context created by hold() gets a lastUse
				// later than now, so its age is negative and it is always accepted, which ends the
				// loop.
				long now = System.currentTimeMillis();
				while (true) {					
					context = contextCache.hold();
					long age = now - context.lastUse;
					
					if (age < cacheTimeout) break;
					
					contextCache.discard(context);
					Trace.info("discarding cached LDAP session because its"+(age/1000)+" seconds old");
				}
			} catch (Throwable failure) {
				// The pool factory wraps NamingException in a RuntimeException. This unwraps it,
				// and wraps any other cause in a plain NamingException.
				Throwable cause = failure.getCause();
				NamingException ne;
				if (cause instanceof NamingException) {
					ne = (NamingException) cause;
				} else {
					ne = new NamingException();
					ne.initCause(cause);
				}
				throw ne;
			}

			try {
				return invoke(context.ctx);
			} catch (CommunicationException comms) {
				contextCache.discard(context);
				context = null;
				throw comms;
			} finally {
				if (context != null) {
					context.useCount++;
					// lastUse is set when a query ends, so the timeout measures idle time since
					// the last query.
					context.lastUse = System.currentTimeMillis();
					contextCache.release(context);
				}
			}
		}
	}

	// utility class for cache
	class CachedContext {
		DirContext ctx;
		long lastUse;
		long useCount;
		
		CachedContext() throws NamingException {
			ctx = new InitialDirContext(env);
			lastUse = System.currentTimeMillis();
			useCount = 0;
		}
	}

	// used to cache contexts
	class ContextCache extends PoolCache<CachedContext> {

		ContextCache(int size) {
			super(size);
		}

		/**
		 * The pool's factory cannot throw checked exceptions, so the NamingException is wrapped;
		 * runCached unwraps it again.
		 */
		public CachedContext factory() {
			try {
				return new CachedContext();
			} catch (NamingException re) {
				throw new RuntimeException(re);
			}
		}

		public void destroy(CachedContext t) {
			try {
				t.ctx.close();
			} catch (NamingException e) {
				Trace.error("unhandled naming exception closing context", e);
			}
		}
	}

	public synchronized void release() {
		if (contextCache != null)
			contextCache.releaseAll();
	}

	/**
	 * A base-object search on the empty name. The enumeration is never read, so this only shows
	 * that a context can be created and the search is accepted.
	 */
	public void testcon() throws NamingException {
		new InContext<Object>() {
			Object invoke(DirContext ctx) throws NamingException {
				SearchControls ctls = new SearchControls();
				ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
				NamingEnumeration<SearchResult> results2 = ctx.search("", "objectClass=*", ctls); 
				Trace.info("got results: "+results2);
				return null;
			}
		}.run();
	}

	/*
	 * This function is used to set the LDAP properties into the hash table.
	 * The environment properties include host, port, connection protocol, authentication
	 * method and authentication credentials.
	 */
	private void validateProperties(PasswordCipher cipher) throws NamingException {
		
		// Built in a local table and published to the field only at the end, so no query sees a
		// half-filled environment.
		Hashtable<String,Object> env = new Hashtable<String,Object>();

		SettingStore settings = SystemSettings.getInstance();		
		// Without system settings the JDK LDAP provider is used. With settings, an unset or empty
		// ldapServiceProvider setting fails every query.
		String serviceProvider = settings==null?
				"com.sun.jndi.ldap.LdapCtxFactory":
				settings.getSetting("ldapServiceProvider");
		
		if (serviceProvider == null || serviceProvider.equals(""))
			throw new NamingException("No ldap service provider set");

		if (sslEnabled) {
			env.put("java.naming.ldap.factory.socket", CustomSocketFactory.class.getName());
			env.put("java.naming.security.protocol", "ssl");
			X509KeyManager keyManager = null;
			if (sslCredentials != null)
				keyManager = new SSLKeyManager(sslCredentials.chain, sslCredentials.key);
			
				// TODO: it seems wasteful to construct this each time
				FenlefenTrustManager trustManager = null;
				try {
					trustManager = new FenlefenTrustManager();
				} catch (Exception e) {
					Trace.error("Error creating trust mananger. Will default to JRE trust manager.", e);
					trustManager = null;
				}
				customSocketFactory = new CustomSocketFactory(keyManager, trustManager);
		} else
			customSocketFactory = null;


		env.put("java.naming.factory.initial", serviceProvider);
		env.put("java.naming.provider.url", url);

		// authtype must be non-null. It is uppercased, e.g. "simple" becomes "SIMPLE".
		env.put("java.naming.security.authentication", authtype.toUpperCase());

		// read user credentials
		if (authtype.equalsIgnoreCase(LDAPConstants.LDAP_AUTH_IDS[1])) {
			// No principal or credentials are set for this type. bindAsUser later switches user
			// binds to SIMPLE.
			isAnonymous = true;
		} else if (authtype.equalsIgnoreCase(LDAPConstants.LDAP_AUTH_IDS[3])
				|| authtype.equalsIgnoreCase(LDAPConstants.LDAP_AUTH_IDS[2])) {

			if (username == null) {
				throw new NamingException("no username configured for ldap lookup "+profileName);
			}

			if (password == null) {
				throw new NamingException("There is no password configured for ldap lookup "+profileName);
			}

			// a configured username starting with dn: marks an iplanet directory
			// server; user dnames are then prefixed with dn: when binding
			if (authtype.equalsIgnoreCase(LDAPConstants.LDAP_AUTH_IDS[2])) {
				// Only checked for this auth type. When set, bindAsUser prefixes every user dname
				// with "dn:".
				isIplanet = username.startsWith(IPLANET_DNAME_STARTS);
			}

			// add user name properties
			env.put("java.naming.security.principal", username);

			// add password properties
			String decryptedPassword;
			try {
				// The decrypted bytes are decoded with the platform default charset.
				decryptedPassword = new String(cipher.decrypt(password));
			} catch (GeneralSecurityException jse) {
				NamingException naming = new NamingException("cannot decrypt password");
				naming.initCause(jse);
				throw naming;
			}
			
			env.put("java.naming.security.credentials", decryptedPassword);

			if (authRealm != null && authRealm.length() > 0)
				env.put("java.naming.security.sasl.realm", authRealm);
		}
		
		// Applied after the built-in entries, so a configured property with the same name replaces
		// them.
		loadAdditionalJNDIProperties(env);		
		this.env = env;
	}

	private void loadAdditionalJNDIProperties(Hashtable<String,Object> env) {
		Trace.debug("adding the additional jndi properties: "+additionalJNDIProps);
		Enumeration<Object> keys = additionalJNDIProps.keys();
		while (keys.hasMoreElements()) {
			String name = (String) keys.nextElement();
			String value = additionalJNDIProps.getProperty(name, "");
			Trace.debug("adding the additional jndi property: "+name+"="+value);
			env.put(name, value);
		}
	}

	/**
	 * used to lookup the pems in the PKI
	 */
	public List<X509Certificate> getUserCertificates(final String dName, final CertificateFactory factory) throws NamingException {
		return getCertificates(dName, new String[] {USERCERTIFICATEBIN, USERCERTIFICATE}, factory);
	}

	/**
	 * used to lookup the pems in the PKI
	 */
	public List<X509Certificate> getCACertificates(final String dName, final CertificateFactory factory) throws NamingException {
		return getCertificates(dName, new String[] {CACERTIFICATEBINARY, CACERTIFICATE}, factory);
	}

	/**
	 * Used to lookup certificates in the PKI
	 * 
	 * @param dName dName of the user under which the certs need to be searched for the ldapprofile.
	 * @param attribNames attribute names the lookup is executed for.  
	 *
	 * @return all X509 certificates under the dname.
	 */
	private List<X509Certificate> getCertificates(final String dName, final String[] attribNames, final CertificateFactory factory) throws NamingException {
		
		return new InContext<List<X509Certificate>>() {
			List<X509Certificate> invoke(DirContext ctx) throws NamingException {
				
				
				Vector<X509Certificate> x509Vector = new Vector<X509Certificate>();
				
				if (dName == null || dName.equals("")) {
					throw new NamingException("no dName passed for the lookup");
				}
				
				Attributes attrs = null;

				// now do the search
				attrs = ctx.getAttributes(dName, new String[] {attribNames[0]});

				if (attrs.size() == 0) { // try again with file attrib

					attrs = ctx.getAttributes(dName, new String[] {attribNames[1]});
				}

				Trace.debug("The no of certificate attributes returned is " + attrs.size());
				// loop through all the attributes returned. There
				// shouldn't be more!
				NamingEnumeration<? extends Attribute> enu = attrs.getAll();
				while (enu.hasMore()) {
					Attribute attrib = enu.next();
					NamingEnumeration<?> enumAttrib = attrib.getAll();
					while (enumAttrib.hasMore()) {
						try {
							// Each value must be a byte[] holding an encoded certificate. Anything
							// else is logged and skipped, so a bad entry yields a shorter or empty
							// list, not a failure.
							x509Vector.add((X509Certificate)factory.generateCertificate(new ByteArrayInputStream((byte[])enumAttrib.next())));
						}
						catch (Throwable t) {
							Trace.error("cannot add X509 certificate from directory", t);
						}
					}
				}
				return x509Vector;
			}
		}.run();
	}

	/**
	 * Used to lookup CRLs in the PKI.
	 * 
	 * @param dName dName of the user under which the certs need to be searched for the ldapprofile.
	 * @return all CRLs under the dname.
	 */
	public List<X509CRL> getCRL(final String dName) throws NamingException {
		return new InContext<List<X509CRL>>() {
			List<X509CRL> invoke(DirContext ctx) throws NamingException {
				
				
				Attributes attrs = null;
				List<X509CRL> crlVector = new ArrayList<X509CRL>();

				// Same fallback as certificates: the plain attribute is read only when the
				// ";binary" one returns nothing.
				attrs = ctx.getAttributes(dName, new String[] {CRLBINARY});

				if (attrs.size() == 0) {
					// try again with file attrib
					attrs = ctx.getAttributes(dName, new String[] {CRLCONST});
				}

				Trace.debug("The no of crl attributes for the lookup is " + attrs.size());
				// loop through all the attributes returned. There
				// shouldn't be more!
				NamingEnumeration<? extends Attribute> enu = attrs.getAll();
				
				CertificateFactory certificatefactory = CertFactories.defaultCRLFactory; 
				while (enu.hasMore()) {
					Attribute attrib = (Attribute) enu.next();
					NamingEnumeration<?> enumAttrib = attrib.getAll();
					while (enumAttrib.hasMore()) {
						try {
							byte[] cert= (byte[]) enumAttrib.next();
							
							// Undecodable values are logged and skipped, as with certificates.
							X509CRL crlObject = (X509CRL) certificatefactory.generateCRL(new ByteArrayInputStream(cert));
							crlVector.add(crlObject);
						}
						catch (Throwable t) {
							Trace.error("cannot decode X509 CRL from directory: ", t);					
						}
					}
				}

				return crlVector;
			}
		}.run();
	}

	protected NamingEnumeration<SearchResult> search(String base, String filter, String[] filterValues, int scope, String[] attributes) throws NamingException {
		// calculate scope
		int searchScope = getScope(scope);

		// create search control
		SearchControls ctls = new SearchControls();
		ctls.setSearchScope(searchScope);
		if (attributes != null) {
			ctls.setReturningAttributes(attributes);
		}
		return search(base, filter, filterValues, ctls);
	}

	/**
	 * @return JNDI search scope for the passed scope.
	 */
	private int getScope(int scope) {
		int searchScope;
		// Scope codes: 1 is object, 2 is one level, and any other value is subtree.
		if (scope == 1) { // 1=object
			searchScope = SearchControls.OBJECT_SCOPE;
		} else if (scope == 2) { // 2=one_level
			searchScope = SearchControls.ONELEVEL_SCOPE;
		} else {
			// 3=subtree and default
			searchScope = SearchControls.SUBTREE_SCOPE;
		}
		return searchScope;
	}

	/**
	 * This is the actual search method. All the public searches end up here.
	 */
	private NamingEnumeration<SearchResult> search(final String base, final String rawFilter, final String[] filterValues, final SearchControls ctls) throws NamingException {

		// A null or empty filter becomes "(objectClass=*)", which matches every entry in scope.
		final String filter = rawFilter != null && !rawFilter.equals("") ? rawFilter : "(objectClass=*)";

		if (Trace.isDebugEnabled()) {
			Trace.debug("LDAP query {");
			Trace.indentEnter();
			try {
				Trace.debug("base: " + base);
				Trace.debug("filter: " + filter);
				if (filterValues != null) {
					for (int i = 0; i < filterValues.length; i++) {
						Trace.debug("filterValues[" + i + "]: " + filterValues[i]);
					}
				}
				Trace.debug("scope: " + getScopeAsString(ctls.getSearchScope()));
			} finally {
				Trace.indentLeave();
				Trace.debug("}");
			}
		}
		
		return new InContext<NamingEnumeration<SearchResult>>() {
			NamingEnumeration<SearchResult> invoke(DirContext ctx) throws NamingException {
				// filterValues fill the {0}, {1} placeholders of the filter as arguments, which
				// JNDI encodes rather than splicing them in as filter syntax.
				return ctx.search(base, filter, filterValues, ctls);
			}
		}.run();
	}

	protected String getScopeAsString(int scope) {
		String scopeStr;
		switch (scope) {
		case SearchControls.OBJECT_SCOPE:
			scopeStr = "object";
			break;
		case SearchControls.ONELEVEL_SCOPE:
			scopeStr = "one level";
			break;
		case SearchControls.SUBTREE_SCOPE:
			scopeStr = "subtree";
			break;
		default:
			scopeStr = "object";
			break;
		}

		return scopeStr;
	}

	/**
	 * Check to see if the passed userid and password are in an LDAP directory.
	 * 
	 * @param userCredentials The user name and password of the user to be looked up and authenticated.
	 * @param searchBase The base from where the LDAP search is to be started.
	 * @param searchClass The class of the LDAP object using which the search has to be done.
	 * @param searchAttrib The name of the LDAP attribute using which the search has to be done.
	 * @param loginAttrib The name of the LDAP attribute to be used to log into LDAP using the userName
	 * 		  and password passed.
 	 * @param authzAttrib The name of the LDAP attribute which is requested to be returned as part of the
	 * 		  search.
	 * @param hasToAuthN Whether the user has to be authenticated against LDAP.
	 * @param isAuthNAttribEmpty Used to determine whether the LDAP should log in using some other attribute
	 * 		  or by using the dname	
	 * @param isAuthZAttribEmpty Whether no authorization attribute is requested.
	 * @return The values of the requested attributes for the user. If the authZAttrib is empty then
	 * 		   only the login attribute, if any, is contained. Basically LDAP attributes are multi-values
	 * 		   but the only meaning we consider is their values. 
	 * @exception NamingException Exception that is thrown when no ldap server is found or user credentials 
	 * 				fail authentication against the ldap server or no user specific attribute is found 
	 * 				corresponding to a authZAttrib and the Jndi error message which is being thrown. All
	 * 				the JNDI exceptions like javax.naming.NoInitialContextException, javax.naming.AuthenticationException 
	 * 				etc below it and are thrown as NamingException.
	 */
	public Properties checkUserExists(
			UsernameAuthN.UserCredentials userCredentials, 
			final String searchBase, 
			final String searchClass, 
			final String searchAttrib,			
			String loginAttrib,			
			String authzAttrib,
			boolean hasToAuthN,
			boolean isAuthNAttribEmpty,
			boolean isAuthZAttribEmpty
			) throws NamingException {
		
		Properties endUser = null;
		
		final String userName = userCredentials.username;
		String password = userCredentials.password;
		if (Trace.isDebugEnabled()) {
			Trace.debug("Checking if user '" + userName + "' with password '" + maskPassword(password) + "' exists in LDAP");
		}
		
		String[] returnAttribs = null;
		// Without authentication only the AuthZ attribute is needed. With an empty login
		// attribute, the entry's DN is used for the bind, so no login attribute is requested.
		// Example: login "uid" and AuthZ "memberOf" request {"uid", "memberOf"}; if both are
		// "uid", only {"uid"} is requested.
		if (hasToAuthN == false) {
			if (isAuthZAttribEmpty == true) {
				// Return nothing
				returnAttribs = new String[0];
			} else {
				// Return only the AuthZ attribute
				returnAttribs = new String[] {authzAttrib};
			}
		} else {
			if (isAuthNAttribEmpty == true) {
				if (isAuthZAttribEmpty == true) {
					// Return nothing 
					returnAttribs = new String[0];
				} else {
					returnAttribs = new String[] {authzAttrib};
				}
			} else {
				if (isAuthZAttribEmpty == false) {
					if (authzAttrib.equals(loginAttrib)) {
						// LoginAttr and AuthZAttr are same.
						returnAttribs =  new String[] {loginAttrib};
					} else {
						// LoginAttr and AuthZAttr are different
						returnAttribs =  new String[] {loginAttrib, authzAttrib};
					}
				} else {
					// AuthZAttr is null
					returnAttribs =  new String[] {loginAttrib};
				}				
			}
		}
		
		SearchControls ctls = new SearchControls();	
		
		if (Trace.isDebugEnabled()) {
			StringBuffer attrsAsString = new StringBuffer();			
			for (int i=0; i<returnAttribs.length; i++) {
				
				attrsAsString.append(returnAttribs[i]);
				if (i < returnAttribs.length -1) {
					attrsAsString.append(" ,");
				}
			}
			Trace.debug("The attributes that are requested to be returned as part of the search: '" + attrsAsString.toString() + "'");
		}
		ctls.setReturningAttributes(returnAttribs);
		ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		
		// With searchAttrib "uid" this gives "(&(objectClass={0})(uid={1}))". The class and the
		// user name are passed as filter arguments, not spliced into the text.
		final StringBuffer searchFilter = new StringBuffer("(&(objectClass={0})(");
		
		searchFilter.append(searchAttrib);
		searchFilter.append("={1}))");
		if (Trace.isDebugEnabled()) {
			// MessageFormat is used only for this log line; the search itself uses the filter
			// arguments.
			Trace.debug("LDAP search to be run: " + MessageFormat.format(searchFilter.toString(), searchClass, userName));
		}
		// Now search to see if user exists in the LDAP
		NamingEnumeration<SearchResult> results = new InContext<NamingEnumeration<SearchResult>>() {
			NamingEnumeration<SearchResult> invoke(DirContext ctx) throws NamingException {
				return ctx.search(searchBase, searchFilter.toString(),  new String[] {searchClass,userName}, ctls);
			}
		}.run();

		List<Properties> userSearchAttributes = null;
		if (isAuthNAttribEmpty == true) {
			// The returned list holds the dname to be used for login, plus the AuthZ attribute if one is requested
			userSearchAttributes = getSearchAttributes(results, searchBase, authzAttrib, isAuthZAttribEmpty);
		} else {
			// The returned list holds the login attribute and the AuthZ attribute, if requested
			userSearchAttributes = getSearchAttributes(returnAttribs, results);			
		}
		
		if (hasToAuthN == true) {
			// Authenticate the user against LDAP. Form the Properties object
			if (isAuthNAttribEmpty == true) {
				// The attributeValues list contains the property object with the attribute to be used for login, keyed by LOGIN_ATTRIBUTE
				endUser = loginUser(userSearchAttributes, "LOGIN_ATTRIBUTE", password);
			} else {
				endUser = loginUser(userSearchAttributes, loginAttrib, password);
			}
		} else {
			// No need to authenticate. Exactly one entry must have been found
			if (userSearchAttributes==null)
				throw new NamingException("User '" + userName + "' returned no LDAP search results");
			int size = userSearchAttributes.size();
			if (size==0)
				throw new NamingException("User '" + userName + "' returned by LDAP empty search results");
			if (size > 1)
				throw new NamingException("More than one user '" + userName + "' returned by LDAP for the search condition");
			endUser = userSearchAttributes.get(0);
		}
		
		// Check to make sure user has the required authorization attribute
		if (isAuthZAttribEmpty == false) {
			// endUser is non-null here: loginUser throws unless exactly one user bound, and the
			// other branch has already rejected empty results.
			String authZAttribValue = endUser.getProperty(authzAttrib);
						
			if (authZAttribValue == null || authZAttribValue.equals("")) {
				throw new NamingException("No Authorization Attribute '" + authzAttrib + "' found for user in LDAP Server");
			}
		}		
		
		return endUser;
	}

	/** 
	 * 
	 * @param password The password to be masked.
	 * 
	 * @return Masked password
	 */
	String maskPassword(String password) {
	    // One '*' per character keeps the length visible in traces without the content.
	    if (password == null)
	        return "null";
	    StringBuilder builder = new StringBuilder();
	    for (int i=0; i<password.length(); i++) {
	        builder.append("*");
	    }
	    return builder.toString();
	}
	
	/** 
	 * Login into LDAP using the userPass passed and the attribute values obtained by the search. For this we use the attribute 
	 * provided that contains the value of the username that has to be used as a principal to log into LDAP with the userPass.
	 * 
	 * @param attributeValues List of LDAP attribute values. The only meaning we support for attribute values are
	 * 	      their values. The attribute value has to contain the value of the username that has to be used as a 
	 * 		  principal to log into LDAP with the userPass. Since there can be more than one entry that LDAP returns 
	 * 		  as part of the search, the right entry can be retrieved from this list.
	 * @param loginAttrib The name of the attribute that contains the login user id value to be used for logging into
	 * 		  LDAP. Can also contain the "LOGIN_ATTRIBUTE" string.
	 * @param userPass Password to be used to log into LDAP.
	 * 
	 * @return Properties. The properties object (users attrbute) that successfully logged in to the LDAP.
	 * @exception NamingException If not exactly one of the entries obtained as part of the search could log
	 * 				in to LDAP with the given userPass.
	 */
	private Properties loginUser(List<Properties> attributeValues, String loginAttrib, String userPass) throws NamingException {
		int noOfUserAuthenticated = 0;
		Properties authenticatedUser = null;
		// Every candidate is tried, even after a success, so an ambiguous match is detected. Zero
		// or two and more successful binds both throw.
		for (int i = 0; i < attributeValues.size(); i++) {
			Properties prop = attributeValues.get(i);
			
			Trace.debug("Search results from LDAP: " + prop.toString());
			String dname = prop.getProperty(loginAttrib);

			if (dname == null || dname.equals("")) {
				Trace.debug("The search results from LDAP do not contain the attribute to be used for login: '" +  loginAttrib + "'");
			} else {
				try {
					Trace.debug("The search results from LDAP contains the attribute to be used for login: '" +  loginAttrib + "', with value " + dname);
					if (Trace.isDebugEnabled()) {
						Trace.debug("loginUser - dname to be used: " + dname);
					}
					bindAsUser(dname, userPass);
					// Count successful binds; exactly one user must authenticate
					authenticatedUser = prop;
					noOfUserAuthenticated++;
				} catch (NamingException authFailure) {
					Trace.debug("Failed to login into LDAP with the username '" + dname + "'");
				}
			}
		}
		
		if (noOfUserAuthenticated != 1) {
			throw new NamingException ("failed to authenticate exactly one user (got " + noOfUserAuthenticated + ")");
		}
		return authenticatedUser;
	}

	/** 
	 * Check to see if the passed userid and password are in an LDAP directory.
	 * 
	 * @param dName The user name for the user to be used for login.
	 * @param password The password for the user for authentication.
	 * @exception NamingException Exception thrown when no ldap server is found or user credentials 
	 * 			  fail authentication against the ldap server and the Jndi error message which is being thrown.
	 * 			  All the JNDI exceptions like javax.naming.NoInitialContextException,
	 * 			  javax.naming.AuthenticationException etc below it and are thrown as NamingException.
	 */
	private void bindAsUser(String dName, String password) throws NamingException {

		if (isIplanet) {
			// Example: "uid=bob,o=x" becomes "dn:uid=bob,o=x".
			dName=IPLANET_DNAME_STARTS+dName;
		}
		
		if (Trace.isDebugEnabled()) {
			Trace.debug("Attempting to login to LDAP as the user: '" + dName + "' with password " + maskPassword(password));
		}
		
		// An empty password is refused before binding. An LDAP simple bind with an empty password
		// is an unauthenticated bind, which servers may accept without checking anything.
		if (password == null || password.length() == 0) {
			throw new NamingException("No password supplied for LDAP login as the user '" + dName + "'");
		}
				
		// The shared env is copied so the user's principal and password never enter the profile's
		// environment. An anonymous profile is switched to SIMPLE so the credentials are actually
		// sent.
		Hashtable<String,Object> enviornment = new Hashtable<String,Object>(env);
		if (isAnonymous) {
			enviornment.put("java.naming.security.authentication", "SIMPLE");						
		}
		
		enviornment.put("java.naming.security.principal", dName);
		enviornment.put("java.naming.security.credentials", password);

		// Success means the context could be created with these credentials. It is closed at once
		// and never pooled.
		DirContext ctx = new InitialDirContext(enviornment);
		ctx.close();

		Trace.debug("Successfully authenticated the user '" + dName + "' against LDAP");
	}

	/** 
	 * 
	 * @param results The JNDI naming enumeration of search result objects
	 * @param searchBase The base from where the LDAP search is to be started.
	 * @param authZAttrib The name of the LDAP attribute which is requested to be returned as part of the 
	 * 		 search.
	 * @param isAuthZAttribEmpty Used to determine whether the LDAP should return the values of an 
	 * 		  Authorization attribute.
	 * 
	 * @return Object of type List that contains Properties objects with the value of the attribute requested 
	 * 		   to be returned as part of the response. The object of Properties contains the attribute value with 
	 * 		   key as attribute name and value as the attribute value. The other property is the LoginAttribute
	 * 		   with key as "LOGIN_ATTRIBUTE".
	 * @exception NamingException Thrown when an authorization attribute is requested and no search result
	 * 			  provided a readable value for it.
	 */
	private List<Properties> getSearchAttributes(NamingEnumeration<SearchResult> results, String searchBase, String authZAttrib, boolean isAuthZAttribEmpty) throws NamingException {

		List<Properties> userCredentials = new ArrayList<Properties>();		
		NamingException error = null;
		// Starts true and becomes false once any result succeeds, or when no AuthZ attribute is
		// wanted. An error is thrown only if no result succeeded; no results at all returns an
		// empty list.
		boolean hasError = true;
		
		Trace.debug("Retrieved the following attributes from LDAP { ");
		Trace.indentEnter();
		try {
			while (results.hasMoreElements()) {
				SearchResult sr = (SearchResult) results.nextElement();			
				String dname = sr.getName();
				
				// Relative names get the search base appended, e.g. "uid=bob" becomes
				// "uid=bob,ou=people".
				if (sr.isRelative()) {
					dname += "," + searchBase;
				}
				
				Properties returnValues = new Properties();
				// Always add an LOGIN_ATTRIBUTE property that holds the value of the attribute to be used for login.
				// The Properties object contains the attribute value with key as the value "LOGIN_ATTRIBUTE"
				// Basically LDAP attributes are multi-values but the only meaning we consider is their values.
				returnValues.setProperty("LOGIN_ATTRIBUTE", dname);
				// Added before the AuthZ check, so a result lacking the attribute stays in the
				// list with only LOGIN_ATTRIBUTE. checkUserExists rejects it later if that entry
				// is the one chosen.
				userCredentials.add(returnValues);
				
				if (isAuthZAttribEmpty == true) {
					hasError = false;
					continue;
				}								
				// Checking to make sure the authorization attributes are also available for the user.
				// The returned attributes contain the returned attribute(s) including the one(s) obtained for authorization. These additional attributes
				// will be added to the Properties object.
				Attributes attrs = sr.getAttributes();
				
				if (attrs == null || (attrs.size() == 0)) {
					error = new NamingException("No attributes found by the name '" + authZAttrib + "' in LDAP server");
					Trace.debug("", error);
				} else {
					String value = null;
					if (Trace.isDebugEnabled()) {
						NamingEnumeration<? extends Attribute> ae = attrs.getAll();
						while (ae.hasMore()) {
							Attribute attr = (Attribute) ae.next();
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
					// Make sure the requested attributes are available for the user
					try {
						value = getAttribute(attrs, authZAttrib);
					} catch (NamingException exp) {
						error = exp;
						continue;
					}
					error = null;
					hasError = false;
					returnValues.setProperty(authZAttrib, value);					
				} 
			}
			if (hasError && error != null) {
				throw error;
			}
		} finally {
			Trace.indentLeave();
			Trace.debug("}");
		}
		
		return userCredentials;
	}
	
	/**
	 * 
	 * @param attrs Attributes returned from LDAP after a search operation or a getAttributes operation
	 * @param attribName The name of the attribute whose value has to be returned
	 * 
	 * @return Value of the attribute corresponding to attribName if the attrs contains that attribute name
	 * 		   and if the value is not ERROR_READING_VALUE.
	 * @exception NamingException Exception thrown if the attrs do not contain an attribute with the name
	 * 			  attribName or if attribName has more than one value or 
	 * 		 	  if the value is ERROR_READING_VALUE.
	 */
	public String getAttribute(Attributes attrs, String attribName) throws NamingException {

		String returnValue = null;
		Attribute returnAttrib =  attrs.get(attribName);
		
		if (returnAttrib == null) {
			throw new NamingException("Attribute '" + attribName + "' not found in LDAP server");
		} else if (returnAttrib.size() > 1) {
			throw new NamingException("Attribute '" + attribName + "' has more than one value in LDAP server");
		} else {
			String value = getAttributeValue(returnAttrib);
			// A sentinel, so an attribute whose real value is the text "ERROR_READING_VALUE" is
			// also rejected.
			if (value.equals(ERROR_READING_VALUE)) {
				throw new NamingException("Error reading attribute '" + attribName +
						"' from LDAP server");
			} else {
				returnValue = value;
			}
		}
		
		return returnValue;
	}
	
	/** 
	 * 
	 * @param returnAttribs An array of attribute names that are requested to be returned as part of the 
	 * 		 search.
	 * @param results The JNDI naming enumeration of search result objects
	 * 
	 * @return Object of type List that contains Properties objects with the value of the attribute 
	 * 	       requested to be returned as part of the response. The object of Properties contains the 
	 * 		   attribute value with key as attribute name and value as the attribute value.
	 * @exception NamingException Thrown when no requested attribute could be read from any search result
	 * 			  and an error occurred.
	 */
	public List<Properties> getSearchAttributes(String[] returnAttribs, NamingEnumeration<SearchResult> results) throws NamingException {

		int countReturnAttrib = returnAttribs.length;
		List<Properties> userCredentials = new ArrayList<Properties>();
		NamingException error = null;
		Trace.debug("Retrieved the following attributes from LDAP { ");
		Trace.indentEnter();
		try {
			while (results.hasMoreElements()) {
				SearchResult sr = (SearchResult) results.nextElement();
				Attributes attrs = sr.getAttributes();
				String attribName;
				String value;
				
				// Checking to make sure the requested attributes are available for the user.
				if (attrs == null || (attrs.size() == 0)) {
					error = new NamingException("No attributes found by the name '" + returnAttribs[0] + "' in LDAP server");
				} else {
					if (Trace.isDebugEnabled()) {
						NamingEnumeration<? extends Attribute> ae = attrs.getAll();
						while (ae.hasMore()) {
							Attribute attr = (Attribute) ae.next();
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
					// Now add the value of the additional properties that are needed for authorization to the user's properties. The returned attributes contain the 
					// returned attribute(s) including the one(s) obtained for authorization
					for (int i=0; i<countReturnAttrib; i++) {
						attribName = returnAttribs[i];
						// Make sure the requested attributes are available for the user
						try {
							value = getAttribute(attrs, attribName);
						} catch (NamingException exp) {
							error = exp;
							continue;
						}
						returnValues.setProperty(attribName, value);						
					}										
					// Entries with none of the requested attributes are dropped. Entries with only
					// some of them are kept with those values.
					if (returnValues.size() > 0) {
						userCredentials.add(returnValues);
					}
				} 				
			}
			// A failure throws only when no entry produced any value; partial failures are
			// otherwise ignored.
			if (userCredentials.size() == 0 && error != null) {
				throw error;
			}
		} finally {
			Trace.indentLeave();
			Trace.debug("}");
		}
		return userCredentials;
	}

	/**
	 * From an attribute, get its value as a string. If it cannot be read,
	 * ERROR_READING_VALUE is returned.
	 */
	private String getAttributeValue(Attribute attr) {
		String value = "";
		try {
			// Only the first value is read. An attribute with no values throws here and yields
			// ERROR_READING_VALUE.
			Object rawValue = attr.get();
			try {
				value = (String)rawValue;
			} catch (ClassCastException e1) {
				// binary values are converted to a string
				try {
					byte[] bytes = (byte[])(byte[])rawValue;
					// Binary values are decoded with the platform default charset. Types that are
					// neither String nor byte[] give the sentinel.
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
}
