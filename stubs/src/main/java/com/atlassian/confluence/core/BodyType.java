// Stand-in for the host's kinds of content body; the stand-in store keeps storage format (XHTML).
package com.atlassian.confluence.core;

public enum BodyType {
    XHTML
}
