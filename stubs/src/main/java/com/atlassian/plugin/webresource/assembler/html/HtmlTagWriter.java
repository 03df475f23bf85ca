// Stand-in for the host's writer of web resource tags: a script tag for a script, a link tag for a style sheet.
package com.atlassian.plugin.webresource.assembler.html;

import com.atlassian.plugin.webresource.assembler.ResourceUrl;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.assembler.resource.PluginCssResource;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

public class HtmlTagWriter {

    private final Writer writer;
    private final UrlMode urlMode;

    public HtmlTagWriter(Writer writer, UrlMode urlMode) {
        this.writer = writer;
        this.urlMode = urlMode;
    }

    public void writeHtmlTag(Collection<ResourceUrl> resourceUrls) throws IOException {
        for (ResourceUrl resourceUrl : resourceUrls) {
            String url = resourceUrl.getPluginUrlResource().getStaticUrl(urlMode);
            writer.write(resourceUrl.getPluginUrlResource() instanceof PluginCssResource
                    ? "<link type=\"text/css\" rel=\"stylesheet\" href=\"" + url + "\" media=\"all\">\n"
                    : "<script type=\"text/javascript\" src=\"" + url + "\"></script>\n");
        }
    }
}
