package com.fenlefen.alert;

/**
 * Constants associated with the alerting.
 * 
 * 
 */
public interface AlertConstants {

	/**
	 * Priority that AlertManager.process(AlertEntry, Iterable) passes on when the caller gives
	 * none.
	 */
	public static final int ALERT_DEFAULT_PRIORITY = 0;

	/** The syslog detail. **/
	public static final String SYSLOG_DETAIL = "SyslogDetail";
	/** The NT event log detail. **/
	public static final String NT_EVENT_LOG_DETAIL = "NTEventLogDetail";
	/** The OPSEC detail**/
	public static final String OPSEC_DETAIL = "OpsecDetail";
	/**
	 * Alert append string.
	 */
	public static final String ALERT_APPEND_STRING = "ALERT_APPEND_STRING";

	/** Property name that indicates if primary or secondary instance. **/
	public static final String PRIMAR_KEY = "primar";
	/** The default value of the PRIMAR key. **/
	public static final String PRIMAR_KEY_DEFAULT_VALUE = "1";
	
	/** Used to specify that all Alert categories are required. **/
	public static final Integer ALL_CATEGORIES = new Integer (999999);
	
	/** Identify that the alert is a Clear operation. **/
	public static final String CLEARING = "Clearing";
	/** Identify that the alert is a Raise operation. **/
	public static final String RAISING = "Raising";
	/** Append to determine clear or raise operation. **/
	public static final String THE_FOLLOWING_ALERT = " the following alert : ";
	/** Message preamble used for clearing an alert. **/
	public static final String CLEARING_ALERT = CLEARING + THE_FOLLOWING_ALERT;
	/** Message preamble used for raising an alert. **/
	public static final String RAISING_ALERT = RAISING + THE_FOLLOWING_ALERT;

	/** APi gateway external id for policies/filters. **/
	public static final String POLICY = "POLICY";
	/** APi gateway external id. **/
	public static final String TEXT = "TEXT";
	
	/**
	 * Numeric message-type codes, each distinct; 0 stands for an unknown type, so a zero default
	 * reads as unknown.
	 */
	public static final int UNKNOWN_MESSAGE_TYPE = 0;
	public static final int LOG_MESSAGE_TYPE = 1;
	public static final int SLA_BREACH_MESSAGE_TYPE = 2;
	public static final int SLA_CLEAR_MESSAGE_TYPE = 3;
	
	/** Alert message timestamp. **/
	public static final String TIME_STAMP_LONG = "TIME_STAMP_LONG";
	/** Alert message category. **/
	public static final String CATEGORY = "CATEGORY";
	/** Alert message target. **/
	public static final String TARGET = "TARGET";
	/** Alert message level. **/
	public static final String LEVEL_INT = "LEVEL_INT";
	/** Alert message logId; **/
	public static final String LOG_ID_INT = "LOG_ID_INT";
	/** Alert message msgId. **/
	public static final String MESSAGE_ID = "MESSAGE_ID";
	/** Alert message ipAddress. **/
	public static final String IP_ADDRESS = "IP_ADDRESS";
	/** Alert message hostname. **/
	public static final String HOSTNAME = "HOSTNAME";
	/** Alert message port. **/
	public static final String PORT = "PORT";
	/** Alert message uri. **/
	public static final String URI = "URI";
	/** Alert message method. **/
	public static final String METHOD = "METHOD";
	
	/* Sla message **/
	public static final String SLA_NAME = "SLA_NAME";
	/**
	 * Keys for the SLA fields of an alert message. Like the keys above, each value equals its
	 * constant's name, so keep the two in step when renaming.
	 */
	public static final String SLA_MINIMUM = "SLA_MINIMUM";
	public static final String SLA_MAXIMUM = "SLA_MAXIMUM";
	public static final String SLA_FAILING = "SLA_FAILING";
	public static final String SLA_CURRENT = "SLA_CURRENT";
	public static final String SLA_ENDPOINT = "SLA_ENDPOINT";
	public static final String SLA_FAIL_TIME = "SLA_FAIL_TIME";
	public static final String SLA_STATUS_CODE = "SLA_STATUS_CODE";

	/**
	 * Property names for the alert thread pool sizes. The defaults are strings, the form a
	 * property value takes. Both are "1", so by default the initial and maximum sizes are equal.
	 */
	public static final String ANOMALY_INITIAL_THREAD_POOL_SIZE = "alert.initial.thread.pool.size";
	public static final String ANOMALY_MAX_THREAD_POOL_SIZE = "alert.max.thread.pool.size";
	public static final String DEFAULT_ANOMALY_INITIAL_THREAD_POOL_SIZE = "1";
	public static final String DEFAULT_ANOMALY_MAX_THREAD_POOL_SIZE = "1";
}
