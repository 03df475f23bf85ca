/*
 * Reports plugin lifecycle, license and page-creation events to an analytics helper. The
 * constructor registers this one instance with both the event publisher and the license event
 * registry, and destroy posts an uninstall event before unregistering from both. On plugin
 * enablement it sets up encryption key files under the shared home, and only for the plugin whose
 * key matches PLUGIN_KEY it loads templates and posts an install event. On page creation, while
 * the stored sendStatistics setting reads "on" or is absent, the page body is scanned for macros,
 * and each one named in the static macro set is posted with its parameters. Failures are logged
 * rather than rethrown, so the triggering event is never interrupted.
 */
package org.ellaria.confluence.graphviz.listener;

import com.galdalin.common.analytics.util.AnalyticEvent;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.event.events.content.page.async.PageCreatedEvent;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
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
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.ellaria.confluence.graphviz.ao.service.TemplatesService;
import org.ellaria.confluence.graphviz.util.GraphvizAnalyticsHelper;
import org.ellaria.confluence.graphviz.util.GraphvizUtils;
import org.ellaria.confluence.scriptutil.EncryptDecryptHelper;

/**
 * Spring bean whose destroy is called by the container on shutdown; afterPropertiesSet does
 * nothing, so all setup happens in the constructor.
 */
@Component
public class GraphvizAnalyticsListener implements InitializingBean, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(GraphvizAnalyticsListener.class);

    private final EventPublisher eventPublisher;
    private final PageManager pageManager;
    @ComponentImport
    private final BandanaManager bandanaManager;

    @ComponentImport
    private final XhtmlContent xhtmlManager;
    /**
     * Macro names that count for analytics, filled once by the static block and shared by every
     * instance. HashSet.contains uses equals, so matching is case-sensitive: "Graphviz" would not
     * be posted.
     */
    private final static HashSet<String> setOfMacro = new HashSet<>();

    private final HostLicenseInformation hostLicenseInformation;
    private final TemplatesService templatesService;
    /**
     * Matched case-insensitively against the enabled plugin's key, and also used as both the key
     * directory name and the file prefix for encryption setup.
     */
    public static final String PLUGIN_KEY = "com.atlassian.confluence.extra.graphviz";
    @ComponentImport
    private final PluginLicenseEventRegistry pluginLicenseEventRegistry;
    private final GraphvizAnalyticsHelper graphvizAnalyticsHelper;
    @ComponentImport
    private final BootstrapManager bootstrapManager;

    static {
        setOfMacro.add("graphviz");
        setOfMacro.add("graph-from-table");
        setOfMacro.add("flowchart");
        setOfMacro.add("graph");
        setOfMacro.add("digraph");
        setOfMacro.add("spacegraph");
        setOfMacro.add("plantuml");
    }

    @Autowired
    public GraphvizAnalyticsListener(@ComponentImport final EventPublisher eventPublisher, @ComponentImport PluginLicenseManager pluginLicenseManager,
                                     final BandanaManager bandanaManager, final XhtmlContent xhtmlManager, final PageManager pageManager,
                                     @ComponentImport com.atlassian.upm.api.license.HostLicenseInformation upmHostLicenseInformation,
                                     @ComponentImport LicenseHandler licenseHandler, final TemplatesService templatesService,
                                     final PluginLicenseEventRegistry pluginLicenseEventRegistry,
                                     final BootstrapManager bootstrapManager) {

        this.eventPublisher = eventPublisher;
        // Registering here makes the @EventListener methods live as soon as the bean is built;
        // destroy undoes it.
        this.eventPublisher.register(this);

        this.bandanaManager = bandanaManager;
        this.xhtmlManager = xhtmlManager;
        this.pageManager = pageManager;
        this.bootstrapManager = bootstrapManager;
        this.templatesService = templatesService;

        this.pluginLicenseEventRegistry = pluginLicenseEventRegistry;
        // Needed for the PluginLicenseAddedEvent and PluginLicenseUpdatedEvent handlers to be
        // called; also undone in destroy.
        this.pluginLicenseEventRegistry.register(this);
        // Combines the UPM host license data with the SAL license handler; this wrapper is then
        // handed to the analytics helper.
        this.hostLicenseInformation = new CompatibilityHostLicenseInformation(upmHostLicenseInformation, licenseHandler);

        this.graphvizAnalyticsHelper = new GraphvizAnalyticsHelper(pluginLicenseManager, hostLicenseInformation);
    }

    /**
     * Called for every plugin that gets enabled, so the encryption setup below runs each time;
     * only the template load and install event are limited to this plugin's key.
     */
    @PluginEventListener
    public void onPluginEnabled(final PluginEnabledEvent event) {
        try {
            String filePrefix = GraphvizAnalyticsListener.PLUGIN_KEY;
            String shareHome = bootstrapManager.getSharedHome().getAbsolutePath();
            // For a shared home of "/shared" this gives "/shared" + separator +
            // "com.atlassian.confluence.extra.graphviz".
            String dirPath = shareHome + File.separator + filePrefix;
            EncryptDecryptHelper.initialize(dirPath, filePrefix);
        } catch (Exception exception) {
            // A failed key setup is logged and does not stop the template load below.
            log.error("Error while generating encryption keys ", exception.getMessage());
        }
        Plugin thisPlugin = event.getPlugin();
        try {
            // A plugin with a null key makes this throw NullPointerException, which the generic
            // catch logs only at debug level.
            if (thisPlugin.getKey().equalsIgnoreCase(PLUGIN_KEY)) {
                GraphvizUtils.loadGaldalinTemplates(templatesService);
                graphvizAnalyticsHelper.postInstallUninstallEvent(AnalyticEvent.Event.INSTALL);
            }
        } catch (IllegalStateException e) {
            log.error("Hibernate session not yet ready : {}", e.getMessage());
        } catch (final Exception e) {
            log.debug("Error in Analytics Listener : {}", e.getMessage());
        }
    }

    /**
     * The uninstall event is posted first; if posting throws, the exception propagates and both
     * unregister calls are skipped.
     */
    public void destroy() throws Exception {
        graphvizAnalyticsHelper.postInstallUninstallEvent(AnalyticEvent.Event.UNINSTALL);
        log.info("destroy called");
        eventPublisher.unregister(this);
        pluginLicenseEventRegistry.unregister(this);
    }

    @EventListener
    public void onPageCreateEvent(PageCreatedEvent e) {
        // getSendStatistics never returns null. Any stored value other than "on" (compared
        // ignoring case) switches off macro analytics.
        if (getSendStatistics().equalsIgnoreCase("on")) {
            try {
                // A missing page makes getPage return null, and the resulting exception is
                // swallowed by the outer catch at debug level.
                String body = pageManager.getPage(e.getPageId()).getBodyAsString();
                // The handler is called once for each macro definition found in the storage-format
                // body, in body order.
                xhtmlManager.handleMacroDefinitions(body, new DefaultConversionContext(new RenderContext()), new MacroDefinitionHandler() {
                    @Override
                    public void handle(MacroDefinition macroDefinition) {
                        String macroName = macroDefinition.getName();
                        // This inner try keeps one failed post from stopping the remaining macros
                        // of the same page.
                        try {
                            if (setOfMacro.contains(macroName)) {
                                graphvizAnalyticsHelper.postNewMacroAnalytics(macroDefinition.getName(), macroDefinition.getParameters());
                            }
                        } catch (Exception ex) {
                            log.debug("Exception while posting analytics event for macro : " + macroName, ex);
                        }
                    }
                });
            } catch (Exception ex) {
                log.debug("Exception while handling create macro events for analytics ", ex);
            }
        }
    }

    @EventListener
    public void onEvent(PluginLicenseAddedEvent event) {
        // The added and updated events share the LICENSED event and differ only in sub-event.
        graphvizAnalyticsHelper.postAnalyticsEvent(AnalyticEvent.Event.LICENSED, AnalyticEvent.SubEvent.LICENSEADDED.getEvent());
    }

    @EventListener
    public void onEvent(PluginLicenseUpdatedEvent event) {
        graphvizAnalyticsHelper.postAnalyticsEvent(AnalyticEvent.Event.LICENSED, AnalyticEvent.SubEvent.LICENSEUPDATED.getEvent());
    }

    public void afterPropertiesSet() throws Exception {

    }

    /**
     * Reads the flag from Bandana under the default Confluence context. A lookup error or a
     * non-String value, which fails the cast, is logged and treated like a missing value, giving
     * "on".
     */
    private String getSendStatistics() {
        String sendStatistics = null;
        try {
            sendStatistics = (String) bandanaManager.getValue(new ConfluenceBandanaContext(), "com.atlassian.confluence.extra.graphviz.config.sendStatistics");
        } catch (Exception exception) {
            log.debug("Exception while getting sendStatistics", exception);
        }
        if (sendStatistics == null) {
            sendStatistics = "on";
        }
        log.debug("retrieved sendStatistics: {}", sendStatistics);
        return sendStatistics;
    }
}
