/*
 * Confluence web condition that shows its web section only when ScriptUtils.addBobSwiftWebSection
 * accepts the context for this plugin key and the instance is not read-only. init ignores its
 * parameters, and the state hooks are empty.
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

public class ConfigWebSectionCondition extends BaseConfluenceCondition implements StateAware {

    protected final Logger log = LoggerFactory.getLogger(getClass().getName());

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        // do nothing override for param check
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        // The && short-circuits, so isReadOnly is not consulted when the first check already
        // refuses the section.
        boolean result = ScriptUtils.addBobSwiftWebSection(context, "org.ellaria.confluence.table")
                && !ScriptUtils.isReadOnly();
        // Logged at debug level so the display decision can be traced per render without noise at
        // default levels.
        log.debug("Web-section will be displayed ? {}", result);
        return result;
    }

    @Override
    public void enabled() {

    }

    @Override
    public void disabled() {

    }
}
