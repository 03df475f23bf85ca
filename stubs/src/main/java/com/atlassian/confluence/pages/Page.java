// Stand-in for the host's page, kept by org.ellaria.stubs.HostStore as a file of its space.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.links.OutgoingLink;
import org.ellaria.stubs.HostStore;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Page extends AbstractPage {

    public static final String CONTENT_TYPE = "page";

    @Override
    public String getType() {
        return CONTENT_TYPE;
    }

    public Page getParent() {
        String parent = HostStore.properties(this).getProperty("parent");
        return parent == null ? null : HostStore.page(spaceKey, parent);
    }

    public List<Page> getChildren() {
        return HostStore.children(this);
    }

    /** The labels of the page property labels (comma-separated). */
    public List<Label> getLabels() {
        List<Label> labels = new ArrayList<>();
        for (String name : HostStore.properties(this).getProperty("labels", "").split(",")) {
            if (!name.isBlank()) {
                labels.add(new Label(name.trim().toLowerCase()));
            }
        }
        return labels;
    }

    /** The links of the body to pages: its ri:page elements (of this space when they name none). */
    public List<OutgoingLink> getOutgoingLinks() {
        List<OutgoingLink> links = new ArrayList<>();
        Matcher link = Pattern.compile("<ri:page\\s([^>]*)>").matcher(getBodyAsString());
        while (link.find()) {
            Matcher title = Pattern.compile("ri:content-title=\"([^\"]*)\"").matcher(link.group(1));
            Matcher space = Pattern.compile("ri:space-key=\"([^\"]*)\"").matcher(link.group(1));
            if (title.find()) {
                links.add(new OutgoingLink(space.find() ? space.group(1) : spaceKey, title.group(1)));
            }
        }
        return links;
    }

    public boolean hasChildren() {
        return !getChildren().isEmpty();
    }
}
