// Stand-in for the host's translation service (texts from org.ellaria.stubs.Messages).
package com.atlassian.sal.api.message;

import java.io.Serializable;

import org.ellaria.stubs.Messages;

public class I18nResolver {

    public String getText(String key) {
        return Messages.getText(key);
    }

    public String getText(String key, Serializable... arguments) {
        return Messages.getText(key, (Object[]) arguments);
    }
}
