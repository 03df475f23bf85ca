// Stand-in for the host's record of a link from a page to another page.
package com.atlassian.confluence.links;

public class OutgoingLink {

    private final String destinationSpaceKey;
    private final String destinationPageTitle;

    public OutgoingLink(String destinationSpaceKey, String destinationPageTitle) {
        this.destinationSpaceKey = destinationSpaceKey;
        this.destinationPageTitle = destinationPageTitle;
    }

    public String getDestinationSpaceKey() {
        return destinationSpaceKey;
    }

    public String getDestinationPageTitle() {
        return destinationPageTitle;
    }
}
