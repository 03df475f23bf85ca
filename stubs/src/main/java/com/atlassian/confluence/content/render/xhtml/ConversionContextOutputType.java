// Stand-in for the host's output types of a rendering.
package com.atlassian.confluence.content.render.xhtml;

public enum ConversionContextOutputType {
    DISPLAY, PREVIEW, PDF, WORD, HTML_EXPORT, FEED, EMAIL;

    public String value() {
        return name().toLowerCase();
    }
}
