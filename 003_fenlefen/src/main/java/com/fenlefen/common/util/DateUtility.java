package com.fenlefen.common.util;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.trace.Trace;

import java.util.Date;
import java.util.TimeZone;

/**
 * Date Utility to format date by xml:domschema+ date format
 */
public class DateUtility {

    /**
     * convert current time to UTC format
     * @throws FenlefenException
     */
    public static Date getZuluDate()  throws FenlefenException{
        // Zero means the current time in getZuluDate(long).
        return getZuluDate(0);
    }

    /**
     * Convert String UTC to Date
     */
    public static Date getZuluDate(String time) {
        // If parseGMT returns null, the current time is returned instead of an error.
        Date date = SimpleDateFormatPool.parseGMT(SimpleDateFormatPool.UTC_DATE_FORMAT, time);
        if(date == null) {
            date = new Date();
        }
        return date;
    }

    /**
     * get specified UTC time
     * @param time
     * @return
     * @throws FenlefenException
     */
    public static Date getZuluDate(long time) throws FenlefenException {
        try {
            Date now=null;
            // A time of 0 is taken as now, so the epoch itself cannot be requested.
            if (time == 0) now = new Date();
            else now = new Date(time);
            // Formatting and re-parsing drops any precision the UTC format does not carry, so all
            // results of this method compare at the same precision.
            String utc = SimpleDateFormatPool.formatGMT(SimpleDateFormatPool.UTC_DATE_FORMAT, now);
            now = SimpleDateFormatPool.parseGMT(SimpleDateFormatPool.UTC_DATE_FORMAT, utc);
            if(now == null){
                throw new Exception("Fail to parse date now");
            }
            return now;
        }
        catch (Exception exp) {
            Trace.error(exp);
            Trace.error("Error while parsing the date using the Zulu format. time=" + time);
            throw new FenlefenException(exp.getMessage());
        }
    }

    public static String getZuluString(long time) throws FenlefenException {
        try {
            Date now = null;
            // As in getZuluDate(long), a time of 0 means now.
            if (time == 0) now = new Date();
            else now = new Date(time);
            return SimpleDateFormatPool.formatGMT(SimpleDateFormatPool.UTC_DATE_FORMAT, now);
        }
        catch (Exception exp) {
            Trace.error(exp);
            Trace.error("Error while parsing the date using the Zulu format. time=" + time);
            throw new FenlefenException(exp.getMessage());                
        }
    }    

    /**
     * Check is current time within the specified time range
     *
     * @param from from timestamp
     * @param to   to timestamp
     * @param driftTime specify how many milliseconds drift could be accepted
     * @return true if the timestamp is valid, otherwise false
     * @throws com.fenlefen.common.FenlefenException
     */
    public static boolean isTimeStampValid(String from, String to, long driftTime)
            throws FenlefenException {
        // Both bounds use the same drift. Either check failing gives false, and a string that
        // cannot be parsed throws.
        return isFromTimeStampValid(from, driftTime) && isToTimeStampValid(to, driftTime);
    }

    /**
     * Check is now time within the specified time range with drift allowance
     * @param now timestamp
     * @param driftTime specify how many milliseconds drift could be accepted
     * @return true if the timestamp is valid, otherwise false
     * @throws FenlefenException
     */
    public static boolean isNowTimeStampWithinDrift(Date now, long driftTime)
            throws FenlefenException {
        // The same date serves as both bounds, so it is valid while the current time lies within
        // driftTime of it either way: with 5000 ms drift, 12:00:00 passes from 11:59:55 to
        // 12:00:05.
        return isFromTimeStampValid(now, driftTime) && isToTimeStampValid(now, driftTime);
    }

    /**
     * Check is the from time is after the now
     *
     * @param from from timestamp
     * @param driftTime specify how many milliseconds drift could be accepted
     * @return true if the timestamp is valid, otherwise false
     * @throws FenlefenException
     */

    public static boolean isFromTimeStampValid(String from, long driftTime)
            throws FenlefenException {
        try {
            SchemaDateTime parser = new SchemaDateTime(from);
            Date fromDate = parser.getDate();
            return isFromTimeStampValid(fromDate, driftTime);
        }
        catch(FenlefenException vor) {
            // FenlefenException passes through unchanged; any other exception is logged and
            // rethrown with its message only.
            throw vor;
        }
        catch(Exception vor) {
            Trace.error(vor);
            Trace.error("DateUtility.isFromTimeStampValid: Error checking timestamp: " + "from=" + from + " driftTime=" + driftTime);
            throw new FenlefenException(vor.getMessage());
        }
    }

    /**
     * Check is the from time is after the now
     *
     * @param fromDate from timestamp
     * @param driftTime specify how many milliseconds drift could be accepted
     * @return true if the timestamp is valid, otherwise false
     * @throws com.fenlefen.common.FenlefenException
     */

    public static boolean isFromTimeStampValid(Date fromDate, long driftTime)
            throws FenlefenException {
        try {
            // Drift moves the start earlier: a from of 12:00:00 with 5000 ms drift is already
            // valid at 11:59:55. A null fromDate ends in FenlefenException.
            fromDate = getZuluDate(fromDate.getTime() - driftTime);
            Date now = getZuluDate();
            // Equal times are valid; only a current time strictly earlier than the shifted start
            // fails.
            if(now.before(fromDate)) {
                if(Trace.isDebugEnabled()) {
                   Trace.debug("DateUtility.isFromTimeStampValid: INVALID. now=" + now + " from=" + fromDate + " drift=" + driftTime);
                }
                return false;
            }
            if(Trace.isDebugEnabled()) {
                Trace.debug("DateUtility.isFromTimeStampValid: Valid. now=" + now + " from=" + fromDate + " drift=" + driftTime);
            }
            return true;
        }
        catch(FenlefenException vor) {
            throw vor;
        }
        catch(Exception vor) {
            Trace.error(vor);
            Trace.error("DateUtility.isFromTimeStampValid: Error checking timestamp: " + "from=" + fromDate + " driftTime=" + driftTime);
            throw new FenlefenException(vor.getMessage());
        }

    }

