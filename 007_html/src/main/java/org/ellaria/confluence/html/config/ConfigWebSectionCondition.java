package org.ellaria.confluence.html.config;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.StateAware;

import java.util.Map;

import org.ellaria.confluence.scriptutil.ScriptUtils;

public class ConfigWebSectionCondition extends BaseConfluenceCondition implements StateAware {

    @Override
    public void init(Map<String, String> params) throws PluginParseException {

    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        // The decision comes from ScriptUtils.addBobSwiftWebSection, given the web context and
        // this fixed identifier string. The StateAware lifecycle and init hooks around this method
        // are left empty.
        return ScriptUtils.addBobSwiftWebSection(context, "org.ellaria.confluence.html");
    }

    @Override
    public void enabled() {

    }

    @Override
    public void disabled() {

    }

}
