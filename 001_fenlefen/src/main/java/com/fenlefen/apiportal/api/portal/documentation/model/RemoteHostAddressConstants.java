/*
 * Description and sample text for four priority tiers of remote host addresses; each sample is a
 * JSON array of IP strings.
 */
package com.fenlefen.apiportal.api.portal.documentation.model;

public class RemoteHostAddressConstants {
	public final static String HIGHESTPRIORITY_DESCRIPTION ="Highest priority IP addresses";
	/**
	 * The higher tiers' samples carry a port; the medium and lowest tiers show bare addresses.
	 */
	public final static String HIGHESTPRIORITY_SAMPLE ="[ \"5.5.5.5:8080\" ]";
	
	public final static String HIGHPRIORITY_DESCRIPTION ="High priority IP addresses";
	public final static String HIGHPRIORITY_SAMPLE ="[ \"4.4.4.4:8443\" ]";
	
	public final static String MEDIUMPRIORITY_DESCRIPTION = "Medium priority IP addresses";
	public final static String MEDIUMPRIORITY_SAMPLE ="[ \"3.3.3.3\" ]";
	
	public final static String LOWESTPRIORITY_DESCRIPTION = "Low priority IP addresses";
	public final static String LOWESTPRIORITY_SAMPLE ="[ \"2.2.2.2\" ]";
}
