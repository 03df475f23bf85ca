/*
 * Turns user-given start and end dates into JSON-format date strings for comparison with server
 * dates. initialize must be called before the getters, which return null until then. A blank end
 * is also null after initialize and means no limit on that side. A value that cannot be read stops
 * with a parameter error.
 */
package org.ellaria.common.cli.objects;

import java.io.PrintStream;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;

/**
 * A range of dates given by the user, as JSON dates that server dates are compared with.
 */
public class DateSelection {

    protected final String start;
    protected final String end;
    protected final DateFormatHelper dateFormatHelper;
    protected final PrintStream debugOut;
    protected String startCompareDate;
    protected String endCompareDate;

    public DateSelection(String start, String end, DateFormatHelper dateFormatHelper, PrintStream debugOut) {
        this.start = start;
        this.end = end;
        // With no helper given, a new DateFormatHelper is used.
        this.dateFormatHelper = dateFormatHelper == null ? new DateFormatHelper() : dateFormatHelper;
        this.debugOut = debugOut;
    }

    /** Reads the two dates; a blank one leaves that end of the range open. */
    public void initialize() throws CliClient.ClientException {
        // Both ends are converted before anything is printed, so an invalid end date throws even
        // when the start date is valid.
        startCompareDate = toCompareDate(start);
        endCompareDate = toCompareDate(end);
        if (debugOut != null) {
            debugOut.println("Date selection from " + startCompareDate + " to " + endCompareDate);
        }
    }

    /**
     * Blank input (null, empty or whitespace) gives null. Otherwise the value is parsed by the
     * helper, and null from the parser is treated as invalid input. The result is reformatted with
     * the helper's JSON date format.
     */
    protected String toCompareDate(String value) throws CliClient.ClientException {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        Date date = dateFormatHelper.getDateFromValue(value, null, false);
        if (date == null) {
            throw new CliClient.ParameterClientException("Invalid date: " + CliUtils.quoteString(value));
        }
        return dateFormatHelper.getJsonDateFormat().format(date);
    }

    public String getStartCompareDate() {
        return startCompareDate;
    }

    public String getEndCompareDate() {
        return endCompareDate;
    }
}
