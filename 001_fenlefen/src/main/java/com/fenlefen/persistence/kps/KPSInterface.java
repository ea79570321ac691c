package com.fenlefen.persistence.kps;

import com.fenlefen.kps.Store;

/** The running KPS, as its users see it. */
public interface KPSInterface {

	/** @return the store with the alias, null if there is none */
	Store getStore(String alias);
}