    /**
     * Check is the to time is before the now
     *
     * @param to to timestamp
     * @param driftTime specify how many milliseconds drift could be accepted
     * @return true if the timestamp is valid, otherwise false
     * @throws FenlefenException
     */
    public static boolean isToTimeStampValid(String to, long driftTime)
            throws FenlefenException {

        try {
            SchemaDateTime parser = new SchemaDateTime(to);
            Date toDate = parser.getDate();
            return isToTimeStampValid(toDate, driftTime);
        }
        catch(FenlefenException vor) {
            throw vor;
        }
        catch(Exception vor) {
            Trace.error(vor);
            Trace.error("DateUtility.isToTimeStampValid: Error checking timestamp: " + vor.getMessage());
            throw new FenlefenException(vor.getMessage());
        }
    }

    /**
     * Check is the to time is before the now
     *
     * @param toDate to timestamp
     * @param driftTime specify how many milliseconds drift could be accepted
     * @return true if the timestamp is valid, otherwise false
     * @throws com.fenlefen.common.FenlefenException
     */
    public static boolean isToTimeStampValid(Date toDate, long driftTime)
            throws FenlefenException {
        try {
            // Drift moves the end later: a to of 12:00:00 with 5000 ms drift stays valid until
            // 12:00:05.
            toDate = getZuluDate(toDate.getTime() + driftTime);
            Date now = getZuluDate();
            // Equal times are valid; only a current time strictly later than the shifted end
            // fails.
            if(now.after(toDate)) {
                if(Trace.isDebugEnabled()) {
                    Trace.debug("DateUtility.isToTimeStampValid: INVALID. now=" + now + " to=" + toDate + " drift=" + driftTime);
                }
                return false;
            }
            if(Trace.isDebugEnabled()) {
                Trace.debug("DateUtility.isToTimeStampValid: Valid. now=" + now + " to=" + toDate + " drift=" + driftTime);
            }
            return true;
        }
        catch(FenlefenException vor) {
            throw vor;
        }
        catch(Exception vor) {
            Trace.error(vor);
            Trace.error("DateUtility.isToTimeStampValid: Error checking timestamp: " + vor.getMessage());
            throw new FenlefenException(vor.getMessage());
        }
    }

    /**
     * Check if is now time is within time range defined by createTime, valid period and fault tolerance
     *
     *
     * @param time required time
     * @param driftTimeout
     * @param validityPeriod
     * @throws FenlefenException if now time is not within time period
     */
    public static void isTimeCreatedValid(String time,long driftTimeout, long validityPeriod)
                                                                throws FenlefenException {
        // The valid window is from time minus drift to time plus drift plus validityPeriod, both
        // ends inclusive: created 12:00:00, drift 5 s and period 60 s give 11:59:55 to 12:01:05.
        // Success returns nothing; failure is signalled only by the exception.
        try {
            SchemaDateTime parser = new SchemaDateTime(time);
            Date actualDate = parser.getDate();
            long starttime = actualDate.getTime();
            Date now = getZuluDate();
            Date fromDate = getZuluDate(starttime - driftTimeout);
            Date endDate = getZuluDate(starttime + driftTimeout + validityPeriod);
            if (now.before(fromDate) || now.after(endDate)) {
                StringBuffer errMsg = new StringBuffer();
                errMsg.append("The time now ");
                errMsg.append(now.toString());
                errMsg.append(" is not within the valid time period between ");
                errMsg.append(fromDate.toString());
                errMsg.append(" to ");
                errMsg.append(endDate.toString());
                throw new FenlefenException(errMsg.toString());
            }
        }
        catch(FenlefenException vor) {
            throw vor;
        }
        catch(Exception exp) {
            // Unlike the checks above, other errors are wrapped here without logging.
            throw new FenlefenException(exp.getMessage());
        }
    }

    /**
     * Return local time zone offset in the string format
     *
     * @return local time zone offset in the string format
     */
    public static String getTimeZoneOffsetString() {
        TimeZone timezone = TimeZone.getDefault ();
        boolean minus = false;

        // Get the localOffset, which is returned in milliseconds
        // with respect to UTC.

        int offset = timezone.getOffset (new java.util.Date().getTime());
        // The offset is taken at the current instant, so daylight saving is included. The sign is
        // kept apart so the division below works on a positive value: -19800000 ms gives -05:30.
        if (offset < 0) {
            offset = Math.abs (offset);
            minus = true;
        }

        int hours = offset / (3600 * 1000);
        int minutes = (offset % (3600 * 1000)) / (60 * 1000);

        //
        // Format it as &plusmn;HH:MM.
        //

        StringBuffer buff = new StringBuffer ();
        if (minus) buff.append ('-'); else buff.append ('+');
        // Pads single digits with a zero: 5 hours and 0 minutes give +05:00.
        if (hours < 10) buff.append('0');
        buff.append (hours);
        buff.append (':');
        if (minutes < 10) buff.append('0');
        buff.append (minutes);

        return buff.toString();
    }
}
