/*
 * Holds one API key's data: the identifying id, its paired secret, an enabled flag, who created
 * it, when it was created and deleted, and the browser origins it allows. It has no logic; the
 * annotations describe each field, and the fixed serialVersionUID keeps Java serialization stable.
 */
package com.fenlefen.common.apiserver.model;

import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.persistence.annotations.StorageField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Summary(value = "API Manager API Key for use in authenticating applications")
@Description("API Manager API Key for use in authenticating applications")
public class APIKey implements Serializable{

	/**
	 * default serial ID
	 */
	private static final long serialVersionUID = 1179315636059232724L;
	
	@Summary(value="The API Key ID which is used to identify applications. You include it in each request, so it's not a secret.")
	@SampleValue(value = "19da5d5e-b18a-4217-abec-291033cd939c")
	public String id;
	
	@Summary(value="Each  API Key ID has a Secret Key associated "
	+ "with it. This key is just a long string of characters "
	+ "that can be used to calculate the digital signature "
	+ "that can be included in requests. Your Secret Key is a secret do not distribute.")	
	@SampleValue(value = "19da5d5e-b18a-4217-abec-291033cd939c")
	public String secret;

	@Summary(value="Flag disables the API key so can't be used in authentication")
	@SampleValue(value = "true")
	public Boolean enabled;

	@Summary(value="The unique identifier for user that generated the API Key")
	@SampleValue(value = "3e21b76a-defa-49ab-9682-a9cd60387e37")
	public String createdBy;
	
	/**
	 * Both timestamps are boxed Longs, in epoch milliseconds going by the thirteen-digit samples,
	 * and stay null until set.
	 */
	@Summary(value="Epoch/Unix time stamp when the API key was created")
	@SampleValue(value = "1364287486876")
	public Long createdOn;
	
	@Summary(value="Epoch/Unix time stamp when the API key was deleted")
	@SampleValue(value = "1364287486876")
	public Long deletedOn;
	
	/**
	 * This is the only field here that carries StorageField; it starts as an empty ArrayList, so
	 * entries can be added on a new instance straight away.
	 */
	@StorageField
	@Summary(value="The domains to allow access for browser-based clients")
	@SampleValue(value = "[example.com]")
	public List<String> corsOrigins = new ArrayList<String>();
}
