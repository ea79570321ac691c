/*
 * Parses and formats dates through reusable SimpleDateFormat instances instead of building a new
 * one per call. Each worker method holds a CachedSimpleDateFormatMap from the static cache and
 * gets or creates a formatter keyed by pattern, locale and time zone. It then uses the formatter
 * and releases the map in a finally block. The convenience overloads fill in the default FORMAT
 * locale and either the JVM default zone (null) or "GMT".
 */
package com.fenlefen.common.util;

import com.fenlefen.system.Cache;
import com.fenlefen.system.ThreadLocalCache;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A pool of SimpleDateFormat objects for common formats
 */
public class SimpleDateFormatPool {

    /**
     * Patterns callers pass as dateFormat; the pattern text is part of the formatter cache key, so
     * each distinct pattern gets its own formatter.
     */
    public static String UTC_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static String yyyymmdd_DATE_FORMAT = "yyyyMMdd";
    public static String yyyy_MM_dd_hh_mm_ss_SSS_DATE_FORMAT = "yyyy/MM/dd hh:mm:ss.SSS";
    public static String yyyy_MM_dd_HH_mm_ss_SSS_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";
    public static String dd_MM_yyyy_DATE_FORMAT = "dd/MM/yyyy";
    public static String dd_MMM_yyyy_DATE_FORMAT = "dd/MMM/yyyy";
    public static String yyyy_MM_dd_HH_mm_ss_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static String yyyy_MMMMM_dd_hh_mm_DATE_FORMAT = "yyyy-MMMMM-dd-hh-mm";
    public static String ddMMMyyyy_DATE_FORMAT = "ddMMMyyyy";
    public static String yyyy_MM_dd_DATE_FORMAT = "yyyy-MM-dd";
    public static String MM_DATE_FORMAT = "MM";
    public static String yyyy_DATE_FORMAT = "yyyy";
    public static String HH_mm_ss_DATE_FORMAT = "HH:mm:ss";
    public static String Z_FORMAT = "zzz";
    public static String RFC822_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";
    public static String yyyy_MMM_dd_HH_mm_ss_DATE_FORMAT = "yyyy-MMM-dd-HH-mm-ss";

    /**
     * Every parse and format call pairs hold() with release() on this cache.
     */
    private static Cache<CachedSimpleDateFormatMap> cache = new SimpleDateFormatThreadLocalCache();


    /**
     * Supplies an empty formatter map when the cache needs a new one; any failure is rethrown as
     * an Error.
     */
    protected static class SimpleDateFormatThreadLocalCache extends ThreadLocalCache<CachedSimpleDateFormatMap> {
        public CachedSimpleDateFormatMap factory() {
            try {
                return new CachedSimpleDateFormatMap();
            } catch (Exception e) {
                throw new Error("");
            }
        }
    }
    /**
     * The private constructor means only the pool creates these maps; each entry maps a composite
     * key to one configured formatter.
     */
    static class CachedSimpleDateFormatMap {
        private Map<String,SimpleDateFormat> map = new HashMap<String,SimpleDateFormat> ();
        private CachedSimpleDateFormatMap () { }
    }
        
    private static CachedSimpleDateFormatMap gettls() {
        return cache.hold();
    }
    private static void reltls(CachedSimpleDateFormatMap o) {
        cache.release(o);
    }

    public static Date parseGMT(String dateFormat, String input) {
        return parse(dateFormat, Locale.getDefault(Locale.Category.FORMAT), "GMT", input);
    }

    public static Date parse(String dateFormat, String input) {
        return parse(dateFormat, Locale.getDefault(Locale.Category.FORMAT), null, input);
    }

    public static Date parse(String dateFormat, Locale locale, String input) {
        return parse(dateFormat, locale, null, input);
    }

    public static Date parse(String dateFormat, String timezone, String input) {
        return parse(dateFormat, Locale.getDefault(Locale.Category.FORMAT), timezone, input);
    }

    /**
     * A null input returns null before the cache is touched.
     */
    public static Date parse(String dateFormat, Locale locale, String timezone, String input) {
        if (input == null) return null;
        // t starts as null, so if gettls throws, the finally block passes null to reltls.
        CachedSimpleDateFormatMap t = null;
        try {
            t = gettls();
            SimpleDateFormat formatter = getFormatter(dateFormat, locale, timezone, t.map);
            // Using a ParsePosition means unparseable text returns null instead of throwing
            // ParseException, and any text after a valid date is ignored.
            return formatter.parse(input, new ParsePosition(0));
        } finally {
            // Releasing in finally returns the map on both success and exception.
            reltls(t);
        }
    }

    public static String formatGMT(String dateFormat, Date input) {
        return format(dateFormat, Locale.getDefault(Locale.Category.FORMAT), "GMT", input);
    }

    public static String format(String dateFormat, Date input) {
        return format(dateFormat, Locale.getDefault(Locale.Category.FORMAT), null, input);
    }

    protected static String format(String dateFormat, Locale locale, String timezone, Date input) {
        // A null Date gives null, but the Object overload below has no such check.
        if (input == null) return null;
        CachedSimpleDateFormatMap t = null;
        try {
            t = gettls();
            SimpleDateFormat formatter = getFormatter(dateFormat, locale, timezone, t.map);
            return formatter.format(input);
        } finally {
            reltls(t);
        }
    }

    public static String formatGMT(String dateFormat, Object input) {
        return format(dateFormat, Locale.getDefault(Locale.Category.FORMAT), "GMT", input);
    }

    /**
     * SimpleDateFormat.format(Object) accepts a Date or a Number read as epoch milliseconds; any
     * other type, null included, throws IllegalArgumentException.
     */
    protected static String format(String dateFormat, Locale locale, String timezone, Object input) {
        CachedSimpleDateFormatMap t = null;
        try {
            t = gettls();
            SimpleDateFormat formatter = getFormatter(dateFormat, locale, timezone, t.map);
            return formatter.format(input);
        } finally {
            reltls(t);
        }
    }

    /**
     * Example key: pattern "yyyyMMdd", locale en_US, zone "GMT" gives "yyyyMMdden_USGMT". A null
     * zone adds no suffix and uses the JVM default zone in force when the formatter is first
     * built, not at later calls.
     */
    private static SimpleDateFormat getFormatter(String dateFormat, Locale locale, String timezone, Map<String,SimpleDateFormat> cache) {
        if (locale == null) locale = Locale.getDefault(Locale.Category.FORMAT);
        String key = dateFormat + locale.toString();
        if (timezone != null) key += timezone;
        SimpleDateFormat formatter = cache.get(key);
        if (formatter == null) {
            formatter = new SimpleDateFormat(dateFormat, locale);
            TimeZone tz = null;
            if (timezone == null) {
                tz = TimeZone.getDefault();
            } else {
                // TimeZone.getTimeZone falls back to GMT for an unrecognised ID rather than
                // failing.
                tz = TimeZone.getTimeZone(timezone);
            }
            formatter.setTimeZone(tz);
            // Storing the formatter means later calls with the same key reuse it and skip the
            // constructor.
            cache.put(key, formatter);
        }
        return formatter;
    }
}
