// Stand-in for the host's translations of one locale (texts from org.ellaria.stubs.Messages).
package com.atlassian.confluence.util.i18n;

import java.util.List;

import org.ellaria.stubs.Messages;

public class I18NBean {

    public String getText(String key) {
        return Messages.getText(key);
    }

    public String getText(String key, Object[] arguments) {
        return Messages.getText(key, arguments);
    }

    public String getText(String key, List<?> arguments) {
        return Messages.getText(key, arguments.toArray());
    }
}
