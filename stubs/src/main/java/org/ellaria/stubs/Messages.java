/*
 * Stand-in for the host's translations: the i18n .properties files that the plug-in's descriptor
 * names (loaded by PluginHost), formatted with java.text.MessageFormat. A key with no text gives
 * the key itself, as the host does.
 */
package org.ellaria.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public final class Messages {

    /**
     * All files go into one table with no locale, unlike the host's per-locale bundles.
     */
    private static final Properties texts = new Properties();

    private Messages() {
    }

    /** Adds the texts of a .properties resource, named as in the descriptor (without ".properties"). */
    public static void load(String location) {
        String name = location.endsWith(".properties") ? location : location + ".properties";
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("No i18n resource " + name);
            }
            texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getText(String key, Object... arguments) {
        String text = texts.getProperty(key);
        if (text == null) {
            return key;
        }
        return (arguments == null || arguments.length == 0) ? text : MessageFormat.format(text, arguments);
    }
}
