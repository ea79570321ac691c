package com.fenlefen.kps.json;

/** A change of the passphrase a KPS backup file is encrypted with, as the KPS admin API takes it. */
public class PassphraseS {
	/**
	 * Plain public fields, filled and read by name when bound to JSON.
	 */
	public String oldPassphrase;
	public String newPassphrase;
}
