// Stand-in for the host's options of saving content (notifications, last modifier, events): the stand-in store saves alike with any.
package com.atlassian.confluence.core;

public class DefaultSaveContext implements SaveContext {

    /**
     * The flags are ignored here, unlike Confluence, which keeps them.
     */
    public DefaultSaveContext(boolean suppressNotifications, boolean updateLastModifier, boolean suppressEvents) {
    }
}
