package com.fenlefen.common.util;

import com.fenlefen.common.FenlefenException;

import java.util.Date;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Parses an XML Schema dateTime value, e.g. 2004-03-01T12:00:00.000Z.
 * A value without a time zone is taken as UTC.
 */
public class SchemaDateTime {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private final Date date;

    /**
     * @param dateTime the xsd:dateTime text
     * @throws FenlefenException if the text is not an xsd:dateTime
     */
    public SchemaDateTime(String dateTime) throws FenlefenException {
        if (dateTime == null) {
            throw new FenlefenException("No dateTime value given");
        }
        XMLGregorianCalendar cal;
        try {
            // Surrounding whitespace is trimmed. Any other text the factory rejects becomes a
            // FenlefenException naming the value.
            cal = DatatypeFactory.newInstance().newXMLGregorianCalendar(dateTime.trim());
        } catch (IllegalArgumentException e) {
            throw new FenlefenException("Invalid dateTime value: " + dateTime);
        } catch (DatatypeConfigurationException e) {
            throw new FenlefenException(e.getMessage());
        }
        // A date alone or a time alone also parses, so only the full date-and-time kind is
        // accepted.
        if (!DatatypeConstants.DATETIME.equals(cal.getXMLSchemaType())) {
            throw new FenlefenException("Not a dateTime value: " + dateTime);
        }
        // a time zone passed here would override the one in the value
        TimeZone zone = cal.getTimezone() == DatatypeConstants.FIELD_UNDEFINED ? UTC : null;
        // Example: 2004-03-01T12:00:00 with no zone becomes 12:00 UTC, while
        // 2004-03-01T12:00:00+02:00 becomes 10:00 UTC.
        date = cal.toGregorianCalendar(zone, null, null).getTime();
    }

    /**
     * @return the point in time the value names
     */
    public Date getDate() {
        return date;
    }
}
