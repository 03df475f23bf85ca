// Stand-in for the host's application links: the links given to it.
package com.atlassian.applinks.api;

import java.util.ArrayList;
import java.util.List;

public class ApplicationLinkService {

    private final List<ApplicationLink> links = new ArrayList<>();

    public Iterable<ApplicationLink> getApplicationLinks() {
        return new ArrayList<>(links);
    }

    public void addApplicationLink(ApplicationLink link) {
        links.add(link);
    }
}
