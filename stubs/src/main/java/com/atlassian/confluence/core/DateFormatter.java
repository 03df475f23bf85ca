// Stand-in for the host's formatter of dates in a user's format and language.
package com.atlassian.confluence.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    private final String pattern;
    private final Locale locale;

    public DateFormatter(String pattern, Locale locale) {
        this.pattern = pattern;
        this.locale = locale;
    }

    public String format(Date date) {
        return new SimpleDateFormat(pattern, locale).format(date);
    }
}
