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

public class PageTemplateManager {

    public PageTemplate getGlobalPageTemplate(String name) {
        return getPageTemplate(name, null);
    }

    public PageTemplate getPageTemplate(String name, Space space) {
        Path dir = HostStore.home().resolve("templates");
        Path file = (space == null ? dir : dir.resolve(space.getKey())).resolve(name + HostStore.PAGE_SUFFIX);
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
}
