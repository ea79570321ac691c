/*
 * Description and sample text for the remote host watchdog's fields, including the response code
 * ranges and the polling request; samples and defaults are strings, as in RemoteHostConstants.
 */
package com.fenlefen.apiportal.api.portal.documentation.model;

public class RemoteHostWatchdogConstants {
	public final static String RESPONSECODES_DESCRIPTION = "Specifies the HTTP response code ranges that indicate that the Remote Host is available.";
	/**
	 * A sample of two ranges; the first, with equal start and end, names the single code 200.
	 */
	public final static String RESPONSECODES_SAMPLE = "[ { \"start\": 200, \"end\": 200 }, { \"start\": 300, \"end\": 999 } ]";
	
	public final static String HTTPREQUEST_DESCRIPTION = " Specifies the the HTTP request to poll the Remote Host with. Defaults to OPTIONS *, which is typically used to retrieve status information about a HTTP server.";
	/**
	 * An empty object sample; the request's fields are documented by the HTTPREQUESTMETHOD and
	 * HTTPREQUESTURI constants below.
	 */
	public final static String HTTPREQUEST_SAMPLE ="{  }";

	public final static String POLLTIMEOUT_DESCRIPTION = "Specifies how often the Watchdog is to send the a polling request to the Remote Host.";
	/**
	 * The same 60000 as pollTimeout in RemoteHostConstants.WATCHDOG_SAMPLE.
	 */
	public final static String POLLTIMEOUT_SAMPLE = "60000";

	public final static String POLLIFUP_DESCRIPTION = "Configures the Watchdog to send poll requests during periods when it is not sending requests to and receiving responses from the Remote Host";
	public final static String POLLIFUP_SAMPLE = "true";

	public final static String RESPONSECODESTART_DESCRIPTION ="Specifies the start value of the response code range.";
	public final static String RESPONSECODESTART_SAMPLE = "200";

	public final static String RESPONSECODEEND_DESCRIPTION ="Specifies the end value of the response code range.";
	/**
	 * Start 200 with end 299 spans the whole 2xx class.
	 */
	public final static String RESPONSECODEEND_SAMPLE ="299";
	
	/**
	 * The defaults OPTIONS and * together form the OPTIONS * request that the HTTPREQUEST
	 * description names.
	 */
	public final static String HTTPREQUESTMETHOD_DEFAULT ="OPTIONS";
	public final static String HTTPREQUESTMETHOD_DESCRIPTION = "Specifies the HTTP method to be used when sending the polling request to the remote host. Possible values: [ 'GET', 'OPTIONS', 'POST', 'PUT' ]. Default value: OPTIONS";
	public final static String HTTPREQUESTMETHOD_SAMPLE = "OPTIONS";
	
	public final static String HTTPREQUESTURI_DEFAULT ="*";
	public final static String HTTPREQUESTURI_DESCRIPTION = "Specifies the HTTP URI to be used when sending the polling request to the remote host. Default value: '*'.";
	public final static String HTTPREQUESTURI_SAMPLE = "*";
}
