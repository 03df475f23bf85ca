// Stand-in for the host's source of translations; the stand-in host has one language.
package com.atlassian.confluence.util.i18n;

import java.util.Locale;

public class I18NBeanFactory {

    public I18NBean getI18NBean() {
        return new I18NBean();
    }

    public I18NBean getI18NBean(Locale locale) {
        return new I18NBean();
    }
}
