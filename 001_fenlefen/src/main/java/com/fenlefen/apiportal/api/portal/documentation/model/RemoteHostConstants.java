/*
 * Documentation text for each remote host property: a description, a sample and, for many
 * properties, a default, all as strings. Every field is a static final String set from a literal,
 * so each is a compile-time constant that annotation attributes can use. The compiler copies these
 * values into the classes that refer to them, so those classes must be recompiled after a change.
 * Several defaults are written twice, once inside a description and once in the DEFAULTVALUE
 * block, and the two must be edited together.
 */
package com.fenlefen.apiportal.api.portal.documentation.model;

public class RemoteHostConstants {
	public final static String CLASS_SUMMARY = "An API Manager-registered remote host.";
	
	/**
	 * The sample is in UUID form; ORGANIZATIONID_SAMPLE reuses the same value.
	 */
	public final static String ID_SAMPLE = "3e21b76a-defa-49ab-9682-a9cd60387e37";
	public final static String ID_DESCRIPTION = "The unique identifier for the remote host";
	
	public final static String NAME_SAMPLE = "www.google.com";
	public final static String NAME_DESCRIPTION = "The host name of the remote host";
	
	public final static String ALIAS_DESCRIPTION = "A human readable alias name for the remote host";
	public final static String ALIAS_SAMPLE = "Acme Remote Server";
	
	public final static String PORT_DESCRIPTION = "The host port of the remote host";
	public final static String PORT_SAMPLE = "80";

	/**
	 * The sample has thirteen digits, so it counts milliseconds since the Unix epoch rather than
	 * seconds.
	 */
	public final static String CREATEDON_SAMPLE = "1364287486876";
	public final static String CREATEDON_DESCRIPTION = "Epoch/Unix time stamp when the remote host was created";
	
	public final static String CREATEDBY_SAMPLE = "de077cd8-83b7-46d1-b06f-2eaaf1548898";
	public final static String CREATEDBY_DESCRIPTION = "The unique identifier for user that created the remote host";
	
	public final static String ORGANIZATIONID_SAMPLE = "3e21b76a-defa-49ab-9682-a9cd60387e37";
	public final static String ORGANIZATIONID_DESCRIPTION = "The organization identifier to which the remote host belongs";

	public final static String MAXCONNECTIONS_SAMPLE ="128";
	/**
	 * The -1 "no limit" value quoted here is also MAXCONNECTIONS_DEFAULTVALUE, while the sample
	 * shows a bounded cap of 128.
	 */
	public final static String MAXCONNECTIONS_DESCRIPTION = "The maximum number of connections to open to a Remote Host. If the maximum number of connections has already been established, the API Gateway instance waits for a connection to drop or become idle before making another request. The default value is -1, meaning there is no limit";

	/**
	 * Boolean options are documented with the string samples "true" or "false", matching
	 * FALSE_DEFAULTVALUE and TRUE_DEFAULTVALUE below rather than a Java boolean.
	 */
	public final static String ALLOWHTTP11_SAMPLE = "false";
	public final static String ALLOWHTTP11_DESCRIPTION = "Enables the API Gateway to use HTTP 1.1 when connecting to the remote host. Default value is false, meaning HTTP 1.0 is used";

	public final static String INCLUDECONTENTLENGTHREQUEST_DESCRIPTION = "If this option is set, the API Gateway will include the Content-Length HTTP header in all requests to this Remote Host. Default value is false.";
	public final static String INCLUDECONTENTLENGTHREQUEST_SAMPLE = "false";
	
	public final static String INCLUDECONTENTLENGTHRESPONSE_DESCRIPTION = "If this option is set, if the API Gateway receives a response from this Remote Host that contains a Content-Length HTTP header, it returns this length to the client. Default value is false.";
	public final static String INCLUDECONTENTLENGTHRESPONSE_SAMPLE = "false";

	public final static String OFFERTLSSERVERNAME_SAMPLE = "false";
	public final static String OFFERTLSSERVERNAME_DESCRIPTION = "Adds a field to outbound TLS/SSL calls that shows the name that the client used to connect. Default value is false.";

	/**
	 * The sample and the stated default are both false, so the documented default leaves host name
	 * checking off.
	 */
	public final static String VERIFYSERVERHOSTNAME_DESCRIPTION = "Ensures that the certificate presented by the server matches the name of the remote host being connected to. This prevents host spoofing and man-in-the-middle attacks. Default value is false.";
	public final static String VERIFYSERVERHOSTNAME_SAMPLE = "false";
	
