/*
 * Stores objects in Cassandra through one client that all instances share, kept in static fields.
 * beginTransaction makes sure the client is connected before it hands out a transaction.
 * createCassandraClient builds the connection from this store's settings and records them in the
 * current fields read by the static getters; destroyCassandraClient closes it. primaryKeyQuery
 * reads a row by key, reconnecting and retrying while the client reports it is unavailable, and
 * fromRow turns the row's JSON columns back into a typed object.
 */
package com.fenlefen.kps.storeImpl.cassandra;

import com.axway.apigw.cassandra.api.kps.BasicCrudOperations;
import com.axway.apigw.cassandra.factory.CassandraObjectFactory;
import com.fenlefen.ama.broker.security.MinimalTrustManagerWithCA;
import com.fenlefen.common.ldap.Credentials;
import com.fenlefen.kps.CreateObjectFailure;
import com.fenlefen.kps.Factory;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.Type;
import com.fenlefen.kps.json.Json;
import com.fenlefen.kps.storeImpl.AbstractStore;
import com.fenlefen.kps.storeImpl.Utils;
import com.fenlefen.trace.Trace;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;

/**
 * A read/write store in a Cassandra table (see {@link CassandraSchema}): the row
 * key is the primary key value, each property a column holding its JSON value.
 * All Cassandra stores share one client, made from the settings of the store
 * that first connects (hosts, port, username, password, keyspace, TLS).
 */
public class CassandraStore extends AbstractStore {
	public static final String DESC = "Fenlefen Cassandra implementation.";
	private static final Json json = new Json();

	/**
	 * These fields are written only under the class lock in createCassandraClient and
	 * destroyCassandraClient. connected tells beginTransaction whether a client already exists.
	 */
	private static boolean connected;
	private static String currentKeyspace;
	private static String currentHosts;
	private static String currentUsername;
	private static boolean currentUseSSL;
	private static String[] currentSslCipherSuites;
	private static KeyManager[] currentKeyManagers;
	private static Integer currentSslProtocolOptions;
	private static TrustManager[] currentTrustManagers;

	public CassandraStore() {
		config.put("description", DESC);
	}

	public Transaction beginTransaction() {
		// This connects only when no client is connected yet. The first store to begin a
		// transaction therefore decides the hosts, keyspace and credentials for all stores;
		// another store's settings only take effect through a reconnect it triggers.
		createCassandraClient(false, false);
		return new CassandraTransaction(this);
	}

	public Store createSchemaStore(Type type, Map<String, Object> config) throws CreateObjectFailure {
		// The schema store uses the same implementation class and the same context, so it shares
		// the client.
		return Factory.createStore(getImplId(), "KPS Schema", "Schema store for cassandra storeage.", type, config, getContext());
	}

	public String getKeyspace() {
		Object keyspace = config.get("keyspace");
		// Each of these getters returns the setting as text, or a default when it is unset:
		// keyspace "kps", replication "1", the SimpleStrategy class, and level ONE for both reads
		// and writes.
		return keyspace == null ? "kps" : keyspace.toString();
	}

	public String getReplication() {
		Object replication = config.get("replication");
		return replication == null ? "1" : replication.toString();
	}

	public String getNetworkStrategy() {
		Object strategy = config.get("replicationStrategy");
		return strategy == null ? "org.apache.cassandra.locator.SimpleStrategy" : strategy.toString();
	}

	public String getReadConsistencyLevel() {
		Object level = config.get("readConsistencyLevel");
		return level == null ? "ONE" : level.toString();
	}

	public String getWriteConsistencyLevel() {
		Object level = config.get("writeConsistencyLevel");
		return level == null ? "ONE" : level.toString();
	}

	String getTable() {
		return CassandraSchema.getColumnFamilyName(this);
	}

