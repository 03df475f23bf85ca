/*
 * Decides whether a Confluence web section is shown. ScriptUtils.addBobSwiftWebSection is asked
 * with the request context and this plugin's key, and the section appears only if that check
 * passes and the site is not read-only. The license manager comes in through component import or
 * its setter, and shouldDisplay dereferences it, so it has to be set before the first display
 * check. The init and enable/disable callbacks do nothing.
 */
package org.ellaria.confluence.excel.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.StateAware;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.scriptutil.ScriptUtils;

public class ConfigWebSectionCondition extends BaseConfluenceCondition implements StateAware {

	private final Logger log = LoggerFactory.getLogger(this.getClass().getName());

	@ComponentImport
	private PluginLicenseManager pluginLicenseManager;

	public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
		this.pluginLicenseManager = pluginLicenseManager;
	}

	@Override
	public void init(Map<String, String> params) throws PluginParseException {
	}

	@Override
	protected boolean shouldDisplay(WebInterfaceContext context) {
		// The check runs and its result is logged even in read-only mode, because the read-only
		// test is only applied afterwards on the return line.
		boolean result = ScriptUtils.addBobSwiftWebSection(context, pluginLicenseManager.getPluginKey());
		log.debug("Web-section will be displayed ? {}", result);
		return result && !ScriptUtils.isReadOnly() ;
	}

	@Override public void enabled() { }
	@Override public void disabled() { }

}
