/*
 * Stand-in for the host's application links: the links given to it, and those of the stand-in
 * home's folder applinks (applinks/ID.properties: name, url).
 */
package com.atlassian.applinks.api;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.ellaria.stubs.HostStore;

public class ApplicationLinkService {

    private final List<ApplicationLink> links = new ArrayList<>();

    public Iterable<ApplicationLink> getApplicationLinks() {
        List<ApplicationLink> all = new ArrayList<>(links);
        Path folder = HostStore.home().resolve("applinks");
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                for (Path file : files.sorted().toList()) {
                    String name = file.getFileName().toString();
                    if (name.endsWith(".properties")) {
                        Properties link = new Properties();
                        try (Reader in = Files.newBufferedReader(file)) {
                            link.load(in);
                        }
                        URI url = URI.create(link.getProperty("url"));
                        // The single url property serves as both the RPC and the display address.
                        // The id is the file name without ".properties", and a missing name falls
                        // back to the whole file name.
                        all.add(new ApplicationLink(name.substring(0, name.length() - 11), link.getProperty("name", name), url, url));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return all;
    }

    /**
     * Never throws TypeNotInstalledException, which the host raises for a link whose application
     * type is not installed.
     */
    public ApplicationLink getApplicationLink(ApplicationId id) throws TypeNotInstalledException {
        for (ApplicationLink link : getApplicationLinks()) {
            if (link.getId().equals(id)) {
                return link;
            }
        }
        return null;
    }

    public void addApplicationLink(ApplicationLink link) {
        links.add(link);
    }
}
