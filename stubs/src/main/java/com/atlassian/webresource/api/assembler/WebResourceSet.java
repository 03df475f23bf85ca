// Stand-in for the host's set of web resources assembled for a page, and their HTML tags.
package com.atlassian.webresource.api.assembler;

import com.atlassian.webresource.api.UrlMode;

import java.io.Writer;
import java.util.function.Predicate;

public interface WebResourceSet {

    Iterable<WebResource> getResources();

    void writeHtmlTags(Writer writer, UrlMode urlMode, Predicate<WebResource> predicate);
}