	/**
	 * Timeouts are in milliseconds; this sample and ACTIVETIMEOUT_SAMPLE both equal the stated
	 * default of 30000, that is 30 seconds.
	 */
	public final static String CONNECTIONTIMEOUT_SAMPLE = "30000";
	public final static String CONNECTIONTIMEOUT_DESCRIPTION = "If a connection to this remote host is not established within the time set in this field, the connection times out and the connection fails. Default value is 30000 milliseconds (30 seconds).";
	
	public final static String ACTIVETIMEOUT_DESCRIPTION = "The maximum amount of time permitted between reading successive blocks of data. If the Active Timeout is exceeded, the API Gateway closes the connection. This prevents a Remote Host from closing the connection while sending data. Default value is 30000 milliseconds (30 seconds).";
	public final static String ACTIVETIMEOUT_SAMPLE = "30000";	

	/**
	 * 240000 ms divided by 60000 ms per minute gives the four minutes stated.
	 */
	public final static String TRANSACTIONTIMEOUT_DESCRIPTION = "The maximum amount of time permitted to complete the transaction. Default value is 240000 milliseconds (4 minutes).";
	public final static String TRANSACTIONTIMEOUT_SAMPLE = "240000";

	/**
	 * 15000 ms is the 15 seconds stated.
	 */
	public final static String IDLETIMEOUT_SAMPLE = "15000";
	public final static String IDLETIMEOUT_DESCRIPTION = "The maximum amount of time that API Gateway waits after sending a message over a persistent connection to the Remote Host before it closes the connection. Default value is 15000 milliseconds (15 seconds).";
	
	/**
	 * 20971520 equals 20 × 1024 × 1024, which is why the description says 20MiB rather than 20MB.
	 */
	public final static String MAXRECEIVEBYTES_SAMPLE = "20971520";
	public final static String MAXRECEIVEBYTES_DESCRIPTION = "The maximum amount of data the API Gateway can receive per transaction. Default value is 20971520 bytes (20MiB).";
	
	public final static String MAXSENDBYTES_SAMPLE = "20971520";
	public final static String MAXSENDBYTES_DESCRIPTION = "The maximum amount of data the API Gateway can transmit per transaction. Default value is 20971520 bytes (20MiB).";
	
	/**
	 * Buffer sizes are bytes per request or response; both samples equal the 8192 default.
	 */
	public final static String INPUTBUFFERSIZE_DESCRIPTION = "The maximum amount of memory allocated to each request. Default value is 8192 bytes.";
	public final static String INPUTBUFFERSIZE_SAMPLE = "8192";
	
	public final static String OUTPUTBUFFERSIZE_SAMPLE = "8192";
	public final static String OUTPUTBUFFERSIZE_DESCRIPTION = "The maximum amount of memory allocated to each response. Default value is 8192 bytes.";
	
	/**
	 * 300000 ms over 60000 ms per minute gives the five minutes stated.
	 */
	public final static String ADDRESSCACHETIMEOUT_SAMPLE = "300000";
	public final static String ADDRESSCACHETIMEOUT_DESCRIPTION = "The period of time to cache addressing information after it has been received from the naming service. Default value is 300000 milliseconds (5 minutes)";

	/**
	 * This counts idle SSL sessions kept, not bytes; the sample and the default are both 32.
	 */
	public final static String SSLSESSIONCACHESIZE_DESCRIPTION = "Specifies the size of the SSL session cache for connections to the remote host, which controls the number of idle SSL sessions that can be kept in memory. Default value is 32.";
	public final static String SSLSESSIONCACHESIZE_SAMPLE = "32";
	
	public final static String INPUTENCODINGS_DESCRIPTION = "Specifies the HTTP content encodings that the API Gateway can accept from peers. Supported encodings: *deflate*, *gzip*. If no encodings are specified the default encoding is applied.";
	/**
	 * Encoding samples are JSON arrays holding the two supported names, deflate and gzip.
	 */
	public final static String INPUTENCODINGS_SAMPLE = "[ \"deflate\", \"gzip\" ]";
	
