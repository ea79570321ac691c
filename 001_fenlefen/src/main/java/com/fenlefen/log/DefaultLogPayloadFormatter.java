/*
 * Formats a log message as a header line of date, message ID and filter name separated by spaces,
 * followed by the raw payload when there is one. The date pattern comes from the dateFormat system
 * setting.
 */
package com.fenlefen.log;

import com.fenlefen.common.util.SimpleDateFormatPool;
import com.fenlefen.dwe.SystemSettings;

import java.util.Date;

public class DefaultLogPayloadFormatter extends LogFormatter {
	
	public DefaultLogPayloadFormatter () 
	{
	}
	
	@Override
	public String formatLog(LogMsg msg) {	
		
		String date = SimpleDateFormatPool.format(SystemSettings.getInstance().getSetting("dateFormat"), new Date(msg.getTimeStamp()));
		
		StringBuffer buf = new StringBuffer();
		buf.append(date);
		buf.append(" ");
		buf.append(msg.getMessageID());
		buf.append(" ");
		buf.append(msg.getFilterName());
		buf.append("\n");
		
		byte[] payload = msg.getPayload();
		// The payload bytes are decoded with the platform default charset.
		if (payload != null)
			buf.append(new String(payload));
		
		return buf.toString();
	}
}
