// Stand-in for the host's attachment: a plain file in the folder of its page (org.ellaria.stubs.HostStore).
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import org.ellaria.stubs.HostStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class Attachment extends ContentEntityObject {

    public static final String CONTENT_TYPE = "attachment";

    private ContentEntityObject container;
    private String mediaType;

    @Override
    public String getType() {
        return CONTENT_TYPE;
    }

    public String getFileName() {
        return getTitle();
    }

    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
        this.spaceKey = container == null ? null : container.getSpaceKey();
    }

    public long getFileSize() {
        try {
            return Files.size(getFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The comment of the property "comment"; null when there is none. */
    public String getVersionComment() {
        return HostStore.properties(this).getProperty("comment");
    }

    /** The media type: the one it was saved with (property "mediaType"), else told by the file name. */
    public String getMediaType() {
        String type = mediaType != null ? mediaType : HostStore.properties(this).getProperty("mediaType",
                java.net.URLConnection.guessContentTypeFromName(getFileName()));
        return type == null ? "application/octet-stream" : type;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public InputStream getContentsAsStream() throws IOException {
        return Files.newInputStream(getFile());
    }

    public String getDownloadPath() {
        return "/download/attachments/" + (container == null ? 0 : container.getId()) + "/" + getFileName();
    }

    @Override
    public String getUrlPath() {
        return getDownloadPath();
    }

    /** The file that holds this attachment's data in the stand-in home folder. */
    public Path getFile() {
        return HostStore.file(this);
    }
}
