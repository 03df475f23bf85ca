// Stand-in for the host's settings scope: global, or a space's.
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

public class ConfluenceBandanaContext implements BandanaContext {

    private final String spaceKey;

    public ConfluenceBandanaContext() {
        this((String) null);
    }

    public ConfluenceBandanaContext(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    @Override
    public String getContextKey() {
        return spaceKey;
    }
}
