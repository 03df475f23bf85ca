/*
 * Builds delimiter-joined strings from collections through StringJoiner; instances are made only
 * through on.
 */
package org.ellaria.confluence.table.util;

import java.util.Collection;
import java.util.StringJoiner;

public class Joiner {

    private final String delim;

    private Joiner(String delim) {
        this.delim = delim;
    }

    public static Joiner on (String delim) {
        return new Joiner(delim);
    }

    /**
     * An empty collection gives an empty string, and a null element is added as the text null.
     */
    public String join(Collection<String> out) {
        StringJoiner j = new StringJoiner(delim);
        out.forEach(j::add);
        return j.toString();
    }

    public String joinInteger(Collection<Integer> out) {
        StringJoiner j = new StringJoiner(delim);
        out.forEach(i -> j.add(i.toString()));
        return j.toString();
    }
}
