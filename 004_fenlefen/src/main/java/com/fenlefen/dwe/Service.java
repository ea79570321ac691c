package com.fenlefen.dwe;

import com.fenlefen.alert.AlertNotificationService;
import com.fenlefen.audit.IEventMap;
import com.fenlefen.common.Config;
import com.fenlefen.common.apiserver.ClientRegistrySettings;
import com.fenlefen.common.apiserver.filter.AlertFilterFactory;
import com.fenlefen.common.apiserver.filter.CsrfProtectionFilterFactory;
import com.fenlefen.common.apiserver.rest.BaseAPIApplications;
import com.fenlefen.common.apiserver.rest.BaseAPIAuthorizationService;
import com.fenlefen.common.apiserver.rest.BaseAPIMigrate;
import com.fenlefen.common.apiserver.rest.BaseAPIPortalServices;
import com.fenlefen.common.apiserver.rest.BaseCurrentUser;
import com.fenlefen.common.apiserver.rest.BaseDiscoveryResource;
import com.fenlefen.common.apiserver.rest.Login;
import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.jce.JCEProvider;
import com.fenlefen.precipitate.ESSolutionPack;
import com.fenlefen.rmi.RMISocketConnectionTimeoutFactory;
import com.fenlefen.runtime.interfaces.ServiceHelper;
import com.fenlefen.runtime.interfaces.ServiceInfo;
import com.fenlefen.security.bless.LicenseException;
import com.fenlefen.security.bless.LicenseSet;
import com.fenlefen.security.openssl.UI;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.rmi.server.RMISocketFactory;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;

import com.sun.jersey.api.core.ClassNamesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

/**
 * The gateway process. It opens its configuration, an entity store file named on
 * the command line, registers the core services in the {@link CoreServiceRegistry},
 * configures and loads every module the configuration names, and runs until the
 * process is stopped.
 * <p>
 * A module is an entity whose type extends the abstract type "LoadableModule"; the
 * type's constant "class" names the module's Java class, a {@link LoadableModule}.
 * Modules are configured and loaded one after the other, in store order (depth
 * first). The entity of type "ServiceInfo" under the root holds the gateway's title,
 * domain and group (fields title, domainID, groupID, groupName). The configuration
 * has no passphrase: its encrypted fields are held in plain.
 * <pre>
 * java -Djava.library.path=NATIVE_LIBS -DVDISTDIR=DIR com.fenlefen.dwe.Service CONFIG.xml
 * </pre>
 */
public class Service implements ServiceHelper {
	private static final String MODULE_TYPE = "LoadableModule";
	private static final String INFO_TYPE = "ServiceInfo";

	private static Service instance;

	private final EntityStore store;
	private final PasswordCipher cipher;
	private final ServiceInfo info;
	private final LicenseSet licenses = new LicenseSet(Config.getVDirAsString("VDISTDIR") + "/conf/licenses");
	private final List<LoadableModule> modules = new ArrayList<LoadableModule>();
	private final AtomicLong alerts = new AtomicLong();
	private Server apiServer;

	/** @return the running gateway, or null before {@link #start} */
	public static Service getInstance() {
		return instance;
	}

	private Service(EntityStore store, PasswordCipher cipher, ServiceInfo info) {
		this.store = store;
		this.cipher = cipher;
		this.info = info;
	}

	/** @return the gateway's configuration */
	public EntityStore getStore() {
		return store;
	}

	public LicenseSet getLicenseSet() {
		return licenses;
	}

	/** @return true unless a licence grants the gateway the feature "unrestricted" */
	public boolean isRestricted() {
		try {
			return !licenses.hasFeature("unrestricted", "1");
		} catch (LicenseException e) {
			return true;
		}
	}

	public ServiceInfo getServiceInfo() {
		return info;
	}

	public PasswordCipher getPasswordCipher() {
		return cipher;
	}

	/** The conversation is the text that answers the engine's prompt. */
	public UI getUI(String engineName, String conversation) {
		return new UI(conversation);
	}

	/**
	 * Starts the gateway: installs the cryptographic providers and the RMI socket
	 * factory with the connect timeout, opens the configuration, registers the core
	 * services, then configures and loads the modules. A module that cannot be
	 * created, configured or loaded is reported to the trace and left out.
	 *
	 * @param config the configuration, an entity store file
	 * @return the started gateway, from now on also {@link #getInstance()}
	 */
	public static synchronized Service start(File config) throws EntityStoreException, GeneralSecurityException, IOException {
		if (!config.isFile()) {
			throw new EntityStoreException("no configuration file " + config);
		}
		JCEProvider.initialize();
		if (RMISocketFactory.getSocketFactory() == null) {
			RMISocketFactory.setSocketFactory(new RMISocketConnectionTimeoutFactory());
		}
		String url = config.getAbsoluteFile().toURI().toString();
		EntityStore store = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
		store.connect(url, new Properties());
		Trace.info("configuration " + config);

		Service service = new Service(store, new PasswordCipher((char[]) null), readInfo(store));
		CoreServiceRegistry registry = CoreServiceRegistry.getInstance();
		registry.registerService(service, ServiceHelper.class);
		// there are no metrics to update yet: the alerts are counted
		registry.registerService(alert -> {
			Trace.debug("alert " + service.alerts.incrementAndGet() + ": " + alert.getDefaultMessage());
			return true;
		}, AlertNotificationService.class);
		// no audit event catalogue is configured: every event is written
		registry.registerService(eventId -> true, IEventMap.class);
		instance = service;

		service.loadModules();
		service.startApi();
		return service;
	}

