/*
 * Runs as a plugin upgrade step that reports the stored global cache settings to analytics. The
 * upgrade framework uses getPluginKey and getBuildNumber to decide when to call doUpgrade.
 * doUpgrade reads five global Bandana keys through buildConfigBean and, if any of them is set,
 * posts them as one settings event through a new CacheAnalyticsHelper. No upgrade messages and no
 * description are returned.
 */
package org.ellaria.confluence.cache.listener;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.atlassian.upm.datacentercompatibility.impl.CompatibilityHostLicenseInformation;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.cache.bean.GlobalConfigBean;
import org.ellaria.confluence.cache.util.CacheAnalyticsHelper;

public class AnalyticsUpgradeTask implements PluginUpgradeTask {

    /**
     * Logger
     */
    private static final Logger log = LoggerFactory.getLogger(AnalyticsUpgradeTask.class);

    private final PluginAccessor pluginAccessor;

    private final PluginLicenseManager licenseManager ;

    private final BandanaManager bandanaManager;

    /**
     * Wraps the UPM host license and the SAL license handler; it is built once in the constructor
     * and handed to the helper that doUpgrade creates.
     */
    private final HostLicenseInformation hostLicenseInformation;



    public AnalyticsUpgradeTask(final PluginLicenseManager licenseManager,final BandanaManager bandanaManager,
                                final PluginAccessor pluginAccessor,
                                com.atlassian.upm.api.license.HostLicenseInformation upmHostLicenseInformation,
                                LicenseHandler licenseHandler) {
        this.licenseManager = licenseManager;
        this.bandanaManager = bandanaManager;
        this.pluginAccessor = pluginAccessor;
        this.hostLicenseInformation = new CompatibilityHostLicenseInformation(upmHostLicenseInformation,licenseHandler);

    }

    @Override
    public int getBuildNumber () {
        // The build number comes from the "build" parameter in this plugin's own plugin
        // information, so the task's version follows the plugin build. A missing or non-numeric
        // value makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(pluginAccessor.getPlugin("org.ellaria.confluence.cache").getPluginInformation().getParameters().get("build"));
    }

    @Override
    public String getShortDescription () {
        return null;
    }

    @Override
    public Collection<Message> doUpgrade () throws Exception {
        CacheAnalyticsHelper helper = new CacheAnalyticsHelper(licenseManager,hostLicenseInformation);
        GlobalConfigBean configBean = this.buildConfigBean();

        if(configBean!=null) //if no existing settings then skip
            helper.postGlobalConfigAnalyticsEvent(configBean);
        // No messages are returned to the upgrade framework, whether or not an event was posted.
        return null;
    }

    @Override
    public String getPluginKey () {


        return "org.ellaria.confluence.cache";
    }

    private GlobalConfigBean buildConfigBean() {

        log.debug("building config bean");

        GlobalConfigBean configBean = new GlobalConfigBean();

        // All five keys are read from the global Confluence context, not from a space context.
        ConfluenceBandanaContext bandanaContext = new ConfluenceBandanaContext();
        String maxEntries = (String)bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.cache.maxEntries");

        String retry = (String)bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.cache.retry");

        String retryInterval = (String)bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.cache.retryInterval");

        String loadTextOption = (String)bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.cache.loadTextOption");

        String cacheCapacity = (String)bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.cache.cacheCapacity");

        // Null is returned only when every key is unset, and doUpgrade then skips posting. If even
        // one key is set, for example only retry = "3", the bean gets that value and null for the
        // other four.
        if (maxEntries == null && retry == null && retryInterval == null && loadTextOption == null && cacheCapacity == null){
            return null;
        }else{
            configBean.setRetry(retry);
            configBean.setRetryInterval(retryInterval);
            configBean.setCacheCapacity(cacheCapacity);
            configBean.setLoadTextOption(loadTextOption);
            configBean.setMaxEntries(maxEntries);
        }

        return configBean;
    }

}
