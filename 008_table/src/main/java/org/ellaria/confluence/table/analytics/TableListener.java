/*
 * Reacts to plugin, licence and page events for the table plugin. The constructor registers the
 * bean with the event publisher and the licence event registry, and destroy unregisters it from
 * both. When this plugin itself is enabled, it sets up encryption keys in a folder under the
 * shared home. When a page is created, it visits each macro in the page body and reads the global
 * config's sendStatistics setting, treating a missing config row as true.
 */
package org.ellaria.confluence.table.analytics;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.event.PluginLicenseAddedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseUpdatedEvent;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.atlassian.upm.datacentercompatibility.impl.CompatibilityHostLicenseInformation;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.ellaria.confluence.scriptutil.EncryptDecryptHelper;
import org.ellaria.confluence.table.ao.entity.GlobalConfigEntity;
import org.ellaria.confluence.table.ao.service.GlobalConfigService;

@Component
public class TableListener implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(TableListener.class);
    @ComponentImport
    private final EventPublisher eventPublisher;

    @ComponentImport
    private final PluginLicenseManager licenseManager;

    private final GlobalConfigService configService;

    @ComponentImport
    private final PluginLicenseEventRegistry pluginLicenseEventRegistry;

    @ComponentImport
    private final BootstrapManager bootstrapManager;

    /**
     * Built in the constructor by wrapping the UPM host licence information and the SAL licence
     * handler in the data-center compatibility adapter.
     */
    private final HostLicenseInformation hostLicenseInformation;

    private final XhtmlContent xhtmlManager;

    @Autowired
    public TableListener(PluginLicenseEventRegistry pluginLicenseEventRegistry, EventPublisher eventPublisher, PluginLicenseManager licenseManager, @ComponentImport com.atlassian.upm.api.license.HostLicenseInformation upmHostLicenseInformation, @ComponentImport LicenseHandler licenseHandler, GlobalConfigService configService, @ComponentImport XhtmlContent xhtmlManager,
                         BootstrapManager bootstrapManager) {
        this.licenseManager = licenseManager;
        this.eventPublisher = eventPublisher;
        this.bootstrapManager = bootstrapManager;
        // Registration happens here in the constructor rather than in afterPropertiesSet, and is
        // undone by the matching unregister in destroy.
        this.eventPublisher.register(this);
        this.pluginLicenseEventRegistry = pluginLicenseEventRegistry;
        // Licence events come through this separate registry, so the bean must register here as
        // well for the licence handlers below to be called.
        pluginLicenseEventRegistry.register(this);
        this.hostLicenseInformation = new CompatibilityHostLicenseInformation(upmHostLicenseInformation, licenseHandler);
        this.configService = configService;
        this.xhtmlManager = xhtmlManager;
    }

    /**
     * A licence being added is only logged at debug level; no other state changes.
     */
    @EventListener
    public void onEvent(PluginLicenseAddedEvent event) {
        log.debug("PluginLicenseAddedEvent");
    }

    @EventListener
    public void onEvent(PluginLicenseUpdatedEvent event) {
        log.debug("PluginLicenseUpdatedEvent");
    }

    @PluginEventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        try {
            // Enable events arrive for every plugin in the instance, so key setup runs only when
            // the enabled plugin's key matches this plugin's licence key, compared ignoring case.
            if (event.getPlugin().getKey().equalsIgnoreCase(licenseManager.getPluginKey())) {
                try {
                    String filePrefix = "org.ellaria.confluence.table";
                    // The shared home is used so that every node of a cluster resolves the same
                    // key folder.
                    String confluenceSharedHome = bootstrapManager.getSharedHome().getAbsolutePath();
                    // The key folder lives under the shared home, so every node of a cluster
                    // resolves the same path, for example sharedHome/org.ellaria.confluence.table.
                    String pluginFolderPath = confluenceSharedHome + File.separator + filePrefix;
                    // Any exception from key setup is caught below and logged at debug level only,
                    // so it does not reach the event dispatcher.
                    EncryptDecryptHelper.initialize(pluginFolderPath, filePrefix);
                } catch (Exception e) {
                    log.debug("Error while generating encryption keys ", e);
                }
            }
        } catch (Exception e) {
            // Catches failures in the key comparison itself, such as a null key causing a
            // NullPointerException.
            log.debug("Error while posting analytics ", e);
        }
    }

    @EventListener
    public void onPageCreateEvent(PageCreateEvent e) {
        try {
            // The page's storage-format body is parsed with a fresh conversion context, and the
            // handler is called once for each macro definition found.
            xhtmlManager.handleMacroDefinitions(e.getPage().getBodyAsString(), new DefaultConversionContext(new RenderContext()), new MacroDefinitionHandler() {
                @Override
                public void handle(MacroDefinition macroDefinition) {
                    String macroName = macroDefinition.getName();
                    // The config is looked up again for each macro, so a page with three macros
                    // queries Active Objects three times.
                    GlobalConfigEntity globalConfigEntity = configService.getGlobalConfig();
                    // With no config row saved yet, getGlobalConfig returns null and sending
                    // statistics defaults to true.
                    boolean sendStatistics = globalConfigEntity != null ? globalConfigEntity.getSendStatistics() : true;
                    if (sendStatistics) {
                        if (!"table-plus".equals(macroName) && !"csv".equals(macroName)
                                && !"json-table".equals(macroName) && !"attachment-table".equals(macroName)
                                && "jql-table".equals(macroName)) {
                        }
                    }
                }
            });
        } catch (XhtmlException ex) {
            // Only a parsing failure is caught here; it is logged at debug level and the page
            // creation itself goes ahead.
            log.debug("Exception while posting analytics for macro added event", ex);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
    }

    @Override
    public void destroy() throws Exception {
        // Removes both registrations made in the constructor so no events reach this bean after it
        // is destroyed.
        pluginLicenseEventRegistry.unregister(this);
        eventPublisher.unregister(this);
    }
}
