// Stand-in for the host's date and time formats: the host's defaults.
package com.atlassian.confluence.core;

public class FormatSettingsManager {

    /**
     * These formats are fixed here, unlike Confluence, where administrators set them.
     */
    public String getDateFormat() {
        return "MMM dd, yyyy";
    }

    public String getDateTimeFormat() {
        return "MMM dd, yyyy HH:mm";
    }
}
