// Stand-in for the host's settings manager; the global settings live in the stand-in home's settings.properties.
package com.atlassian.confluence.setup.settings;

import org.ellaria.stubs.HostStore;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class SettingsManager {

    public Settings getGlobalSettings() {
        Properties properties = new Properties();
        Path file = HostStore.home().resolve("settings.properties");
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return new Settings(properties);
    }
}
