// Stand-in for the host's attachment manager: attachments are plain files of org.ellaria.stubs.HostStore.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import org.ellaria.stubs.HostStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Properties;

public class AttachmentManager {

    public Attachment getAttachment(ContentEntityObject content, String fileName) {
        return HostStore.attachment(content, fileName);
    }

    public List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content) {
        return HostStore.attachments(content);
    }

    public int countLatestVersionsOfAttachments(ContentEntityObject content) {
        return HostStore.attachments(content).size();
    }

    public InputStream getAttachmentData(Attachment attachment) {
        try {
            return attachment.getContentsAsStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Stores the attachment's data as the file of its name on its container, and its media type as the
     * property "mediaType"; a previous version is replaced.
     */
    public void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data) throws IOException {
        Attachment stored = HostStore.storeAttachment(attachment.getContainer(), attachment.getFileName(), data.readAllBytes());
        Properties properties = HostStore.properties(stored);
        properties.setProperty("mediaType", attachment.getMediaType());
        HostStore.saveProperties(stored, properties);
    }
}
