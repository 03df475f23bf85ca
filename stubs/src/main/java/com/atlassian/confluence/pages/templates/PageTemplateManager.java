/*
 * Stand-in for the host's page templates, kept as files of the stand-in home (org.ellaria.stubs.HostStore):
 *   templates/NAME.xhtml       a global template
 *   templates/KEY/NAME.xhtml   a template of space KEY
 */
package com.atlassian.confluence.pages.templates;

import com.atlassian.confluence.spaces.Space;
import org.ellaria.stubs.HostStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class PageTemplateManager {

    public PageTemplate getGlobalPageTemplate(String name) {
        return getPageTemplate(name, null);
    }

    public PageTemplate getPageTemplate(String name, Space space) {
        Path file = file(name, space);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        PageTemplate template = new PageTemplate();
        template.setName(name);
        template.setSpace(space);
        try {
            template.setContent(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return template;
    }

    /** Stores the template's new content; the previous version is not kept. */
    public void savePageTemplate(PageTemplate template, PageTemplate previous) {
        try {
            Files.createDirectories(file(template.getName(), template.getSpace()).getParent());
            Files.writeString(file(template.getName(), template.getSpace()), template.getContent(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Every template, global ones and those of each space. */
    public List<PageTemplate> getPageTemplates() {
        List<PageTemplate> templates = new ArrayList<>();
        for (Space space : Stream.concat(Stream.of((Space) null), HostStore.spaces().stream()).toList()) {
            Path dir = file("", space).getParent();
            try (Stream<Path> files = Files.isDirectory(dir) ? Files.list(dir) : Stream.empty()) {
                for (Path file : files.sorted().toList()) {
                    String name = file.getFileName().toString();
                    if (name.endsWith(HostStore.PAGE_SUFFIX) && Files.isRegularFile(file)) {
                        templates.add(getPageTemplate(name.substring(0, name.length() - HostStore.PAGE_SUFFIX.length()), space));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return templates;
    }

    private static Path file(String name, Space space) {
        Path dir = HostStore.home().resolve("templates");
        return (space == null ? dir : dir.resolve(space.getKey())).resolve(name + HostStore.PAGE_SUFFIX);
    }
}
