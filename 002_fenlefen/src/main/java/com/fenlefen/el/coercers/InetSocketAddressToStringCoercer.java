/*
 * Gives the IP address text of an InetSocketAddress, dropping the port and host name; null and
 * other types raise IllegalArgumentException.
 */
package com.fenlefen.el.coercers;

import com.fenlefen.el.SelectorCoercion;

import java.net.InetSocketAddress;

public class InetSocketAddressToStringCoercer implements SelectorCoercion<String> {

	public boolean canConvertFrom(Class<?> fromType) {
		return InetSocketAddress.class.isAssignableFrom(fromType);
	}

	public String convert(Object object, Class<String> type) {
		if (object == null) {
			throw new IllegalArgumentException("InetSocketAddressToStringCoercer: Cannot coerce a null object.");
		}

		if (!(object instanceof InetSocketAddress)) {
			throw new IllegalArgumentException("InetSocketAddressToStringCoercer: Cannot coerce an object of type " + object.getClass() + "to an InetSocketAddress.");
		}

		InetSocketAddress socketAddress = (InetSocketAddress) object;

		return socketAddress.getAddress().getHostAddress();
	}

}
