/*
 * Turns plugin lifecycle, license and page-creation events into analytics posts, and prepares
 * plugin-wide state when the plugin is enabled. The constructor registers this bean with both the
 * event publisher and the UPM license event registry, and destroy unregisters it from both. On
 * enable it first initializes encryption keys in a shared-home folder, then, for this plugin only,
 * migrates the global config and posts an install event. Every handler builds its own
 * HtmlAnalyticsHelper from the same license manager and combined host license view, so no other
 * state is kept between calls.
 */
package org.ellaria.confluence.html.listener;

import com.galdalin.common.analytics.util.AnalyticEvent;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.ellaria.confluence.html.util.HtmlAnalyticsHelper;
import org.ellaria.confluence.html.util.MigrationHelper;
import org.ellaria.confluence.scriptutil.EncryptDecryptHelper;

@Component
public class HtmlAnalyticsListener implements InitializingBean, DisposableBean {

	private static final Logger log = LoggerFactory.getLogger(HtmlAnalyticsListener.class);
	@ComponentImport
    private final EventPublisher eventPublisher;
	@ComponentImport
    private final PluginLicenseManager licenseManager;
	@ComponentImport
    private final BootstrapManager bootstrapManager;
    /**
     * Built once in the constructor from the UPM host license and the SAL license handler, then
     * shared by every helper this listener creates.
     */
    private final HostLicenseInformation compatibilityHostLicenseInformation;
	@ComponentImport
    private final PluginLicenseEventRegistry pluginLicenseEventRegistry;
	@ComponentImport
    private final XhtmlContent xhtmlManager;
    /**
     * Read for the sendStatistics flag on each page creation and handed to MigrationHelper when
     * the plugin is enabled.
     */
    private final BandanaManager bandanaManager;
	
    @Autowired
	public HtmlAnalyticsListener(final PluginLicenseEventRegistry pluginLicenseEventRegistry,
								final EventPublisher eventPublisher,
                                 final PluginLicenseManager licenseManager,
                                 final BootstrapManager bootstrapManager,
                                 @ComponentImport final LicenseHandler licenseHandler,
                                 @ComponentImport final com.atlassian.upm.api.license.HostLicenseInformation upmHostLicenseInformation,
                                 final XhtmlContent xhtmlManager,
                                 final BandanaManager bandanaManager) {
		this.eventPublisher = eventPublisher;
		// Registering with the event publisher is what delivers page-create events to
		// onPageCreateEvent; destroy undoes it.
		this.eventPublisher.register(this);
		this.licenseManager = licenseManager;
        this.bootstrapManager = bootstrapManager;
        this.pluginLicenseEventRegistry = pluginLicenseEventRegistry;
        // The UPM license registry delivers license-added and license-updated events to the two
        // onEvent overloads; destroy unregisters it as well.
        this.pluginLicenseEventRegistry.register(this);
        this.compatibilityHostLicenseInformation = new CompatibilityHostLicenseInformation(upmHostLicenseInformation, licenseHandler);
        this.xhtmlManager = xhtmlManager;
        this.bandanaManager = bandanaManager;
	}

	@PluginEventListener
    public void onPluginEnabled(PluginEnabledEvent event) {

        // Key setup has its own try block, so a failure here is logged and the migration and
        // install post below still run. It sits before the plugin-key check, so it runs for each
        // enable event received.
        try {
            String filePrefix = "org.ellaria.confluence.html";
            String confluenceSharedHome = bootstrapManager.getSharedHome().getAbsolutePath();
            // Keys live under the shared home so all cluster nodes use the same folder, for
            // example sharedHome/org.ellaria.confluence.html.
            String pluginFolderPath = confluenceSharedHome + File.separator + filePrefix;
            EncryptDecryptHelper.initialize(pluginFolderPath, filePrefix);
        } catch (Exception e) {
            log.error("Error while generating encryption keys {}", e.getMessage());
        }

        Plugin thisPlugin = event.getPlugin();
        try {
        	// The event can name any plugin; only a key equal to this plugin's key, ignoring case,
        	// triggers the migration and the install event.
        	if("org.ellaria.confluence.html".equalsIgnoreCase(thisPlugin.getKey())) {
        		
        		MigrationHelper migrationHelper = new MigrationHelper(bandanaManager);
        		// Migration runs before the install post, and because both share this try block, a
        		// migration failure means no install event is posted.
        		migrationHelper.migrateGlobalConfig();
        		
        		HtmlAnalyticsHelper helper = new HtmlAnalyticsHelper(licenseManager, compatibilityHostLicenseInformation);
    			helper.postInstallUninstallEvent(AnalyticEvent.Event.INSTALL);

        	}
    	} catch (Exception e) {
    		log.error("Error in Analytics Listener : {}", e.getMessage());
		}
        	
    }
    
