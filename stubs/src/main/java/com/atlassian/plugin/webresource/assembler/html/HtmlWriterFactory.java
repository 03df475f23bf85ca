// Stand-in for the host's source of tag writers for each loading phase.
package com.atlassian.plugin.webresource.assembler.html;

import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.assembler.resource.ResourcePhase;

import java.io.Writer;

public class HtmlWriterFactory {

    public HtmlTagWriter get(ResourcePhase resourcePhase, Writer writer, UrlMode urlMode) {
        return new HtmlTagWriter(writer, urlMode);
    }
}
