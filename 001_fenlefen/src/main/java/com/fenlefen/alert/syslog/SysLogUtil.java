package com.fenlefen.alert.syslog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Syslog facility names and their codes.
 */
public class SysLogUtil {
	private static final Map<String, Integer> FACILITIES = new HashMap<String, Integer>();
	static {
		String[] names = { "KERN", "USER", "MAIL", "DAEMON", "AUTH", "SYSLOG", "LPR", "NEWS", "UUCP", "CRON", "AUTHPRIV", "FTP" };
		for (int i = 0; i < names.length; i++) {
			// Facility numbers follow the array order, 0 for KERN up to 11 for FTP, and the code
			// is the number times 8. For example, DAEMON is 3, so its code is 24.
			FACILITIES.put(names[i], i << 3);
		}
		for (int i = 0; i < 8; i++) {
			// LOCAL0 to LOCAL7 are facilities 16 to 23, so LOCAL0 gives 128 and LOCAL7 gives 184.
			FACILITIES.put("LOCAL" + i, (16 + i) << 3);
		}
	}

	/**
	 * @param facilityName a facility name, e.g. "USER", "local0" or "LOG_DAEMON" (any case)
	 * @return the facility code as it stands in a syslog priority (the facility number
	 *         shifted left by 3), or -1 if the name is not a facility
	 */
	public static int getFacility(String facilityName) {
		if (facilityName == null) {
			return -1;
		}
		// The root locale keeps the upper-casing independent of the default locale. For example, "
		// log_mail " becomes "MAIL".
		String name = facilityName.trim().toUpperCase(Locale.ROOT);
		if (name.startsWith("LOG_")) {
			name = name.substring(4);
		}
		Integer code = FACILITIES.get(name);
		return code == null ? -1 : code;
	}
}
