package com.fenlefen.common.apiserver.common;

import com.fenlefen.common.Config;
import com.fenlefen.security.bless.LicenseException;
import com.fenlefen.security.bless.LicenseSet;
import com.fenlefen.trace.Trace;

/**
 * Utility class for checking if the current setup has a valid license for API Portal
 */
public class PortalLicenseChecker {
	
	/**
	 * Loads the licenses from VDISTDIR/conf/licenses on every call and needs feature "apiportal"
	 * with value "1"; a LicenseException yields false.
	 */
	public static boolean checkLicense() {
		try {
			String dir = Config.getVDirAsString("VDISTDIR") + "/" + "conf/licenses";
			LicenseSet ls = new LicenseSet(dir);
			return ls.hasFeature("apiportal", "1");
		} catch (LicenseException le) {
			Trace.debug("Portal license check failed");
		}
		return false;
	}
}
