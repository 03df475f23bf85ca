package org.ellaria.common.cli;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits CSV text into its values.
 */
public class CsvUtilities {

    private CsvUtilities() {
    }

    /** Comma separated values; a value in single quotes may hold commas. Blank values are left out. */
    public static List<String> csvDataAsListWithSingleQuote(String data) {
        List<String> list = new ArrayList<>();
        // 'a,b',c gives a,b and c; a newline also ends a value.
        for (String value : csvDataAsList(data, ",", '\'', '\n')) {
            if (!value.trim().isEmpty()) {
                list.add(value.trim());
            }
        }
        return list;
    }

    /** The values of CSV text, rows read one after another; a quoted value may hold the separator, a doubled quote stands for one. */
    public static List<String> csvDataAsList(String data, String separator, char quote, char newline) {
        List<String> list = new ArrayList<>();
        if (data == null || data.isEmpty()) {
            return list;
        }
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            // A quote anywhere toggles quoting, also in the middle of a value.
            if (c == quote) {
                // Inside quotes a doubled quote stands for one quote and does not end the quoting.
                if (quoted && i + 1 < data.length() && data.charAt(i + 1) == quote) {
                    value.append(quote);
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (!quoted && (data.startsWith(separator, i) || c == newline)) {
                list.add(value.toString());
                value.setLength(0);
                // Skips the rest of a separator longer than one character; a newline is one
                // character, so nothing is skipped.
                i += c == newline ? 0 : separator.length() - 1;
            } else if (quoted || c != '\r') {
                value.append(c);
            }
        }
        // The last value is always added: "a," gives a and an empty value.
        list.add(value.toString());
        return list;
    }
}
