/*
 * Sets up the app's encryption key folder when a plugin is enabled, and keeps this bean subscribed
 * to Confluence and UPM license events for as long as the Spring bean lives. The constructor
 * registers the instance with both the event publisher and the license event registry, and destroy
 * unregisters it from both in the same order. The license and page-creation handlers receive their
 * events but do nothing with them.
 */
package org.ellaria.confluence.excel.listener;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.event.PluginLicenseAddedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseUpdatedEvent;

import java.io.File;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;
import org.ellaria.confluence.scriptutil.EncryptDecryptHelper;

@Component
public class ExcelAnalyticsListener implements InitializingBean, DisposableBean{

	private static final Logger log = LoggerFactory.getLogger(ExcelAnalyticsListener.class);
	
	@ComponentImport
	private final EventPublisher eventPublisher;

	protected BandanaManager bandanaManager;
    
	@ComponentImport
	private final PluginLicenseEventRegistry pluginLicenseEventRegistry;
	
	@ComponentImport
	private final BootstrapManager bootstrapManager;
	
	@Inject
	public ExcelAnalyticsListener(
			PluginLicenseEventRegistry pluginLicenseEventRegistry,
			EventPublisher eventPublisher,
			BootstrapManager bootstrapManager){
        this.eventPublisher = eventPublisher;
        this.eventPublisher.register(this);
        this.pluginLicenseEventRegistry = pluginLicenseEventRegistry;
        this.pluginLicenseEventRegistry.register(this);
        this.bootstrapManager=bootstrapManager;
	}
	
	/**
	 * No check is made on which plugin the event names, so key initialization runs for every
	 * PluginEnabledEvent this listener receives.
	 */
	@PluginEventListener
	public void onPluginEnabled(PluginEnabledEvent event)
	{
		try {
			String filePrefix = "org.ellaria.confluence.excel";
			String confluenceSharedHome = bootstrapManager.getSharedHome().getAbsolutePath();
			String pluginFolderPath = confluenceSharedHome + File.separator + filePrefix;
			// Key material lives under the shared home so every cluster node resolves the same
			// folder, e.g. "<sharedHome>/org.ellaria.confluence.excel".
			EncryptDecryptHelper.initialize(pluginFolderPath,filePrefix);
		}catch(Exception e) {
			// Only the exception message is logged, not the stack trace, and the failure is not
			// rethrown, so it does not stop the enable event from being handled.
			log.error("Error while generating encryption keys {}", e.getMessage());
		}
	}
	
	@EventListener
	public void onEvent(PluginLicenseAddedEvent event) {
	}

	@EventListener
	public void onEvent(PluginLicenseUpdatedEvent event) {
	}
	
	@EventListener
	public void onPageCreateEvent(PageCreateEvent pageCreateEvent) {
		
	}

	@Override
	public void destroy() throws Exception {
		// Unregistering both subscriptions here undoes the registration done in the constructor,
		// so a disposed bean gets no further events.
		eventPublisher.unregister(this);
        pluginLicenseEventRegistry.unregister(this);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
	}
}
