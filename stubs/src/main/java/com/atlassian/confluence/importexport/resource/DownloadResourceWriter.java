// Stand-in for one of the host's temporary download files and the path it is downloaded from.
package com.atlassian.confluence.importexport.resource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class DownloadResourceWriter {

    private final Path file;

    public DownloadResourceWriter(Path file) {
        this.file = file;
    }

    public OutputStream getStreamForWriting() {
        try {
            return Files.newOutputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getResourcePath() {
        return "/download/temp/" + file.getFileName();
    }
}
