// Stand-in for the host's context of one rendering: the page, the output type and properties.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

public interface ConversionContext {

    PageContext getPageContext();

    ContentEntityObject getEntity();

    String getSpaceKey();

    String getOutputType();

    Object getProperty(String name);

    Object getProperty(String name, Object defaultValue);

    void setProperty(String name, Object value);

    Object removeProperty(String name);

    boolean hasProperty(String name);
}
