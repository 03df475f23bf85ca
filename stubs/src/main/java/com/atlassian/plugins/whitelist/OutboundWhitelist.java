/*
 * Stand-in for the host's allow list of outgoing requests: the host's own base URL and the URL
 * prefixes of the property outboundWhitelist (comma-separated) in the stand-in home's
 * settings.properties.
 */
package com.atlassian.plugins.whitelist;

import com.atlassian.confluence.setup.settings.SettingsManager;
import org.ellaria.stubs.HostStore;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class OutboundWhitelist {

    public boolean isAllowed(URI uri) {
        String url = uri.toString();
        Properties settings = new Properties();
        Path file = HostStore.home().resolve("settings.properties");
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                settings.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        String allowed = new SettingsManager().getGlobalSettings().getBaseUrl() + "," + settings.getProperty("outboundWhitelist", "");
        for (String prefix : allowed.split(",")) {
            if (!prefix.isBlank() && url.startsWith(prefix.trim())) {
                return true;
            }
        }
        return false;
    }
}
