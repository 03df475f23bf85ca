/*
 * Decides whether a web section appears by passing the render context, and this plugin's key from
 * the injected license manager, to ScriptUtils. The license manager must be set through its setter
 * before shouldDisplay runs. init ignores its parameters, and the enable and disable callbacks do
 * nothing.
 */
package org.ellaria.confluence.graphviz.config;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.StateAware;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.Map;

import org.ellaria.confluence.scriptutil.ScriptUtils;

public class ConfigWebSectionCondition extends BaseConfluenceCondition implements StateAware {

    private PluginLicenseManager licenseManager;

    public void setPluginLicenseManager(PluginLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }
    
    @Override
    public void init(Map<String, String> params) throws PluginParseException {
    	
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        return ScriptUtils.addBobSwiftWebSection(context, licenseManager.getPluginKey());
    }

    @Override
    public void enabled() {

    }

    @Override
    public void disabled() {

    }

}
