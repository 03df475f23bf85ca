// Stand-in for the host's global settings; read from the stand-in home's settings.properties.
package com.atlassian.confluence.setup.settings;

import java.util.Properties;

public class Settings {

    private final Properties properties;

    public Settings(Properties properties) {
        this.properties = properties;
    }

    public String getBaseUrl() {
        return properties.getProperty("baseUrl", "http://localhost:8090");
    }

    public String getDefaultEncoding() {
        return properties.getProperty("defaultEncoding", "UTF-8");
    }

    public String getGlobalDefaultLocale() {
        return properties.getProperty("globalDefaultLocale", "en_GB");
    }

    public int getPageTimeout() {
        return Integer.parseInt(properties.getProperty("pageTimeout", "120"));
    }

    /** READ_WRITE, or READ_ONLY while the host is in maintenance. */
    public String getAccessMode() {
        return properties.getProperty("accessMode", "READ_WRITE");
    }

    public boolean isAntiXssMode() {
        return Boolean.parseBoolean(properties.getProperty("antiXssMode", "true"));
    }

    /** The largest attachment in bytes (property attachmentMaxSize, default 100 MB). */
    public long getAttachmentMaxSize() {
        return Long.parseLong(properties.getProperty("attachmentMaxSize", "104857600"));
    }
}
