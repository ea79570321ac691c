package com.fenlefen.kps.storeImpl;

import com.fenlefen.kps.Store;
import com.fenlefen.trace.Trace;

/** Trace and error messages that name the store. */
public class Utils {

	public static String getMsgPrefix(String identity) {
		return "Store " + identity + ": ";
	}

	public static void debug(Store store, String msg) {
		Trace.debug(getMsgPrefix(store.getIdentity()) + msg);
	}

	public static void error(Store store, String msg) {
		Trace.error(getMsgPrefix(store.getIdentity()) + msg);
	}

	/** Reports the error and throws it as a RuntimeException. */
	public static void runtimeException(Store store, String msg) {
		error(store, msg);
		throw new RuntimeException(getMsgPrefix(store.getIdentity()) + msg);
	}

	/** Reports the error and throws it as a RuntimeException with its cause. */
	public static void runtimeException(Store store, String msg, Exception cause) {
		Trace.error(getMsgPrefix(store.getIdentity()) + msg, cause);
		// The thrown message also carries the cause's text. Example: "Store users: Cannot write f:
		// java.io.IOException: ...".
		throw new RuntimeException(getMsgPrefix(store.getIdentity()) + msg + ": " + cause, cause);
	}
}
