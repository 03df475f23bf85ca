// Stand-in for the host's locale of each user; the stand-in host has one language.
package com.atlassian.confluence.languages;

import com.atlassian.user.User;

import java.util.Locale;

public class LocaleManager {

    /**
     * The user is ignored here, unlike Confluence, which uses the user's chosen locale.
     */
    public Locale getLocale(User user) {
        return Locale.ENGLISH;
    }
}
