/*
 * Holds a password digest as a char array plus its Type; every constructor, getValue and both
 * setValue overloads copy the array, so callers never share it with the instance.
 */
package com.fenlefen.common.crypto;

public class Digest {

	public enum Type {
		SALTED, LDAP, PLAINTEXT
	};

	private char value[];
	private Type type;

	@Deprecated
	public Digest(String data, String _type) {
	    // Throws IllegalArgumentException if the name matches no Type constant.
	    this(data, Type.valueOf(_type));
	}

    @Deprecated
    public Digest(String data, Type _type) {
        this(data.toCharArray(), _type);

    }

	public Digest(char[] data, Type _type) {
	    this.value = data.clone();
	    this.type = _type;
	}

	public char[] getValue() {
	    return this.value.clone();
	}

    @Deprecated
    public void setValue(String value) {
        this.value = value.toCharArray().clone();
    }

    public void setValue(char[] value) {
        this.value = value.clone();
    }

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

}
