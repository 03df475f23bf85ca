/*
 * Listens for plugin, page and license events and turns them into analytics posts through one
 * shared CacheAnalyticsHelper. The constructor registers the instance with both the event
 * publisher and the UPM license event registry, so listening starts as soon as the bean is built.
 * destroy posts an uninstall event and then unregisters from both. Enabling this plugin yields an
 * install event, and adding or updating a license yields a licensed event. Each new page is
 * scanned for cache and future macros, but only while the global sendStatistics setting is on,
 * which is its default.
 */
package org.ellaria.confluence.cache.listener;

import com.galdalin.common.analytics.util.AnalyticEvent;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.renderer.RenderContext;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.event.PluginLicenseAddedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseUpdatedEvent;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.atlassian.upm.datacentercompatibility.impl.CompatibilityHostLicenseInformation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.ellaria.confluence.cache.util.CacheAnalyticsHelper;

@SuppressWarnings("UnusedDeclaration")
public class CacheAnalyticsListener implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(CacheAnalyticsListener.class);

    private final EventPublisher eventPublisher;

    protected final PluginLicenseManager licenseManager;

    protected BandanaManager bandanaManager;

    private final XhtmlContent xhtmlManager;

    /**
     * Upm Host Information
     */
    private final HostLicenseInformation hostLicenseInformation;

    /**
     * UPM License registry
     */
    private final PluginLicenseEventRegistry pluginLicenseEventRegistry;

    /**
     * Analytics helper
     */
    private final CacheAnalyticsHelper cacheAnalyticsHelper;

    public CacheAnalyticsListener(EventPublisher eventPublisher, PluginLicenseManager licenseManager,
                                  BandanaManager bandanaManager, XhtmlContent xhtmlManager,
                                  com.atlassian.upm.api.license.HostLicenseInformation upmHostLicenseInformation,
                                  LicenseHandler licenseHandler,
                                  PluginLicenseEventRegistry pluginLicenseEventRegistry){
        this.eventPublisher = eventPublisher;
        // Both registrations happen inside the constructor, while afterPropertiesSet is left
        // empty. destroy undoes both registrations.
        this.eventPublisher.register(CacheAnalyticsListener.this);
        this.licenseManager = licenseManager;
        this.bandanaManager = bandanaManager;
        this.xhtmlManager = xhtmlManager;
        this.pluginLicenseEventRegistry = pluginLicenseEventRegistry;
        this.pluginLicenseEventRegistry.register(CacheAnalyticsListener.this);
        this.hostLicenseInformation = new CompatibilityHostLicenseInformation(upmHostLicenseInformation,licenseHandler);
        // One helper is built here and shared by every handler in this listener.
        this.cacheAnalyticsHelper = new CacheAnalyticsHelper(this.licenseManager,hostLicenseInformation);
    }




    @PluginEventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        // PluginEnabledEvent arrives for every plugin that is enabled, so the key check below
        // keeps only this plugin's own enablement.
        Plugin thisPlugin = event.getPlugin();
        try {
            // The key comparison ignores case. Any exception from the lookup or the post is logged
            // and not rethrown.
            if (thisPlugin.getKey().equalsIgnoreCase("org.ellaria.confluence.cache"))
            {
                cacheAnalyticsHelper.postInstallUninstallEvent(AnalyticEvent.Event.INSTALL);
            }
        }
        catch (Exception e)
        {   // fail gracefully
            log.error("Error in Analytics Listener : {}", e.getMessage() );
        }
    }

    /**
     * Track and send creations of Cache and Future macros
     * @param e page create event
     */
    @EventListener
    public void onPageCreateEvent(PageCreateEvent e) {
        // getSendStatistics falls back to "on", so macro analytics are sent unless a different
        // value, such as "off", is stored.
        if(getSendStatistics().equalsIgnoreCase("on")) {
            //send cache analytics
            try {
                // Parses the new page's storage-format body and calls the handler once for each
                // macro definition found. Only macros named exactly "cache" or "future" are
                // posted, each with its parameter map.
                xhtmlManager.handleMacroDefinitions(e.getPage().getBodyAsString(),
                        new DefaultConversionContext(new RenderContext()),
                        new MacroDefinitionHandler() {
                            @Override
                            public void handle(MacroDefinition macroDefinition) {
                                String macroName = macroDefinition.getName();
                                if ("cache".equals(macroName) || "future".equals(macroName)) {
                                    cacheAnalyticsHelper.postNewMacroAnalytics(macroDefinition.getName(), macroDefinition.getParameters());
                                }
                            }
                        });

            } catch (XhtmlException ex) {
                // Only XhtmlException is caught here; other exceptions thrown by the handler or
                // the helper leave this method.
                log.error("XHTML Exception Keen IO for Create Event : {}", ex.getMessage());
            }
        }
    }

    @Override
    public void destroy() throws Exception {
        // The uninstall event is posted first, then both registrations made in the constructor are
        // undone.
        cacheAnalyticsHelper.postInstallUninstallEvent(AnalyticEvent.Event.UNINSTALL);
        log.info("destroy called");
        eventPublisher.unregister(this);
        pluginLicenseEventRegistry.unregister(this);
    }

    @EventListener
    public void onEvent(PluginLicenseAddedEvent event) {
        // Both license events post to the LICENSED collection and differ only in the sub-event
        // string used as the type.
        cacheAnalyticsHelper.postAnalyticsEvent(AnalyticEvent.Event.LICENSED,AnalyticEvent.SubEvent.LICENSEADDED.getEvent());
    }

    @EventListener
    public void onEvent(PluginLicenseUpdatedEvent event) {
        cacheAnalyticsHelper.postAnalyticsEvent(AnalyticEvent.Event.LICENSED,AnalyticEvent.SubEvent.LICENSEUPDATED.getEvent());
    }

    @Override
    public void afterPropertiesSet() throws Exception {
    }

    private String getSendStatistics() {
        String sendStatistics = null;

        try {
            // A failure while reading the setting is logged and then treated the same as an unset
            // value.
            sendStatistics = (String)bandanaManager.getValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.cache.sendStatistics");
        } catch (Exception exception) {
            log.error(exception.getMessage());
        }

        // An absent value defaults to "on", so statistics are sent on an install that has no saved
        // settings.
        if(sendStatistics == null) {
            sendStatistics = "on";
        }
        log.debug("retrieved sendStatistics: {}", sendStatistics);
        return sendStatistics;
    }
}
