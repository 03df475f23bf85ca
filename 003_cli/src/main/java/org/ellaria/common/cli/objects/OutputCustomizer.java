package org.ellaria.common.cli.objects;

import java.util.Properties;

/**
 * How converted data is written: its markup type and the table class the properties name.
 */
public class OutputCustomizer {

    public enum TYPE {
        HTML, WIKI
    }

    protected final Properties properties;
    protected final TYPE type;

    public OutputCustomizer(Properties properties, TYPE type) {
        this.properties = properties == null ? new Properties() : properties;
        this.type = type;
    }

    public TYPE getType() {
        return type;
    }

    public String getTableClass() {
        // Without a tableClass property the default class is used, and null properties act as
        // empty ones.
        return properties.getProperty("tableClass", "confluenceTable");
    }
}
