/*
 * Converts between epoch milliseconds, Date objects and UTC text through SimpleDateFormatPool with
 * UTC_DATE_FORMAT, and checks timestamps against the current time with a drift allowance. Each
 * check normalises both its bound and the current time through getZuluDate, so the comparisons run
 * on values formatted and parsed by the same pattern. String inputs are parsed by SchemaDateTime
 * and then handed to the Date overloads. A FenlefenException passes through unchanged; any other
 * exception is rewrapped carrying only its message, after being logged in every method but
 * isTimeCreatedValid.
 */
package com.fenlefen.common.util;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.trace.Trace;

import java.util.Date;
import java.util.TimeZone;

/**
 * This class provides the code to parse an ISO 8601 date string and to format Zulu time.
 * 
 **/
public class DateUtility {

	/**
	 * Get the current time as a Zulu date.
	 * 
	 **/
	public static Date getZuluDate() throws FenlefenException {
		// Zero means the current instant, so this returns now after the UTC format round trip in
		// the long overload.
		return getZuluDate(0);
	}
	
	/**
	 * Sometimes the creation date is illegal.
	 * In those cases, treat this as if "now".
	 */
	public static Date getZuluDate(String string) {
		// A null result from parseGMT falls back to the current time instead of raising an error,
		// so a caller cannot tell an illegal date from now.
		Date date = SimpleDateFormatPool.parseGMT(SimpleDateFormatPool.UTC_DATE_FORMAT, string);
		if(date == null)
			return new Date();
		return date;
	}
	
	/**
	 * Get the specified time as a Zulu date.
	 * 
	 * @param time
	 *            : if the time is 0, take now as the time.
	 * 
	 **/
	public static Date getZuluDate(long time) throws FenlefenException {
		try {
			Date now = null;

			// Zero is the sentinel for now, so the exact epoch instant can never be requested
			// through this method.
			if (time == 0) {
				now = new Date();
			} else {
				now = new Date(time);
			}

			// Formatting and then reparsing with the same pattern keeps only what UTC_DATE_FORMAT
			// writes, so the result lines up with dates parsed from strings in that format.
			String utc = SimpleDateFormatPool.formatGMT(SimpleDateFormatPool.UTC_DATE_FORMAT, now);
			now = SimpleDateFormatPool.parseGMT(SimpleDateFormatPool.UTC_DATE_FORMAT, utc);
			// A null parse is turned into an exception so the catch below reports it as a
			// FenlefenException.
			if(now != null)
				return now;
			throw new Exception("Fail to parse date now");			
		} catch (Exception exp) {
			Trace.error(exp);
			Trace.error("Error while parsing the date using the Zulu format. time=" + time);
			throw new FenlefenException(exp.getMessage());
		}
	}
	
	/**
	 * Format the specified time as a Zulu time string.
	 * 
	 * @param time
	 *            : if the time is 0, take now as the time.
	 * 
	 **/
	public static String getZuluString(long time) throws FenlefenException {
		try {
			Date now = null;

			if (time == 0) {
				now = new Date();
			} else {
				now = new Date(time);
			}

			String utc = SimpleDateFormatPool.formatGMT(SimpleDateFormatPool.UTC_DATE_FORMAT, now);
			return utc;
		} catch (Exception exp) {
			Trace.error(exp);
			Trace.error("Error while parsing the date using the Zulu format. time=" + time);
			throw new FenlefenException(exp.getMessage());
		}
	}
	
	public static boolean isTimeStampValid(String from, String to, long driftTime)
			throws FenlefenException {
		// Short-circuit: the to string is not parsed when the from check already fails, so a
		// malformed to value goes unnoticed in that case.
		if(isFromTimeStampValid(from, driftTime) && isToTimeStampValid(to, driftTime))
			return true;
		
		return false;
	}
	
	public static boolean isFromTimeStampValid(String from, long driftTime) throws FenlefenException {
		try {
			SchemaDateTime parser = new SchemaDateTime(from);
			Date fromDate = parser.getDate();
			return isFromTimeStampValid(fromDate, driftTime);
			
		} catch (FenlefenException vor) {
			// Rethrown as is, so a FenlefenException from the overload is not wrapped a second
			// time and keeps its own type.
			throw vor;
		} catch (Exception vor) {
			Trace.error(vor);
			Trace.error("DateUtility.isFromTimeStampValid: Error checking timestamp: "
						+ "from=" + from + " driftTime=" + driftTime);
			throw new FenlefenException(vor.getMessage());
		}
	}
		
