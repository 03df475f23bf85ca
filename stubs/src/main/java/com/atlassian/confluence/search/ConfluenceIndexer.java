/*
 * Stand-in for the host's search indexer: indexing content keeps its body and the text the loaded
 * plug-in's extractors (<extractor2> modules) add for it, as a file of the stand-in home
 * (index/SPACE/Title.txt), so the next run sees it as well.
 */
package com.atlassian.confluence.search;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import org.ellaria.stubs.HostStore;
import org.ellaria.stubs.PluginHost;
import org.w3c.dom.Element;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ConfluenceIndexer {

    public void reIndex(ContentEntityObject content) {
        StringBuilder text = new StringBuilder(content.getBodyAsString());
        PluginHost host = PluginHost.current();
        try {
            for (Element module : host == null ? java.util.List.<Element>of() : host.elements("extractor2")) {
                Extractor2 extractor = (Extractor2) host.create(Class.forName(module.getAttribute("class")));
                // Only the text is kept here; Confluence also indexes the fields from
                // extractFields.
                text.append(extractor.extractText(content));
            }
            Files.createDirectories(file(content).getParent());
            Files.writeString(file(content), text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("Indexing " + content + " failed", e);
        }
    }

    /** The text indexed for the content; null when it was never indexed. */
    public String getIndexedText(ContentEntityObject content) throws IOException {
        return Files.isRegularFile(file(content)) ? Files.readString(file(content), StandardCharsets.UTF_8) : null;
    }

    private static Path file(ContentEntityObject content) {
        return HostStore.home().resolve("index").resolve(content.getSpaceKey()).resolve(content.getTitle() + ".txt");
    }
}