	/**
	 * Connects the shared client with this store's settings.
	 *
	 * @param reconnect connect again even if the client is connected
	 * @param withoutKeyspace connect without selecting the keyspace (it may not exist yet)
	 */
	@SuppressWarnings("unchecked")
	public void createCassandraClient(boolean reconnect, boolean withoutKeyspace) {
		synchronized (CassandraStore.class) {
			// Because the class lock is held, concurrent callers wait for the first connection and
			// then return without connecting again.
			if (connected && !reconnect) {
				return;
			}
			try {
				// Only a Boolean TRUE enables TLS; the text "true" does not.
				boolean useSSL = Boolean.TRUE.equals(config.get("useSSL"));
				KeyManager[] keyManagers = null;
				TrustManager[] trustManagers = null;
				String[] cipherSuites = null;
				Credentials credentials = (Credentials) config.get("sslCertificate");
				if (useSSL) {
					if (credentials != null) {
						KeyStore ks = KeyStore.getInstance("PKCS12");
						// An empty in-memory PKCS12 store holds the client key and chain under an
						// empty password so that a KeyManagerFactory can build key managers from
						// them.
						ks.load(null, null);
						ks.setKeyEntry("client", credentials.key, new char[0], credentials.chain);
						KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
						kmf.init(ks, new char[0]);
						keyManagers = kmf.getKeyManagers();
					}
					List<X509Certificate> trusted = (List<X509Certificate>) config.get("sslTrustedCerts");
					if (trusted != null && !trusted.isEmpty()) {
						// Without trusted certificates the trust managers stay null, and the
						// builder is given null.
						trustManagers = new TrustManager[] { new MinimalTrustManagerWithCA(trusted.toArray(new X509Certificate[0])) };
					}
					String suites = (String) config.get("sslCipherSuite");
					if (suites != null && !suites.trim().isEmpty()) {
						// The list may be separated by colons, commas or blanks. For example, "
						// A:B, C " gives [A, B, C].
						cipherSuites = suites.trim().split("[:,\\s]+");
					}
				}
				Integer protocolOptions = (Integer) config.get("sslProtocolOptions");
				// The port may be a number or text, such as 9042 or "9042", since its text is
				// parsed. An absent port passes null to the builder.
				Object port = config.get("port");
				CassandraConfigBuilder builder = CassandraConfigBuilder.builder()
						.withNodes((String) config.get("hosts"))
						.withPort(port == null ? null : Integer.valueOf(port.toString()))
						.withLogin((String) config.get("username"))
						.withPassword((String) config.get("password"))
						.withUseSsl(useSSL)
						.withSslCipherSuite(cipherSuites)
						.withKeyManagers(keyManagers)
						.withSslProtocolOptions(protocolOptions)
						.withTrustManager(trustManagers)
						.withCassandraKeyspace(withoutKeyspace ? null : getKeyspace());
				if (credentials != null && useSSL) {
					builder.withPrivateKey(credentials.key).withPrivatTrustChain(credentials.chain);
				}
				CassandraObjectFactory.connect(builder.build());
				// The flag and the recorded settings change only after connect returns, so a
				// failed connection leaves them as they were.
				connected = true;
				// The recorded keyspace is getKeyspace() even when the client was connected
				// without a keyspace.
				currentKeyspace = getKeyspace();
				currentHosts = (String) config.get("hosts");
				currentUsername = (String) config.get("username");
				currentUseSSL = useSSL;
				currentSslCipherSuites = cipherSuites;
				currentKeyManagers = keyManagers;
				currentSslProtocolOptions = protocolOptions;
				currentTrustManagers = trustManagers;
			} catch (Exception e) {
				// Any failure, including a setting of the wrong class, is traced and rethrown as a
				// RuntimeException naming the store.
				Utils.runtimeException(this, "Cannot connect to Cassandra", e);
			}
		}
	}

	public static void destroyCassandraClient() {
		synchronized (CassandraStore.class) {
			if (connected) {
				Trace.debug("Closing the Cassandra client.");
				CassandraObjectFactory.close();
			}
			// The flag is cleared even if it was not set, so the next beginTransaction connects
			// anew.
			connected = false;
		}
	}

	/**
	 * @param iterations how often to try when Cassandra cannot be reached
	 * @return the object with the primary key value
	 */
	public Map<String, Object> primaryKeyQuery(String id, int iterations) throws ObjectNotFound {
		BasicCrudOperations crud = CassandraObjectFactory.getCrudOperations();
		// The count starts at 1. With iterations set to 3 there are at most three reads and two
		// reconnects, and 0 or 1 means a single try. Only IllegalStateException is retried;
		// ObjectNotFound and other exceptions pass straight out.
		for (int i = 1;; i++) {
			try {
				Map<String, String> row = crud.selectByKey(getKeyspace(), getTable(), id);
				if (row == null) {
					throw new ObjectNotFound(Utils.getMsgPrefix(getIdentity()) + "no object with key " + id);
				}
				return fromRow(row);
			} catch (IllegalStateException e) {
				if (i >= iterations) {
					throw e;
				}
				Trace.debug("Cassandra unavailable, trying again: " + e.getMessage());
				createCassandraClient(true, false);
			}
		}
	}

	/** @return the object a row holds: its columns parsed as JSON, typed */
	Map<String, Object> fromRow(Map<String, String> row) {
		StringBuilder object = new StringBuilder("{");
		for (Map.Entry<String, String> column : row.entrySet()) {
			// The "key" column and null columns are left out. Each column already holds JSON text,
			// so it is pasted in as it is and only the column name is quoted. For example, key
			// "7", name "\"Ann\"" and age "3" give {"name":"Ann","age":3}.
			if (!column.getKey().equals("key") && column.getValue() != null) {
				// A comma goes before every column except the first, detected by the builder
				// holding more than the opening brace.
				object.append(object.length() > 1 ? "," : "").append(json.toJson(column.getKey())).append(':').append(column.getValue());
			}
		}
		// fromJson converts the values to the type's property classes. A column that is not valid
		// JSON makes it throw IllegalArgumentException.
		return json.fromJson(object.append('}').toString(), getType());
	}

	/**
	 * These getters report the settings of the last successful connection: null or false before
	 * there has been one.
	 */
	public static String getCurrentKeyspace() {
		return currentKeyspace;
	}

	public static String getCurrentHosts() {
		return currentHosts;
	}

	public static String getCurrentUsername() {
		return currentUsername;
	}

	public static boolean getCurrentUseSSL() {
		return currentUseSSL;
	}

	public static String[] getCurrentSslCipherSuites() {
		return currentSslCipherSuites;
	}

	public static KeyManager[] getCurrentKeyManagers() {
		return currentKeyManagers;
	}

	public static Integer getCurrentSslProtocolOptions() {
		return currentSslProtocolOptions;
	}

	public static TrustManager[] getCurrentTrustManagers() {
		return currentTrustManagers;
	}
}
