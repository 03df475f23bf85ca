// Stand-in for the host's writer of data web resources: a JSON script tag for each.
package com.atlassian.plugin.webresource.data;

import com.atlassian.webresource.api.data.PluginDataResource;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

public class DataTagWriter {

    public void write(Writer writer, Collection<PluginDataResource> data) throws IOException {
        for (PluginDataResource resource : data) {
            writer.write("<script type=\"application/json\" data-key=\"" + resource.getKey() + "\">"
                    + (resource instanceof DefaultPluginDataResource ? ((DefaultPluginDataResource) resource).getJson() : "") + "</script>\n");
        }
    }
}