	public final static String OUTPUTENCODINGS_DESCRIPTION = "Specifies the HTTP content encodings that the API Gateway can apply to outgoing messages. Supported encodings: *deflate*, *gzip*. If no encodings are specified the default encoding is applied.";
	public final static String OUTPUTENCODINGS_SAMPLE = "[ \"deflate\", \"gzip\" ]";

	public final static String EXPORTCORRELATIONID_DESCRIPTION = "Specifies whether to add the X-CorrelationID header to outbound messages";
	/**
	 * Unlike the other boolean samples this one is true, and no default for it appears in the
	 * DEFAULTVALUE block.
	 */
	public final static String EXPORTCORRELATIONID_SAMPLE = "true";
	
	/**
	 * Defaults are kept as strings, each equal to the figure stated in the matching description;
	 * update both when a default changes.
	 */
	public final static String FALSE_DEFAULTVALUE = "false";
	public final static String TRUE_DEFAULTVALUE = "true";
	public final static String CONNECTIONTIMEOUT_DEFAULTVALUE = "30000";
	public final static String ACTIVETIMEOUT_DEFAULTVALUE = "30000";	
	public final static String TRANSACTIONTIMEOUT_DEFAULTVALUE = "240000";
	public final static String IDLETIMEOUT_DEFAULTVALUE = "15000";	
	public final static String MAXRECEIVEBYTES_DEFAULTVALUE = "20971520";
	public final static String MAXSENDBYTES_DEFAULTVALUE = "20971520";
	public final static String INPUTBUFFERSIZE_DEFAULTVALUE = "8192";
	public final static String OUTPUTBUFFERSIZE_DEFAULTVALUE = "8192";
	public final static String ADDRESSCACHETIMEOUT_DEFAULTVALUE = "300000";
	public final static String SSLSESSIONCACHESIZE_DEFAULTVALUE = "32";	
	/**
	 * The negative value stands for no connection limit, per MAXCONNECTIONS_DESCRIPTION.
	 */
	public final static String MAXCONNECTIONS_DEFAULTVALUE ="-1";
	
	/**
	 * Named with _DEFAULT, unlike the _DEFAULTVALUE fields above; it holds the same 10000 ms as
	 * RESPONSETIMEDECAY_SAMPLE.
	 */
	public final static String RESPONSETIMEDECAY_DEFAULT = "10000";
	
	/**
	 * The sample names the default algorithm, roundRobin; responseTime is the algorithm that
	 * RESPONSETIMEDECAY tunes.
	 */
	public final static String LOADBALANCING_DESCRIPTION = "Specifies the load balancing algorithm that is performed on connection attempts made to listed host addresses. Supported values: 'roundRobin', 'responseTime'. Default value: 'roundRobin'.";
	public final static String LOADBALANCING_SAMPLE = "roundRobin";
	
	public final static String RESPONSETIMEDECAY_DESCRIPTION = "Specifies the rate of exponential decline of response times used by the 'Weighted response time' load-balancing algorthim. Default value: 10000 (ms)";
	public final static String RESPONSETIMEDECAY_SAMPLE = "10000";

	public final static String ADDRESSING_DESCRIPTION = "Specifies a list of IP addresses that the API Gateway can use instead of attempting a DNS lookup on the host name of the remote host provided";
	/**
	 * A sample object keyed by the four tiers documented in RemoteHostAddressConstants, from
	 * highestPriority to lowestPriority, each holding a list of addresses with an optional port.
	 */
	public final static String ADDRESSING_SAMPLE = "{ \"highestPriority\": [ \"5.5.5.5:8080\"], \"highPriority\": [ \"2.2.2.2\" ], \"mediumPriority\": [ \"3.3.3.3\" ], , \"lowestPriority\": [ \"1.2.3.4:8080\" ] }";

	public final static String WATCHDOG_DESCRIPTION = "Specifies a watchdog that can periodically poll the Remote Host to check its availability";
	/**
	 * A sample combining the fields in RemoteHostWatchdogConstants: the range 100 to 999 covers
	 * every three-digit status, the request is OPTIONS *, pollTimeout is 60000 and pollIfUp is on.
	 */
	public final static String WATCHDOG_SAMPLE = "{ \"responseCodes\": [{ \"start\": 100, \"end\": 999 }], \"httpRequest\": { \"method\": \"OPTIONS\", \"uri\": \"*\" }, \"pollTimeout\": 60000, \"pollIfUp\": true }";
	
}
