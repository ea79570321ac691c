package com.fenlefen.kps.client;

import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.storeImpl.AbstractStore;

/**
 * A store as configured, for tools that read or write the configuration: it
 * names its implementation but does not connect to a data source.
 */
public class ClientStoreImpl extends AbstractStore {
	private final String implId;

	public ClientStoreImpl(String implId) {
		this.implId = implId;
	}

	@Override
	public String getImplId() {
		return implId;
	}

	/**
	 * There is no data source to reach, so every transaction fails at once.
	 */
	public Transaction beginTransaction() {
		throw new UnsupportedOperationException("Store " + getIdentity() + " only holds configuration");
	}
}
