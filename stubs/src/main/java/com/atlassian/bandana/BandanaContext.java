// Stand-in for the host's scope of settings (global or one space).
package com.atlassian.bandana;

public interface BandanaContext {

    /** The name of the scope; null for the global one. */
    String getContextKey();
}
