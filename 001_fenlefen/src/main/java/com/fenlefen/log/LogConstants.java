/*
 * Collects shared logging constants: consecutive int codes, message keys whose values repeat their
 * own names, default names, and string pieces for writing XML log documents. Start tags without a
 * closing bracket, such as LOG_ENTRY_START_TAG (<logEntry), leave room for attributes. Attribute
 * constants end in =" and take a value closed by DETAILS_EQUALS.
 */
package com.fenlefen.log;

public interface LogConstants {
	/**
	 * The int codes run consecutively from -1 to 5, so each one is distinct.
	 */
	public static final int TOP_OF_TROUBLE = -1;
	public static final int TOP_OF_MINUTE = 0;
	public static final int TOP_OF_HOUR = 1;
	public static final int HALF_DAY = 2;
	public static final int TOP_OF_DAY = 3;
	public static final int TOP_OF_WEEK = 4;
	public static final int TOP_OF_MONTH = 5;
	
	// Default log directory
	public static final String LOG_DIR="logs";
	
	/**
	 * Each key below has a value equal to its own constant name.
	 */
	public static final String LOG_TEST_MESSAGE = "LOG_TEST_MESSAGE";
	public static final String LOGGING_CONSOLE_TITLE = "LOGGING_CONSOLE_TITLE";
	public static final String LOGGING_CONSOLE_CLOSE_BTN = "LOGGING_CONSOLE_CLOSE_BTN";
	public static final String LOGGING_CONSOLE_CLOSE_BTN_TOOLTIP = "LOGGING_CONSOLE_CLOSE_BTN_TOOLTIP";
	public static final String LOGGING_CONSOLE_CLEAR_BTN = "LOGGING_CONSOLE_CLEAR_BTN";
	public static final String LOGGING_CONSOLE_CLEAR_BTN_TOOLTIP = "LOGGING_CONSOLE_CLEAR_BTN_TOOLTIP";
	public static final String LOGGING_CONSOLE_EXIT_BTN = "LOGGING_CONSOLE_EXIT_BTN";
	public static final String LOGGING_CONSOLE_EXIT_BTN_TOOLTIP = "LOGGING_CONSOLE_EXIT_BTN_TOOLTIP";
	public static final String LOGGING_CONSOLE_SOCKET_PROBLEM = "LOGGING_CONSOLE_SOCKET_PROBLEM";

	//Number Failure
	public static final String NUMBER_FAILURE = "NumberFailure";
	//AnomalyName
	public static final String ANOMALY_NAME = "AnomalyName";
	//Time Period
	public static final String TIME_PERIOD = "TimePeriod";
	//YES string
	public static final String YES = "YES";
	//NO string
	public static final String NO = "NO";
	//RequesterIpAddress
	public static final String IPADDRESS = "IpAddress";
	//LogFacility
	public static final String LOGFILE = "LogFacility";
	//All
	public static final String ALL = "ALL";
	// encoding

	public static final String ENCODING_TYPE = "UTF-8";

	/**
	 * XML declaration that opens a log document; its encoding name matches LOGGING_CHARSET.
	 */
	public static final String PROLOG = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	
	/**
	 * Stylesheet processing instruction with a relative href, so the stylesheet is resolved
	 * against the log document's location.
	 */
	public static final String XSL_LOCATION = "<?xml-stylesheet type='text/xsl' href='xsl/MessageLog.xsl'?>";
	
	public static final String LOG_START_TAG = "<log>";
	public static final String LOG_END_TAG = "</log>";
	
	public static final String SUMMARY_START_TAG = "<summary>";
	public static final String SUMMARY_END_TAG = "</summary>";
	
	/**
	 * Pieces of an empty productDetails element: name=" and version=" each take a value closed by
	 * DETAILS_EQUALS, and TAG_CLOSE ends the element. With the caller adding the spaces, this
	 * gives <productDetails name="N" version="V"/>.
	 */
	public static final String PRODUCT_DETAILS_START = "<productDetails";
	public static final String PRODUCT_DETAILS_NAME = "name=\"";
	public static final String PRODUCT_DETAILS_VERSION = "version=\"";
	public static final String DETAILS_EQUALS = "\"";
	public static final String TAG_CLOSE = "/>"; 
	
