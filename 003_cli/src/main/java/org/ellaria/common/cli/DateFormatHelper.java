package org.ellaria.common.cli;

import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns the server's JSON dates (ISO 8601) into the client's output format and back, and compares
 * dates given by the user in any of the accepted formats.
 */
public class DateFormatHelper {

    public static final String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /** Formats tried, in order, on a value given by a user or a server. */
    protected static final String[] INPUT_FORMATS = { JSON_DATE_FORMAT, "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssXXX", DATE_TIME_FORMAT, "yyyy-MM-dd HH:mm", DATE_FORMAT };

    protected final String dateTimeFormat;
    protected final String dateFormat;

    public DateFormatHelper() {
        this(DATE_TIME_FORMAT, DATE_FORMAT);
    }

    public DateFormatHelper(String dateTimeFormat, String dateFormat) {
        this.dateTimeFormat = StringUtils.defaultIfBlank(dateTimeFormat, DATE_TIME_FORMAT);
        this.dateFormat = StringUtils.defaultIfBlank(dateFormat, DATE_FORMAT);
    }

    public SimpleDateFormat getJsonDateFormat() {
        // A new format on each call, as SimpleDateFormat holds state while it parses and must not
        // be shared.
        return new SimpleDateFormat(JSON_DATE_FORMAT);
    }

    /** A JSON date in the output format, with or without the time; a value that is no date is returned as it is. */
    public String getJsonDateAsString(String jsonDate, boolean withTime) {
        // Falls back to the accepted formats, so a user format also works here; null becomes
        // empty.
        Date date = getDateFromValue(jsonDate, getJsonDateFormat(), false);
        return date == null ? StringUtils.defaultString(jsonDate) : new SimpleDateFormat(withTime ? dateTimeFormat : dateFormat).format(date);
    }

    public Calendar getCalendarFromJsonDate(String jsonDate) {
        return toCalendar(getDateFromValue(jsonDate, getJsonDateFormat(), false));
    }

    /** A user's date in any accepted format, or null. */
    public Calendar getCalendar(String value) {
        // The output date-time format is tried before the fixed list.
        return toCalendar(getDateFromValue(value, new SimpleDateFormat(dateTimeFormat), false));
    }

    public String getCalendarAsString(Calendar calendar) {
        return calendar == null ? "" : getDateAsString(calendar.getTime());
    }

    public String getDateAsString(Date date) {
        return date == null ? "" : new SimpleDateFormat(dateTimeFormat).format(date);
    }

    /**
     * The value read with the given format first, then with the accepted formats; null when none
     * fits, or the current time when asked for.
     */
    public Date getDateFromValue(String value, SimpleDateFormat format, boolean nowIfInvalid) {
        if (StringUtils.isNotBlank(value)) {
            if (format != null) {
                try {
                    // The value is trimmed before each try.
                    return format.parse(value.trim());
                } catch (ParseException e) {
                    // try the others
                }
            }
            for (String pattern : INPUT_FORMATS) {
                try {
                    return new SimpleDateFormat(pattern).parse(value.trim());
                } catch (ParseException e) {
                    // try the next
                }
            }
        }
        return nowIfInvalid ? new Date() : null;
    }

    public int compare(Date first, Date second) {
        // Null sorts before any date; two nulls are equal.
        return first == null ? (second == null ? 0 : -1) : second == null ? 1 : first.compareTo(second);
    }

    public int compare(String first, String second, SimpleDateFormat format, PrintStream debugOut) throws CliClient.ClientException {
        Date firstDate = getDateFromValue(first, format, false);
        Date secondDate = getDateFromValue(second, format, false);
        if (firstDate == null || secondDate == null) {
            // Names the first value that is no date when both fail.
            throw new CliClient.ParameterClientException("Invalid date: " + CliUtils.quoteString(firstDate == null ? first : second));
        }
        if (debugOut != null) {
            debugOut.println("Compare " + firstDate + " with " + secondDate);
        }
        return firstDate.compareTo(secondDate);
    }

    public static Calendar getCalendar(String value, SimpleDateFormat format) throws ParseException {
        // No fallback formats here; a value that does not fit throws ParseException, and null
        // gives a null calendar only through the Date.
        return toCalendar(format.parse(value));
    }

    public static String getCalendarAsString(Calendar calendar, SimpleDateFormat format) {
        return calendar == null ? "" : format.format(calendar.getTime());
    }

    protected static Calendar toCalendar(Date date) {
        if (date == null) {
            return null;
        }
        // The calendar uses the default time zone and locale.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
