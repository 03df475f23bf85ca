// Stand-in for the preferences of a user: the stand-in host keeps none, so the host's formats apply.
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.user.User;

public class ConfluenceUserPreferences {

    private final User user;

    public ConfluenceUserPreferences(User user) {
        this.user = user;
    }

    public DateFormatter getDateFormatter(FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
        return new DateFormatter(formatSettingsManager.getDateFormat(), localeManager.getLocale(user));
    }
}
