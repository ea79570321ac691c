package com.fenlefen.alert;

import com.fenlefen.common.xml.XMLUtils;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.rmi.server.UID;

/**
 * <p>
* Base class for an Alert event.
 * </p>
 *
 * 
 */
public class AlertEntry {
	/**
	 * Level codes. serialize writes ERROR and WARN by name and writes any other value, not only 3,
	 * as INFO.
	 */
	public static final int ERROR	= 1;
	public static final int WARN	= 2;
	public static final int INFO	= 3;

	private int level;
	private long timestamp;
	private String sourceID;
	private String id;
	private String msgID;
	private String defaultMessage;
	private String clientIP;

	/**
	 * Package-private, unlike the other fields, so classes in this package can reach them
	 * directly.
	 */
	String policyName;
	String filterName;
	
	/**
	 * Constructor.
	 * 
	 * @param sourceID
	 * 			The source ID of this log entry.
	 * @param timestamp
	 * 			The timestamp of the event.
	 * @param level
	 * 			The level of this log entry (error, warn or info).
	 * @param messageID
	 * 			The message ID.
	 * @param message
	 * 			The plain text message.
	 * @param ip
	 * 			The client IP.
	 * @param policyName
	 *			The policy where the alert was fired from.
	 * @param filterName
	 *			The filter name that fired the alert.
	 */
	public AlertEntry( String sourceID, long timestamp, int level, String messageID, String message, String ip, String policyName, String filterName) {
		// Only this constructor sets the message ID and client IP. The shorter one leaves them
		// null, and serialize then omits both attributes.
		init( sourceID, timestamp, level, message, policyName, filterName);
		msgID = messageID;
		clientIP = ip;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param sourceID
	 * 			The source ID of this log entry.
	 * @param level
	 * 			The level of this log entry (error, warn or info).
	 * @param message
	 * 			The plain text message.
	 * @param policyName
	 *			The policy where the alert was fired from.
	 * @param filterName
	 *			The filter name that fired the alert.
	 */
	public AlertEntry( String sourceID, int level, String message, String policyName, String filterName) {
		// The timestamp is taken at construction, in milliseconds since the epoch.
		init( sourceID, System.currentTimeMillis(), level, message, policyName, filterName);
	}
	
	private void init( String sourceID, long timestamp, int level, String message, String policyName, String filterName) {
		this.timestamp = timestamp;
		this.level = level;
		this.defaultMessage = message;
		this.policyName = policyName;
		this.filterName = filterName;
		
		// A null source ID becomes "ANON", so getSourceId never returns null.
		if ( sourceID == null) sourceID = "ANON";
		this.sourceID = sourceID;

		// Each entry gets a fresh java.rmi.server.UID string as its id, unique on the host that
		// created it.
		id = new UID().toString();
	}
	
	/**
	 * Get the unique ID of the alert entry.
	 * 
	 * @return
	 * 		 The ID without namespace qualifiers. 
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Get the source ID of the alert source.
	 * 
	 * @return
	 * 		The ID of the alert source.
	 */
	public String getSourceId() {
		return sourceID;
	}	
	
	/**
	 * Get the time stamp of the alert message.
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	public String getMessageID() {
		return msgID;
	}	
	
	public int getAlertLevel() {
		return level;
	}

	public String getDefaultMessage() {
		return defaultMessage;
	}
	
	public String getClientIP() {
		return clientIP;
	}
	
	public String getPolicyName() {
		return policyName;
	}

	public String getFilterName() {
		return filterName;
	}
	
	/**
	 * Writes one self-closing XML element named after the runtime class, for example
	 * <SlaBreachAlertMessage id="..." sourceID="..." .../>. The writer is flushed but not closed,
	 * so the stream stays open for the caller.
	 */
	public final void serialize(OutputStream os)  {
		PrintWriter p = new PrintWriter(os);
		p.print( "<");
		p.print( getClass().getSimpleName());
		p.print( " id=\"");
		p.print(id);
		p.print( "\" sourceID=\"");
		p.print( XMLUtils.escape( sourceID));
		p.print( "\" timestamp=\"");
		p.print( timestamp);
		p.print( "\" level=\"");
		switch(level) {
		case ERROR :
			p.print("ERROR");
			break;
		case WARN :
			p.print( "WARN");
			break;
		default :
			p.print( "INFO");

		}
		// Each optional attribute first closes the previous quoted value, so the final println
		// closes whichever value came last.
		if (msgID != null) {
			p.print("\" messageID=\"");
			p.print(msgID);
		}
		if (clientIP != null) {
			p.print("\" clientIP=\"");
			p.print(clientIP);
		}
		if (defaultMessage != null) {
			p.print("\" message=\"");
			p.print(XMLUtils.escape( defaultMessage));
		}
		p.println("\" />");
		p.flush();
	}
	
	/**
	 * Subclasses override this; the value is always the name of an AlertType constant.
	 */
	public String getAlertType(){
		return AlertType.AlertMessage.name();
	}

}
