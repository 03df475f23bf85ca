/*
 * Shows the configuration web item only while ScriptUtils reports the instance is not read-only.
 * The StateAware lifecycle and init hooks do nothing, so the condition holds no state and reads
 * the flag fresh each time it is evaluated.
 */
package org.ellaria.confluence.html.config;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.StateAware;

import java.util.Map;

import org.ellaria.confluence.scriptutil.ScriptUtils;

public class ConfigWebItemCondition extends BaseConfluenceCondition implements StateAware {

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        return !ScriptUtils.isReadOnly();
    }

    public void init(Map<String, String> params) throws PluginParseException {
    }

    public void enabled() {
    }

    public void disabled() {
    }

}