	private static ServiceInfo readInfo(EntityStore store) throws EntityStoreException {
		Collection<ESPK> pks = store.listChildren(store.getRootPK(), store.getTypeForName(INFO_TYPE));
		if (pks.isEmpty()) {
			throw new EntityStoreException("no " + INFO_TYPE + " entity under the root of the configuration");
		}
		final Entity e = store.getEntity(pks.iterator().next());
		return new ServiceInfo() {
			public String getTitle() {
				return e.getStringValue("title");
			}

			public String getDomainID() {
				return e.getStringValue("domainID");
			}

			public String getGroupID() {
				return e.getStringValue("groupID");
			}

			public String getGroupName() {
				return e.getStringValue("groupName");
			}
		};
	}

	private void loadModules() throws EntityStoreException {
		ConfigContext ctx = new ESSolutionPack(store, cipher, null);
		for (Entity e : EntityStoreDelegate.findEntity(store, store.getRootPK(), null, null, store.getTypeForName(MODULE_TYPE))) {
			String name = ShorthandKeyFinder.segmentOf(e);
			try {
				String className = e.getStringValue("class");
				Class<? extends LoadableModule> c;
				try {
					c = Class.forName(className).asSubclass(LoadableModule.class);
				} catch (ClassNotFoundException ex) {
					Trace.error("module " + name + " not loaded: no class " + className);
					continue;
				}
				LoadableModule module = c.getDeclaredConstructor().newInstance();
				module.configure(ctx, e);
				Trace.info("module " + name + " configured (" + className + ")");
				module.load(null, e.getType().getName());
				Trace.info("module " + name + " loaded");
				modules.add(module);
			} catch (Exception | LinkageError ex) {
				Trace.error("module " + name + " not loaded: " + ex);
				Trace.debug(ex);
			}
		}
	}

	/**
	 * Serves the client-application REST API (Jersey 1 in Jetty) under /api/portal/v1.1 on
	 * the address and port of the ClientRegistrySettings module, when the configuration has one.
	 */
	private void startApi() throws IOException {
		ClientRegistrySettings settings = ClientRegistrySettings.getInstance();
		if (settings == null) {
			return;
		}
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		ServletHolder jersey = context.addServlet(ServletContainer.class, "/api/portal/v1.1/*");
		// named one by one: Jersey 1 cannot scan packages of Java 17 classes
		jersey.setInitParameter(ServletContainer.RESOURCE_CONFIG_CLASS, ClassNamesResourceConfig.class.getName());
		jersey.setInitParameter(ClassNamesResourceConfig.PROPERTY_CLASSNAMES, Login.class.getName() + ";"
				+ BaseCurrentUser.class.getName() + ";" + BaseAPIApplications.class.getName() + ";"
				+ BaseAPIAuthorizationService.class.getName() + ";" + BaseAPIPortalServices.class.getName() + ";"
				+ BaseDiscoveryResource.class.getName() + ";" + BaseAPIMigrate.class.getName() + ";"
				+ JacksonJsonProvider.class.getName());
		jersey.setInitParameter(ResourceConfig.PROPERTY_RESOURCE_FILTER_FACTORIES, CsrfProtectionFilterFactory.class.getName() + ";"
				+ AlertFilterFactory.class.getName());
		apiServer = new Server(new InetSocketAddress(settings.getAddress(), settings.getPort()));
		apiServer.setHandler(context);
		try {
			apiServer.start();
		} catch (Exception e) {
			throw new IOException("cannot serve the REST API on " + settings.getAddress() + ":" + settings.getPort(), e);
		}
		Trace.info("REST API served on " + apiServer.getURI());
	}

	/** Stops the REST API and unloads the modules, the last loaded first. */
	public synchronized void stop() {
		if (apiServer != null) {
			try {
				apiServer.stop();
			} catch (Exception ex) {
				Trace.error("stopping the REST API: " + ex);
			}
			apiServer = null;
		}
		for (int i = modules.size() - 1; i >= 0; i--) {
			try {
				modules.get(i).unload();
			} catch (RuntimeException ex) {
				Trace.error("unloading " + modules.get(i).getClass().getName() + ": " + ex);
			}
		}
		modules.clear();
	}

	public static void main(String[] args) throws InterruptedException {
		if (args.length != 1) {
			System.err.println("usage: java com.fenlefen.dwe.Service CONFIG.xml");
			System.exit(2);
		}
		final Service service;
		try {
			service = start(new File(args[0]));
		} catch (Exception | LinkageError e) {
			Trace.fatal("cannot start the gateway: " + e.getMessage());
			System.exit(1);
			return;
		}
		Runtime.getRuntime().addShutdownHook(new Thread(service::stop));
		Trace.info("gateway started");
		// runs until the process is stopped
		Thread.currentThread().join();
	}
}
