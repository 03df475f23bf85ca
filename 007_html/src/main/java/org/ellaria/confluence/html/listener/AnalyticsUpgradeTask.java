/*
 * Runs as a SAL plugin upgrade task: doUpgrade reads four global settings from Bandana, wraps them
 * in a GlobalConfigBean and hands it to HtmlAnalyticsHelper for posting. The build number that the
 * framework compares against comes from the plugin descriptor, so raising that parameter makes the
 * task eligible to run again. When none of the four settings has ever been stored, nothing is
 * posted and the upgrade still succeeds.
 */
package org.ellaria.confluence.html.listener;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.atlassian.upm.datacentercompatibility.impl.CompatibilityHostLicenseInformation;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.ellaria.confluence.html.bean.GlobalConfigBean;
import org.ellaria.confluence.html.util.HtmlAnalyticsHelper;

/**
 * Upgrade task that posts the stored global configuration as an analytics event.
 */
@Component
public class AnalyticsUpgradeTask implements PluginUpgradeTask {

	private static final Logger log = LoggerFactory.getLogger(AnalyticsUpgradeTask.class);

	@ComponentImport
	private final PluginAccessor pluginAccessor;
	@ComponentImport
    private final PluginLicenseManager licenseManager;
	@ComponentImport
    private final BandanaManager bandanaManager;
    private final HostLicenseInformation hostLicenseInformation;

    @Autowired
    public AnalyticsUpgradeTask(final PluginLicenseManager licenseManager,
    						   final BandanaManager bandanaManager,
    		                   final PluginAccessor pluginAccessor,
    		                   @ComponentImport final com.atlassian.upm.api.license.HostLicenseInformation upmHostLicenseInformation,
                               @ComponentImport final LicenseHandler licenseHandler) {
    	this.licenseManager = licenseManager;
    	this.bandanaManager = bandanaManager;
    	this.pluginAccessor = pluginAccessor;
    	// The UPM host license and the SAL license handler are combined once here into a
    	// compatibility view, which is passed to every helper this task creates.
    	this.hostLicenseInformation = new CompatibilityHostLicenseInformation(upmHostLicenseInformation, licenseHandler);		
    }

    @Override
    public int getBuildNumber() {
    	// Reads the "build" parameter from this plugin's descriptor information, so "12" gives 12;
    	// Integer.parseInt throws NumberFormatException if the parameter is absent (null) or is
    	// not a whole number.
    	return Integer.parseInt(pluginAccessor.getPlugin("org.ellaria.confluence.html")
				 .getPluginInformation().getParameters().get("build")); 
    }

    @Override
    public String getShortDescription() {
        return null;
    }

    /**
     * Perform any upgrade that needs to occur.
     *
     * @return any errors or warnings that have occurred. Can return null.
     * @throws Exception if something goes wrong
     */
    @Override
    public Collection<Message> doUpgrade() throws Exception {
    	// A fresh helper is built on each run, needing only the license manager and the combined
    	// host license view.
    	HtmlAnalyticsHelper helper = new HtmlAnalyticsHelper(licenseManager, hostLicenseInformation);
		GlobalConfigBean configBean = buildConfigBean();
		// A null bean means no setting is stored, so the post is skipped and the task returns no
		// messages.
		if (configBean != null) {
			helper.postGlobalConfigAnalyticsEvent(configBean);
		}
    	return null;
    }

    @Override
    public String getPluginKey() {
        return "org.ellaria.confluence.html";
    }
	
	private GlobalConfigBean buildConfigBean() {
		log.debug("building config bean");
		GlobalConfigBean configBean = new GlobalConfigBean();
		ConfluenceBandanaContext bandanaContext = new ConfluenceBandanaContext();	
		// All four values come from the global Bandana context, not from any space, and are cast
		// to String.
		String disableSecureProcessing = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.html.disableSecureProcessing");
		String allowWhitelistedUrls = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.html.allowWhitelistedUrls");
		String allowJavascript = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.html.allowJavascript");
		String sendStatistics = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.html.sendStatistics");			
		
		// The bean is dropped only when every key is missing; if any one exists, all four are
		// copied, missing ones as null. For example, only sendStatistics stored as "on" gives a
		// bean with sendStatistics "on" and the other three fields null.
		if (disableSecureProcessing == null && allowWhitelistedUrls == null && sendStatistics == null && allowJavascript == null) {
			return null;
		}
		
		configBean.setDisableSecureProcessing(disableSecureProcessing);
		configBean.setAllowWhitelistedUrls(allowWhitelistedUrls);
		configBean.setSendStatistics(sendStatistics);
		configBean.setAllowJavascript(allowJavascript);
		
		return configBean;
	}
}
