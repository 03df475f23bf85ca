/*
 * Confluence web condition that shows its web item only while ScriptUtils.isReadOnly() reports
 * false. init ignores its parameters, and the enabled and disabled hooks do nothing, so the
 * condition keeps no state of its own.
 */
package org.ellaria.confluence.table.config;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.StateAware;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.scriptutil.ScriptUtils;

public class ConfigWebItemCondition extends BaseConfluenceCondition implements StateAware {

    protected final Logger log = LoggerFactory.getLogger(getClass().getName());

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        // do nothing override for param check
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        // Evaluated each time the item is rendered, so switching read-only mode takes effect
        // without re-enabling the plugin.
        return !ScriptUtils.isReadOnly();
    }

    @Override
    public void enabled() {

    }

    @Override
    public void disabled() {

    }
}
