/*
 * Hides this Confluence web item while ScriptUtils reports read-only mode and shows it otherwise.
 * The init and enable/disable callbacks do nothing, so no parameters or stored state affect the
 * answer.
 */
package org.ellaria.confluence.excel.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.StateAware;

import java.util.Map;

import org.ellaria.confluence.scriptutil.ScriptUtils;

public class ConfigWebItemCondition  extends BaseConfluenceCondition implements StateAware {

	@Override
	protected boolean shouldDisplay(WebInterfaceContext context) {
		return !ScriptUtils.isReadOnly() ;
	}

	@Override
	public void init(Map<String, String> params) throws PluginParseException {
	}

	@Override public void enabled() { }
	@Override public void disabled() { }
}
