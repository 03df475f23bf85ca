/*
 * Shows the plugin's configuration web item only when ScriptUtils reports that read-only mode is
 * off. The init parameters and the StateAware enable and disable hooks are ignored, so each check
 * depends on nothing but that flag.
 */
package org.ellaria.confluence.cache.config;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.StateAware;

import java.util.Map;

import org.ellaria.confluence.scriptutil.ScriptUtils;

public class ConfigWebItemCondition extends BaseConfluenceCondition implements StateAware{
    @Override
   protected boolean shouldDisplay(WebInterfaceContext webinterfacecontext)
   {
	    //Check read-only mode
	    return !ScriptUtils.isReadOnly();
   }

    @Override
    public void enabled() {
    }

    @Override
    public void disabled() {
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
    }
}
