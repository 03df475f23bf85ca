// Stand-in for the host's base class of conditions on web items and sections.
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.plugin.PluginParseException;

import java.util.Map;

public abstract class BaseConfluenceCondition {

    public void init(Map<String, String> params) throws PluginParseException {
    }

    public boolean shouldDisplay(Map<String, Object> context) {
        // The map is ignored here, unlike Confluence, which builds the context from it.
        return shouldDisplay(new WebInterfaceContext());
    }

    protected abstract boolean shouldDisplay(WebInterfaceContext context);
}
