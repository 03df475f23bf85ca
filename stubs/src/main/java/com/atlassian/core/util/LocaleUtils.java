// Stand-in for the host's locale helper: a locale from its name ("en_GB", "de").
package com.atlassian.core.util;

import java.util.Locale;

public class LocaleUtils {

    public Locale getLocale(String name) {
        if (name == null || name.isBlank()) {
            return Locale.getDefault();
        }
        String[] parts = name.trim().split("_", 3);
        return parts.length == 1 ? new Locale(parts[0]) : parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0], parts[1], parts[2]);
    }
}
