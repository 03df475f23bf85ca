/*
 * Stand-in for the host's set of assembled web resources: for each required context its script and
 * style sheet batch (/s/_/download/contextbatch/js/CONTEXT/batch.js), for each required web resource
 * its own batch (/s/_/download/batch/KEY/KEY.js).
 */
package com.atlassian.plugin.webresource.assembler;

import com.atlassian.plugin.webresource.assembler.html.HtmlTagWriter;
import com.atlassian.plugin.webresource.assembler.html.HtmlWriterFactory;
import com.atlassian.plugin.webresource.data.DataTagWriter;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.assembler.WebResource;
import com.atlassian.webresource.api.assembler.WebResourceSet;
import com.atlassian.webresource.api.assembler.resource.PluginCssResource;
import com.atlassian.webresource.api.assembler.resource.PluginJsResource;
import com.atlassian.webresource.api.assembler.resource.ResourcePhase;
import com.atlassian.webresource.api.data.PluginDataResource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class DefaultWebResourceSet implements WebResourceSet {

    private final Collection<WebResourceInformation> webResourceInformation = new ArrayList<>();
    private final HtmlWriterFactory htmlWriterFactory = new HtmlWriterFactory();

    public DefaultWebResourceSet(Collection<String> contexts, Collection<String> webResources) {
        List<ResourceUrl> urls = new ArrayList<>();
        for (String context : contexts) {
            urls.add(new ResourceUrl(new PluginJsResource("/s/_/download/contextbatch/js/" + context + "/batch.js")));
            urls.add(new ResourceUrl(new PluginCssResource("/s/_/download/contextbatch/css/" + context + "/batch.css")));
        }
        for (String key : webResources) {
            // Both batches are listed for every context and key with no check that either exists,
            // whereas the library's set includes only the resources it finds.
            urls.add(new ResourceUrl(new PluginJsResource("/s/_/download/batch/" + key + "/" + key + ".js")));
            urls.add(new ResourceUrl(new PluginCssResource("/s/_/download/batch/" + key + "/" + key + ".css")));
        }
        // Every URL goes into one REQUIRE phase with an empty data list, so writeHtmlTags writes
        // no data tags, whereas the library's set can carry data resources and other phases.
        webResourceInformation.add(new WebResourceInformation(ResourcePhase.REQUIRE, new ArrayList<>(), urls));
    }

    @Override
    public Iterable<WebResource> getResources() {
        List<WebResource> resources = new ArrayList<>();
        for (WebResourceInformation information : webResourceInformation) {
            resources.addAll(information.getData());
            information.getResourceUrls().forEach(url -> resources.add(url.getPluginUrlResource()));
        }
        return resources;
    }

    @Override
    public void writeHtmlTags(Writer writer, UrlMode urlMode, Predicate<WebResource> predicate) {
        try {
            for (WebResourceInformation information : webResourceInformation) {
                List<PluginDataResource> data = information.getData().stream().filter(predicate).collect(Collectors.toList());
                new DataTagWriter().write(writer, data);
                HtmlTagWriter tags = htmlWriterFactory.get(information.getResourcePhase(), writer, urlMode);
                tags.writeHtmlTag(information.getResourceUrls().stream().filter(url -> predicate.test(url.getPluginUrlResource()))
                        .collect(Collectors.toList()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