	/**
	 * Attribute prefixes for the date element, closed the same way with DETAILS_EQUALS.
	 */
	public static final String DATE_DETAILS_START = "<date";
	public static final String CURRENT_DATE_DETAILS_NAME = "currentDate=\"";
	public static final String CURRENT_DATE_TIME_DETAILS_NAME = "currentDateTime=\"";
	
	public static final String CURRENT_DATE_UTC_TIMEZONE = "timezone=\"";
	
	/**
	 * Wraps text that must not be parsed as markup; the content must not itself contain ]]>, which
	 * would end the section early.
	 */
	public static final String CDATA_START_TAG = "<![CDATA[";
	public static final String CDATA_END_TAG = "]]>";
	
	/**
	 * Element names are defined once and the tags are built from them, so changing LOG_ENTRY
	 * changes both <logEntry and </logEntry>.
	 */
	public static final String LOG_ENTRY = "logEntry";
	public static final String LOG_ENTRY_START_TAG = "<" + LOG_ENTRY;
	public static final String LOG_ENTRY_END_TAG = "</" + LOG_ENTRY +  ">";
	public static final String LOG_PAYLOAD = "logPayload";
	public static final String LOG_PAYLOAD_START_TAG = "<" + LOG_PAYLOAD;
	public static final String LOG_PAYLOAD_END_TAG = "</" + LOG_PAYLOAD +  ">";
	/**
	 * Each *_ATTR constant is its name followed by =", e.g. LEVEL_INT_ATTR is levelInt=".
	 */
	public static final String LEVEL_INT = "levelInt";
	public static final String LEVEL_INT_ATTR = LEVEL_INT + "=\"";
	public static final String LEVEL_TEXT = "levelText";
	public static final String LEVEL_TEXT_ATTR = LEVEL_TEXT + "=\"";
	public static final String LOG_TEXT = "logText";
	/**
	 * logText and filterName get complete start tags, leaving no room for attributes.
	 */
	public static final String LOG_TEXT_START_TAG = "<" + LOG_TEXT +  ">";
	public static final String LOG_TEXT_END_TAG = "</" + LOG_TEXT +  ">";
	public static final String FILTER_TYPE = "filterType";
	public static final String FILTER_TYPE_ATTR = FILTER_TYPE + "=\"";
	public static final String FILTER_NAME = "filterName";
	public static final String FILTER_NAME_START_TAG = "<" + FILTER_NAME +  ">";
	public static final String FILTER_NAME_END_TAG = "</" + FILTER_NAME +  ">";
	public static final String TIMESTAMP = "timeStamp";
	public static final String TIMESTAMP_ATTR = TIMESTAMP + "=\"";
	public static final String MESSAGE_ID = "messageID";
	public static final String MESSAGE_ID_ATTR = MESSAGE_ID + "=\"";
	public static final String CLIENT_IP = "clientIP";
	public static final String CLIENT_IP_ATTR = CLIENT_IP + "=\"";
	public static final String HTTP_HEADERS_START_TAG = "<httpHeaders";
	public static final String HTTP_VERB = "verb=\"";
	public static final String HTTP_REQUEST_URI = "requestURI=\"";
	public static final String HTTP_REQUEST_VERSION = "requestVERSION=\"";
	/**
	 * <body and <headers are left open for attributes such as type="; only their closing tags are
	 * complete.
	 */
	public static final String MESSAGE_PAYLOAD_START_TAG = "<body";
	public static final String MESSAGE_PAYLOAD_START_TYPE_ATTRIBUTE = "type=\"";
	public static final String MESSAGE_PAYLOAD_END_TAG = "</body>";	
	public static final String MESSAGE_HEADERS_START_TAG = "<headers";
	public static final String MESSAGE_HEADER_START_TAG = "<Header";
	public static final String MESSAGE_HEADERS_END_TAG = "</headers>";
	/**
	 * Lower-case charset name; ENCODING_TYPE holds the same charset in upper case.
	 */
	public static final String LOGGING_CHARSET = "utf-8";
}
