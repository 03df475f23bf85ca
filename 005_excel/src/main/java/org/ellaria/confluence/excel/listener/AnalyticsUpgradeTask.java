/*
 * Registers a SAL plugin upgrade task for the app whose upgrade step does nothing: doUpgrade and
 * getShortDescription return null, and getBuildNumber reports the build number read from the
 * plugin's "build" parameter. The constructor wraps the injected UPM host license information and
 * license handler in a CompatibilityHostLicenseInformation. The getter rebuilds that wrapper from
 * the setter-filled fields only when it is null. A private helper reads the app's global Bandana
 * settings into a GlobalConfigBean, turning blank text into null and "on" switches into booleans.
 */
package org.ellaria.confluence.excel.listener;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.upm.api.license.HostLicenseInformation;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.impl.CompatibilityHostLicenseInformation;

import java.util.Collection;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.ellaria.confluence.excel.bean.GlobalConfigBean;

@Component
public class AnalyticsUpgradeTask implements PluginUpgradeTask {
	
	private static final Logger log = LoggerFactory.getLogger(AnalyticsUpgradeTask.class);
	
	@ComponentImport
    private final PluginAccessor pluginAccessor;
	@ComponentImport
	private final PluginLicenseManager pluginLicenseManager;
	@ComponentImport
	private LicenseHandler licenseHandler;
	
	private HostLicenseInformation upmHostLicenseInformation;
	
	private final BandanaManager bandanaManager;

	private com.atlassian.upm.datacentercompatibility.HostLicenseInformation compatibilityHostLicenseInformation;
	
	@Inject
    public AnalyticsUpgradeTask(
    		final PluginLicenseManager pluginLicenseManager,
    		final BandanaManager bandanaManager,
    		final PluginAccessor pluginAccessor,
    		final HostLicenseInformation upmHostLicenseInformation,
    		final LicenseHandler licenseHandler) {	
		this.pluginLicenseManager = pluginLicenseManager;
		this.bandanaManager = bandanaManager;
		this.pluginAccessor=pluginAccessor;
		// The wrapper is built straight from the constructor arguments; the licenseHandler and
		// upmHostLicenseInformation fields are not assigned here and are filled only by the
		// setters below.
		this.compatibilityHostLicenseInformation = new CompatibilityHostLicenseInformation(upmHostLicenseInformation, licenseHandler);
	}
	
	public void setLicenseHandler(LicenseHandler licenseHandler) {
		this.licenseHandler = licenseHandler;
	}

	/**
	 * Setter method
	 * @param upmHostLicenseInformation
	 */
	public void setHostLicenseInformation(HostLicenseInformation upmHostLicenseInformation) {
		this.upmHostLicenseInformation = upmHostLicenseInformation;
	}

	public com.atlassian.upm.datacentercompatibility.HostLicenseInformation getCompatibilityHostLicenseInformation() {
		// This fallback runs only if the wrapper is null, and then builds it from whatever the
		// setters stored, which is null for any setter that was never called.
		if (this.compatibilityHostLicenseInformation == null) {
			this.compatibilityHostLicenseInformation = new CompatibilityHostLicenseInformation(upmHostLicenseInformation, licenseHandler);
		}
		return compatibilityHostLicenseInformation;
	}

	/**
	 * getBuildNumber - get current plugin build number
	 * */
	@Override
	public int getBuildNumber() {
		final String pluginKey = "org.ellaria.confluence.excel";
		// The "build" parameter is read as text; if it is absent, get returns null and
		// Integer.parseInt throws NumberFormatException, as it also does for any non-numeric
		// value.
		int buildNumber =
			    Integer.parseInt(pluginAccessor.getPlugin(pluginKey).getPluginInformation().getParameters().get("build"));
		return buildNumber;
	}
	
	/**
	 * getShortDescription - get current plugin short description
	 * */
	@Override
	public String getShortDescription() {
		return null;
	}
	
	/**
	 * doUpgrade - no upgrade steps are performed
	 * */
	@Override
	public Collection<Message> doUpgrade() throws Exception {			
		return null;
	}
	
	@Override
	public String getPluginKey() {
		return "org.ellaria.confluence.excel";
	}
	
	private GlobalConfigBean buildConfigBean() { 
		log.debug("building config bean");
		final GlobalConfigBean globalConfigBean = new GlobalConfigBean();
		ConfluenceBandanaContext bandanaContext =  new ConfluenceBandanaContext();
		String processOption = "";
		String blacklistDomains ="";
		String maxRowsLimit = "";
		String fileSize ="";
		String allowWhitelistURL ="";
		String sendStatistics="";
		
		// All six reads share one try and run in order; if one fails, for example with a
		// ClassCastException when a stored value is not a String, every read after it keeps its
		// empty default and ends up null or false below.
		try {
				processOption = (String) bandanaManager
						.getValue(bandanaContext, "org.ellaria.confluence.excel.processOption");
				fileSize = (String) bandanaManager
						.getValue(bandanaContext, "org.ellaria.confluence.excel.fileSize");
				allowWhitelistURL =(String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.excel.allowWhitelistedUrls");
				sendStatistics =(String) bandanaManager.getValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.excel.sendStatistics");
				maxRowsLimit =(String) bandanaManager.getValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.excel.maxRowsLimit");
				blacklistDomains= (String)bandanaManager.getValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.excel.allowBlacklistDomainsOption");
		}catch(Exception e) {
			log.debug("Exception while posting global analytics on migration ",e);
		}
		
		// Blank or missing string settings are stored as null rather than as empty text; for
		// example, a fileSize of "  " becomes null.
		globalConfigBean.setProcessOption(StringUtils.isNotBlank(processOption) ? processOption: null);
		globalConfigBean.setFileSize(StringUtils.isNotBlank(fileSize) ? fileSize : null);
		globalConfigBean.setMaxRowsLimit(StringUtils.isNotBlank(maxRowsLimit) ? maxRowsLimit : null);
		// Each flag is true only for the text "on" in any letter case: "ON" gives true, while
		// "true", "yes", null or blank give false.
		globalConfigBean.setAllowWhitelistURL(StringUtils.isNotBlank(allowWhitelistURL) && allowWhitelistURL.equalsIgnoreCase("on") ? true :false);
		globalConfigBean.setSendStatistics(StringUtils.isNotBlank(sendStatistics) && sendStatistics.equalsIgnoreCase("on") ? true :false);
		globalConfigBean.setBlacklistDomains(StringUtils.isNotBlank(blacklistDomains) && blacklistDomains.equalsIgnoreCase("on") ? true :false);
		
		return globalConfigBean;
	}
}
