package com.fenlefen.mime;

/**
 * The type of a body, as named by an authority: for {@link Authority#MIME} a MIME
 * type such as "text/xml".
 */
public class ContentType {

	/** Who defines the names of the types. */
	public enum Authority {
		MIME
	}

	private final Authority authority;
	private final String type;

	public ContentType(Authority authority, String type) {
		this.authority = authority;
		this.type = type;
	}

	/** @return the type's name, e.g. "application/json" */
	@Override
	public String toString() {
		return type;
	}
}
