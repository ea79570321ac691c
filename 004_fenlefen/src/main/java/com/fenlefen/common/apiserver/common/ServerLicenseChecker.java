package com.fenlefen.common.apiserver.common;

import com.fenlefen.dwe.Service;
import com.fenlefen.security.bless.LicenseException;
import com.fenlefen.trace.Trace;

/**
 * Utility class for checking if the current setup has a valid license for API Server
 */
public class ServerLicenseChecker {
	
	/**
	 * Asks the running Service's license set for feature "unrestricted" with value "1"; a
	 * LicenseException yields false.
	 */
	public static boolean checkLicense(){
		try {
			return Service.getInstance().getLicenseSet().hasFeature("unrestricted", "1");
		} catch (LicenseException le){
			Trace.debug("Server license check failed");
		}
		return false;
	}
	
	private static boolean isRestricted(){
		return Service.getInstance().isRestricted();
	}
}
