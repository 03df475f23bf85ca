package org.ellaria.confluence.cli;

import org.ellaria.common.soap.confluence.RemotePageSummary;

/**
 * Container for a page summary as retrieved from a space.
 */
public class PageSummary {

    /**
     * Keeps the parent name next to the summary from a space listing.
     */
    protected RemotePageSummary remotePageSummary;
    protected String parent;
    
    /**
     * Both references are stored as given, without checks.
     */
    PageSummary (RemotePageSummary remotePageSummary, String parent) {
        this.remotePageSummary = remotePageSummary;
        this.parent = parent;
    }
    
    /**
     * Gets the remote confluence page summary.
     *
     * @return the remote page summary
     */
    public RemotePageSummary getRemotePageSummary() {
        return remotePageSummary;
    }

    /**
     * Gets the parent page.
     *
     * @return the parent page
     */
    public String getParent() {
        return parent;
    }
    
}
