/*
 * Calls the reset method of the JDK's Kerberos EncryptedData class through reflection, using
 * either a reset(byte[], boolean) or a reset(byte[]) signature, whichever the running class
 * offers.
 */
package com.fenlefen.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import sun.security.krb5.EncryptedData;

public class SPSSOUtil {

	private static Method oldResetMethod; // reset(byte[], boolean)
	private static Method newResetMethod; // reset(byte[])


	/**
	 * Looks the method up once and caches it in one of the two fields; throws if neither signature
	 * exists.
	 */
	static void setResetMethod() throws Exception {
		if (oldResetMethod ==null && newResetMethod==null) {
			try {
				oldResetMethod = EncryptedData.class.getMethod("reset",  new Class[] {byte[].class,boolean.class});
			} catch (NoSuchMethodException nme) {
				try {
					newResetMethod = EncryptedData.class.getMethod("reset",  new Class[] {byte[].class});
				} catch (NoSuchMethodException e1) {
					// we tried, but we don't have either
				}
			}
		}
		if (oldResetMethod ==null && newResetMethod==null) {
			Exception e = new Exception("Error finding reset method in "+EncryptedData.class);
			throw e;
		}
	}

	public static byte [] reset (EncryptedData data, byte [] bytes, boolean b) throws Exception {
		setResetMethod();
		try {
			if (oldResetMethod!=null)
				return (byte [])oldResetMethod.invoke(data, new Object[] {bytes,b});
			else
				return (byte [])newResetMethod.invoke(data, new Object[] {bytes});
		} catch (InvocationTargetException ite) {
			// Unwraps the reflective wrapper so callers see the method's own exception; an Error
			// is wrapped in RuntimeException.
			Throwable te = ite.getTargetException();
			if (te instanceof Exception)
				throw (Exception)te;
			throw new RuntimeException(te);
		}
	}
}