    @EventListener
  	public void onPageCreateEvent(PageCreateEvent e) {
    	// A missing setting counts as "on" (see getSendStatistics), so scanning is on by default.
    	// Any stored value other than "on" in any case, such as "off", skips the scan.
    	String sendStatistics = getSendStatistics();
  		if(sendStatistics.equalsIgnoreCase("on")) {
  			try {
				// handleMacroDefinitions parses the page body and calls the handler once for every
				// macro it finds, so a page with three html macros posts three events.
				xhtmlManager.handleMacroDefinitions(e.getPage().getBodyAsString(), new DefaultConversionContext(new RenderContext()), new MacroDefinitionHandler() {
		            public void handle(MacroDefinition macroDefinition)
		            {						
		               String macroName = macroDefinition.getName();                  
	                   // Only the html, html-bobswift and xslt macros are reported, each with its
	                   // name and full parameter map; every other macro is ignored.
	                   if("html".equals(macroName) || "html-bobswift".equals(macroName) || "xslt".equals(macroName)) {
	                	   HtmlAnalyticsHelper helper = new HtmlAnalyticsHelper(licenseManager, compatibilityHostLicenseInformation);
  					       helper.postNewMacroAnalytics(macroDefinition.getName(),macroDefinition.getParameters());
  			           }
		            }
		          });
  			} catch (XhtmlException ex) {
				// The parse error is logged and not rethrown, so an XhtmlException never leaves
				// this method.
				log.error("XHTML Exception Keen IO for Create Event : {}", ex.getMessage());
			}
  		}
  		
  	}

	public void destroy() throws Exception {
		// The uninstall event is posted before unregistering; if posting throws, destroy stops
		// there and neither unregister call runs.
		HtmlAnalyticsHelper helper = new HtmlAnalyticsHelper(licenseManager, compatibilityHostLicenseInformation);
		helper.postInstallUninstallEvent(AnalyticEvent.Event.UNINSTALL);
		
        log.info("destroy called");
        eventPublisher.unregister(this);
        pluginLicenseEventRegistry.unregister(this);
    }
	
	
    @EventListener
    public void onEvent(PluginLicenseAddedEvent event) {
		HtmlAnalyticsHelper helper = new HtmlAnalyticsHelper(licenseManager, compatibilityHostLicenseInformation);
		// Added and updated licenses post the same LICENSED event and differ only in the sub-event
		// string.
		helper.postAnalyticsEvent(AnalyticEvent.Event.LICENSED, AnalyticEvent.SubEvent.LICENSEADDED.getEvent());
		
    }

    @EventListener
    public void onEvent(PluginLicenseUpdatedEvent event) {
		HtmlAnalyticsHelper helper = new HtmlAnalyticsHelper(licenseManager, compatibilityHostLicenseInformation);
		helper.postAnalyticsEvent(AnalyticEvent.Event.LICENSED, AnalyticEvent.SubEvent.LICENSEUPDATED.getEvent());
		
    }

	@Override
	public void afterPropertiesSet() throws Exception {
	}
	
	/**
	 * Reads the global sendStatistics flag. A lookup error is logged and treated like an absent
	 * value, and an absent value becomes "on", so the method never returns null.
	 */
	private String getSendStatistics() {
		String sendStatistics = null;
		try {
			sendStatistics = (String) bandanaManager.getValue(new ConfluenceBandanaContext(),
					"org.ellaria.confluence.html.sendStatistics");
	
		} catch (Exception exception) {
			log.error(exception.getMessage());
		}

		if (sendStatistics == null) {
			sendStatistics = "on";
		}
		
		log.debug("retrieved sendStatistics: {}", sendStatistics);
		return sendStatistics;
	}
}
