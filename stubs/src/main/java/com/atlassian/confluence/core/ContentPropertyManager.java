// Stand-in for the host's properties of content, kept in the content's properties file (org.ellaria.stubs.HostStore).
package com.atlassian.confluence.core;

import org.ellaria.stubs.HostStore;

import java.util.Properties;

public class ContentPropertyManager {

    public String getTextProperty(ContentEntityObject content, String key) {
        return HostStore.properties(content).getProperty(key);
    }

    public synchronized void setTextProperty(ContentEntityObject content, String key, String value) {
        Properties properties = HostStore.properties(content);
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
        HostStore.saveProperties(content, properties);
    }
}