	public static boolean isFromTimeStampValid(Date fromDate, long driftTime) throws FenlefenException {	
		try {
			// Drift moves the start earlier: a from of 10:00 with a 300000 ms drift becomes 09:55,
			// so a check at 09:57 still passes; a negative drift narrows the window instead.
			fromDate = getZuluDate(fromDate.getTime() - driftTime);
			Date now = getZuluDate();
			
			// Equal instants count as valid; only a current time strictly before the adjusted
			// start fails.
			if (now.before(fromDate)) {
				if(Trace.isDebugEnabled())
					Trace.debug("DateUtility.isFromTimeStampValid: INVALID. " + 
									   "now=" + now + " from=" + fromDate + " drift=" + driftTime);				
				return false;
			}
			
			if(Trace.isDebugEnabled())
				Trace.debug("DateUtility.isFromTimeStampValid: Valid. " + 
								   "now=" + now + " from=" + fromDate + " drift=" + driftTime);				
			
			return true;
		} catch (FenlefenException vor) {
			throw vor;
		} catch (Exception vor) {
			Trace.error(vor);
			Trace.error("DateUtility.isFromTimeStampValid: Error checking timestamp: " + "from=" + fromDate + " driftTime=" + driftTime);
			throw new FenlefenException(vor.getMessage());
		}
	}
	
	public static boolean isToTimeStampValid(String to, long driftTime) throws FenlefenException {
		try {
			SchemaDateTime parser = new SchemaDateTime(to);
			Date toDate = parser.getDate();
			return isToTimeStampValid(toDate, driftTime);
			
		} catch (FenlefenException vor) {
			throw vor;
		} catch (Exception vor) {
			Trace.error(vor);
			Trace.error("DateUtility.isToTimeStampValid: Error checking timestamp: " + vor.getMessage());
			throw new FenlefenException(vor.getMessage());
		}
	}
		
	public static boolean isToTimeStampValid(Date toDate, long driftTime) throws FenlefenException {	
		try {
			// Drift moves the end later: a to of 10:00 with a 300000 ms drift becomes 10:05, so a
			// check at 10:04 is still valid.
			toDate = getZuluDate(toDate.getTime() + driftTime);
			Date now = getZuluDate();
			
			if (now.after(toDate)) {
				if(Trace.isDebugEnabled())
					Trace.debug("DateUtility.isToTimeStampValid: INVALID. " + 
								"now=" + now + " to=" + toDate + " drift=" + driftTime);	
				return false;
			}
			
			if(Trace.isDebugEnabled())
				Trace.debug("DateUtility.isToTimeStampValid: Valid. " + 
							"now=" + now + " to=" + toDate + " drift=" + driftTime);				
			
			return true;
		} catch (FenlefenException vor) {
			throw vor;
		} catch (Exception vor) {
			Trace.error(vor);
			Trace.error("DateUtility.isToTimeStampValid: Error checking timestamp: " + vor.getMessage());
			throw new FenlefenException(vor.getMessage());
		}
	}

        public static void isTimeCreatedValid(String time,long driftTimeout,long validityPeriod)throws FenlefenException{
            
            try{
                SchemaDateTime parser = new SchemaDateTime(time);
                Date actualDate = parser.getDate();
                long starttime = actualDate.getTime();
                
                Date now = DateUtility.getZuluDate();
            
                // The accepted window runs from created minus drift to created plus drift plus
                // validity; for created 12:00, drift 60000 and validity 300000 it spans 11:59 to
                // 12:06.
                Date fromDate = getZuluDate(starttime - driftTimeout);
                Date endDate = getZuluDate(starttime + driftTimeout +
                    validityPeriod);
                
                // Unlike the boolean checks, failure here is reported only by throwing; a normal
                // return means the current time lies inside the window.
                if (now.before(fromDate) || now.after(endDate)){
                    StringBuffer errMsg = new StringBuffer();
                    errMsg.append("The time now ");
                    errMsg.append(now.toString());
                    errMsg.append(" is not within the valid time period between ");
                    errMsg.append(fromDate.toString());
                    errMsg.append(" to ");
                    errMsg.append(endDate.toString());
                    throw new FenlefenException(errMsg.toString());
                }
            }catch(FenlefenException vor){
                throw vor;   
            }catch(Exception exp){
                throw new FenlefenException(exp.getMessage());
            }
        }
				
	public static String getTimeZoneOffsetString(){
		TimeZone timezone = TimeZone.getDefault();
		boolean minus = false;
		
		// The offset is taken for the current instant, so it includes any daylight saving shift in
		// force now.
		int offset = timezone.getOffset(new Date().getTime());
		if (offset < 0){
			offset = Math.abs(offset);
			minus = true;
		}
		
		// The offset is in milliseconds with its sign set aside; for -19800000 the hours become 5
		// and the minutes 30, giving -05:30.
		int hours = offset / (1000 * 60 * 60);
		int minutes = (offset % (1000 * 60 * 60)) / (1000 * 60);
		
		StringBuffer buff = new StringBuffer();
		if (minus) buff.append('-');
		else buff.append('+');
		
		// Both fields are zero padded to two digits; hours of 10 or more are printed as they are.
		if (hours < 10) buff.append('0');
		buff.append(hours);
		buff.append(':');
		if (minutes < 10) buff.append('0');
		buff.append(minutes);
		return buff.toString();
	}
}
