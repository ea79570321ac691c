package com.fenlefen.log;

import com.fenlefen.common.util.SimpleDateFormatPool;
import com.fenlefen.dwe.SystemSettings;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A message logged by a filter: its level (1 fatal, 2 failure, 3 success), text,
 * the message id and client address of the transaction, and the filter that logged
 * it. The XML log writes it as a <code>logEntry</code> element.
 */
@XmlRootElement(name = LogConstants.LOG_ENTRY)
@XmlAccessorType(XmlAccessType.FIELD)
public class LogMessage implements LogMsg {
	/**
	 * Indexed by level; index 0 stands for any level without a name.
	 */
	private static final String[] LEVEL_TEXTS = { "Unknown", "Fatal", "Failure", "Success" };

	@XmlAttribute(name = LogConstants.LEVEL_INT)
	private int level;
	@XmlAttribute(name = LogConstants.LEVEL_TEXT)
	private String levelText;
	@XmlAttribute(name = LogConstants.TIMESTAMP)
	private long timeStamp;
	@XmlAttribute(name = LogConstants.MESSAGE_ID)
	private String messageID;
	@XmlAttribute(name = LogConstants.CLIENT_IP)
	private String clientIP;
	@XmlAttribute(name = LogConstants.FILTER_TYPE)
	private String filterType;
	@XmlElement(name = LogConstants.LOG_TEXT)
	private String logText;
	@XmlElement(name = LogConstants.FILTER_NAME)
	private String filterName;
	/**
	 * Not written to the XML log.
	 */
	@XmlTransient
	private byte[] payload;

	/**
	 * For JAXB, which needs a no-argument constructor when it reads an entry back.
	 */
	private LogMessage() {
	}

	/**
	 * A message logged now.
	 *
	 * @param payload the payload of the transaction's message, or null
	 */
	public LogMessage(int level, String logText, String messageID, String clientIP, String filterType, String filterName, byte[] payload) {
		this.level = level;
		// The level is kept as given, but its text falls back to "Unknown" outside 0..3: level 2
		// gives "Failure", level 7 "Unknown".
		this.levelText = LEVEL_TEXTS[level >= 0 && level < LEVEL_TEXTS.length ? level : 0];
		this.timeStamp = System.currentTimeMillis();
		this.logText = logText;
		this.messageID = messageID;
		this.clientIP = clientIP;
		this.filterType = filterType;
		this.filterName = filterName;
		this.payload = payload;
	}

	public int getLevel() {
		return level;
	}

	public String getLevelText() {
		return levelText;
	}

	public String getMessageID() {
		return messageID;
	}

	public String getClientIPAddr() {
		return clientIP;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public String getTimeStampFormat() {
		// Formatted on every call with the current "dateFormat" setting, so a changed setting
		// shows in later calls.
		return SimpleDateFormatPool.format(SystemSettings.getInstance().getSetting("dateFormat"), new Date(timeStamp));
	}

	public String getFilterName() {
		return filterName;
	}

	public String getFilterType() {
		return filterType;
	}

	public String getLogText() {
		return logText;
	}

	public byte[] getPayload() {
		return payload;
	}

	/** @return the message in the default format */
	@Override
	public String toString() {
		return new LogFormatter().formatLog(this);
	}
}
