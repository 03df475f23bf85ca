/*
 * Decides whether the configuration web section is displayed by passing the rendering context and
 * the fixed string "org.ellaria.confluence.cache" to ScriptUtils.addBobSwiftWebSection, then logs
 * the answer at debug level. The init method and the StateAware hooks do nothing, so no state
 * carries from one check to the next.
 */
package org.ellaria.confluence.cache.config;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.StateAware;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.scriptutil.ScriptUtils;

public class ConfigWebSectionCondition extends BaseConfluenceCondition implements StateAware{
    private final Logger log = LoggerFactory.getLogger(this.getClass().getName());

    @Override
    public void init(Map<String, String> params) throws PluginParseException
    {}

    @Override
    protected boolean shouldDisplay(WebInterfaceContext webinterfacecontext)
    {
        // The answer comes from this call alone; this condition adds no checks of its own and does
        // not catch exceptions the call may throw.
        boolean result = ScriptUtils.addBobSwiftWebSection(webinterfacecontext,"org.ellaria.confluence.cache");
        log.debug("in shouldDisplay method Web-section will be displayed ? {}", result);
        return result;
    }

    @Override
    public void enabled() {
    }

    @Override
    public void disabled() {
    }
}
