// Stand-in for the host's temporary download files: written under the local home's temp folder.
package com.atlassian.confluence.importexport.resource;

import org.ellaria.stubs.HostStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class WritableDownloadResourceManager {

    public DownloadResourceWriter getResourceWriter(String user, String prefix, String suffix) {
        try {
            Path temp = HostStore.home().resolve("temp");
            Files.createDirectories(temp);
            return new DownloadResourceWriter(Files.createTempFile(temp, prefix, suffix));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
