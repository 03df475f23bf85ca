// Stand-in for the host's helper that reads a properties file from a class's class path.
package com.atlassian.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class PropertyUtils {

    /** The properties of the resource; empty when there is no such resource. */
    public static Properties getProperties(String resource, Class<?> callingClass) {
        Properties properties = new Properties();
        try (InputStream in = callingClass.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
