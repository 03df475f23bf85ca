/*
 * Holds the pass or fail results of several selection tests for one item and combines them. An
 * item is selected only when the date, limit and comment tests all passed. If a just-1 period is
 * set, the item must also fall in the same period as the item before it. Callers call setJust1
 * once per item in sequence, because each call compares against the calendar from the previous
 * call. appendCsv writes each test as a yes or no column.
 */
package org.ellaria.confluence.cli.objects;

import java.util.Calendar;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

public class SelectionCriteria {

    public enum TYPE {
        DAY, WEEK, MONTH, YEAR;

        public static String getListOfValues() {
            return "day, week, month, year";
        }

        /**
         * Case is ignored, so "Week" gives WEEK. Null gives null, which means no just-1 check,
         * while any other unknown name throws.
         */
        public static TYPE toType(String name) throws CliClient.ClientException {
            if (name != null) {
                name = name.toUpperCase();
                try {
                    return valueOf(name.toUpperCase());
                } catch (Exception e) {
                    throw new CliClient.ClientException("Invalid keep option. Valid options are " + getListOfValues() +".");
                }
            }
            return null;
        }
    }

    protected boolean date;
    protected boolean limit;
    protected boolean comment;

    protected boolean sameAsLast = false;
    protected TYPE just1Type; // day, week, month or year

    /**
     * Calendar passed on the previous setJust1 call; null until the first call.
     */
    protected Calendar lastJust1Calendar;

    public static void appendCsvHeader(StringBuilder out) {
        out.append("\"Selected\",\"By Date\",\"By Limit\",\"By Comment\",\"Just 1\"");
    }

    public void appendCsv(StringBuilder out) {
        CliUtils.appendDoubleQuoteStringWithComma(out,CliUtils.getYesNo(selected()));
        CliUtils.appendDoubleQuoteStringWithComma(out,CliUtils.getYesNo(date));
        CliUtils.appendDoubleQuoteStringWithComma(out,CliUtils.getYesNo(limit));
        CliUtils.appendDoubleQuoteStringWithComma(out,CliUtils.getYesNo(comment));
        // The last column is yes when there is no just-1 check or the item matched the previous
        // period, which is the same test selected() uses.
        CliUtils.appendDoubleQuoteString(out,CliUtils.getYesNo(!checkJust1() || sameAsLast));
    }

    public boolean selected() {
        return isDate() && isLimit() && isComment() && (!checkJust1() || sameAsLast);
    }

    public boolean checkJust1() {
        return just1Type!=null;
    }

    public boolean isDate() {
        return date;
    }

    public void setDate(boolean date) {
        this.date = date;
    }

    public boolean isLimit() {
        return limit;
    }

    public void setLimit(boolean limit) {
        this.limit = limit;
    }

    public boolean isComment() {
        return comment;
    }

    public void setComment(boolean comment) {
        this.comment = comment;
    }

    public TYPE getJust1Type() {
        return just1Type;
    }

    public void setJust1Type(TYPE just1Type) throws CliClient.ClientException {
        this.just1Type = just1Type;
    }

    /**
     * The cases fall through: DAY compares day, week, month and year; WEEK compares week, month
     * and year; and so on. For example, with MONTH, the same month number in two different years
     * gives false because the YEAR check fails. The first call never sets sameAsLast, and with no
     * type set sameAsLast keeps its old value.
     */
    public void setJust1(Calendar calendar) {
        if (checkJust1() && lastJust1Calendar!=null) {
            sameAsLast = true;
            switch(just1Type) {
                case DAY :
                    sameAsLast = sameAsLast && calendar.get(Calendar.DAY_OF_MONTH)==lastJust1Calendar.get(Calendar.DAY_OF_MONTH);
                case WEEK :
                    sameAsLast = sameAsLast && calendar.get(Calendar.WEEK_OF_YEAR)==lastJust1Calendar.get(Calendar.WEEK_OF_YEAR);
                case MONTH :
                    sameAsLast = sameAsLast && calendar.get(Calendar.MONTH)==lastJust1Calendar.get(Calendar.MONTH);
                case YEAR :
                    sameAsLast = sameAsLast && calendar.get(Calendar.YEAR)==lastJust1Calendar.get(Calendar.YEAR);
            }
        }
        lastJust1Calendar = calendar;
    }
}
