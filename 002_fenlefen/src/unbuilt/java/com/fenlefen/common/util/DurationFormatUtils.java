/*
 * Turns the gap between two instants into a phrase built from resource strings looked up by key
 * for this class. A key is picked by the size band of the gap, and an ago label is appended when
 * the first instant is the later one. Callers obtain an object through getInstance, then call
 * distanceOfTimeInWords with milliseconds or Dates, or timeAgoInWords to measure against the
 * current clock.
 */
package com.fenlefen.common.util;

import com.fenlefen.common.ResourceBase;

import java.util.Calendar;
import java.util.Date;

public class DurationFormatUtils {
    ResourceBase resources;
    private static DurationFormatUtils instance;
    
    private DurationFormatUtils() {
        resources = new ResourceBase(this.getClass());
    }
    
    public static DurationFormatUtils getInstance() {
        if (instance == null) 
            return syncGetInstance();
        return instance;
    }
    private static synchronized DurationFormatUtils syncGetInstance() {
        if (instance == null)
            return new DurationFormatUtils();        
        return new DurationFormatUtils();        
    }
    
    /**
     * Distance String example: 3 days ago
     * @param fromMillis
     * @param toMillis
     * @return 
     */
    public String distanceOfTimeInWords(long fromMillis, long toMillis) {
        StringBuffer message = new StringBuffer();
        // The absolute gap is used, so direction affects only the trailing label.
        long diff = Math.abs(toMillis - fromMillis);
        
        // Under 59000 ms the whole seconds are shown, so 42500 ms gives 42; a gap of 59000 to
        // 59999 ms falls through to the minutes branch and shows 0.
        if (diff < 59000)
            message.append(resources.getResourceString("SECONDS_AGO", new Integer((int)(diff/1000))));
        else {
            // From here diff is whole minutes, so the bands read 45 minutes, 90 minutes, 1 day, 2
            // days, 30 days, 60 days, 365 days and 730 days; 7200000 ms becomes 120 minutes and
            // yields HOURS_AGO with 2.
            diff /= 60000;
           if (diff < 45) 
               message.append(resources.getResourceString("MINUTES_AGO", new Integer((int)diff)));
           else if (diff < 90)
               message.append(resources.getResourceString("ONE_HOUR_AGO"));
           else if (diff < 1440)            
               message.append(resources.getResourceString("HOURS_AGO", new Integer((int)(diff/60))));
           else if (diff < 2880)
               message.append(resources.getResourceString("ONE_DAY_AGO"));
           else if (diff < 43200)
               message.append(resources.getResourceString("DAYS_AGO", new Integer((int)(diff/1440))));
           else if (diff < 86400)
               message.append(resources.getResourceString("ONE_MONTH_AGO"));           
           else if (diff < 525600)
               message.append(resources.getResourceString("MONTHS_AGO", new Integer((int)(diff/43200))));
           else if (diff < 1051200)
               message.append(resources.getResourceString("ONE_YEAR_AGO"));
           else
               message.append(resources.getResourceString("YEARS_AGO", new Integer((int)(diff/525600))));
        }
        // The label is added only when fromMillis is the later value; timeAgoInWords passes the
        // clock as from, so a past date gets the label and a future one does not.
        if (fromMillis > toMillis)
            message.append(resources.getResourceString("AGO_LABEL"));
        return message.toString();
    }
    
    public String distanceOfTimeInWords(Date fromDate, Date toDate) {
        return distanceOfTimeInWords(fromDate.getTime(), toDate.getTime());
    }
    
    public String timeAgoInWords(Date date) {
        return distanceOfTimeInWords(System.currentTimeMillis(), date.getTime());
    }

    /**
     * Formats in GMT with RFC822_FORMAT and is used only by main.
     */
    private static String getTimestamp(Date d) {
        return SimpleDateFormatPool.formatGMT(SimpleDateFormatPool.RFC822_FORMAT, d);
    }

    /**
     * Prints each phrase next to the GMT timestamp of the same instant as the calendar is rolled
     * back by seconds, minutes, days and years.
     */
    public static void main(String[] args) {
        DurationFormatUtils format = DurationFormatUtils.getInstance();
        
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.roll (Calendar.SECOND, -10);    
        System.out.println (format.timeAgoInWords(cal.getTime())+ ": " + getTimestamp (cal.getTime()));
        cal.roll (Calendar.MINUTE, -20);    
        System.out.println (format.timeAgoInWords(cal.getTime()) + ": " + getTimestamp (cal.getTime()));
        cal.roll (Calendar.DAY_OF_YEAR, -10);        
        System.out.println (format.timeAgoInWords(cal.getTime()) + ": " + getTimestamp (cal.getTime()));
        cal.roll (Calendar.DAY_OF_YEAR, -30);        
        System.out.println (format.timeAgoInWords(cal.getTime()) + ": " + getTimestamp (cal.getTime()));
        cal.roll (Calendar.DAY_OF_YEAR, -50);        
        System.out.println (format.timeAgoInWords(cal.getTime()) + ": " + getTimestamp (cal.getTime()));
        cal.roll (Calendar.YEAR, -3);        
        System.out.println (format.timeAgoInWords(cal.getTime()) + ": " + getTimestamp (cal.getTime()));        
    }
}
