/*
 * Exposes the graph macro to wiki-markup pages. The constructor builds one GraphMacro from the
 * injected services and passes them straight through, keeping none of them itself. getXHtmlMacro
 * hands that instance to the LegacyConfluenceMacro base. getBodyRenderMode tells the renderer to
 * leave the macro body unrendered, so its text reaches the delegate as written.
 */
package org.ellaria.confluence.graphviz;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.importexport.resource.WritableDownloadResourceManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.pages.thumbnail.ThumbnailManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.ellaria.confluence.graphviz.ao.service.TemplatesService;
import org.ellaria.confluence.graphviz.service.ManageProfileService;
import org.ellaria.confluence.scriptutil.LegacyConfluenceMacro;

/**
 * Legacy wiki markup wrapper delegating to the graph macro.
 *
 *
 */
public class LegacyGraphMacro extends LegacyConfluenceMacro {

	/**
	 * Created once per wrapper and returned on every getXHtmlMacro call, so all renders through
	 * this wrapper share one GraphMacro.
	 */
	protected final GraphMacro newMacro;
	
	public LegacyGraphMacro(SettingsManager settingsManager, BootstrapManager bootstrapManager,
            PageTemplateManager templateManager, SpaceManager spaceManager, PageManager pageManager,
            PermissionManager permissionManager, AttachmentManager attachmentManager, LocaleManager localeManager,
            I18NBeanFactory i18NBeanFactory, PluginLicenseManager licenseManager, XhtmlContent xhtmlContent,
            SubRenderer subRenderer, WritableDownloadResourceManager downloadResourceManager,
            ThumbnailManager thumbnailManager, BandanaManager bandanaManager, TemplatesService templatesService,
            ManageProfileService manageProfileService, UserAccessor userAccessor,
            @ComponentImport I18nResolver i18nResolver,
            PluginAccessor pluginAccessor) {
		
		// Arguments go through in the order they were received, with nothing checked or
		// substituted, so a null service reaches GraphMacro unchanged.
		newMacro = new GraphMacro(settingsManager, bootstrapManager, templateManager, spaceManager, pageManager, permissionManager, attachmentManager,
				localeManager, i18NBeanFactory, licenseManager, xhtmlContent, subRenderer, downloadResourceManager, thumbnailManager,bandanaManager,
				                                        templatesService, manageProfileService, userAccessor, i18nResolver, pluginAccessor);
		
	}
	
	@Override
    public RenderMode getBodyRenderMode() {
	    // NO_RENDER stops wiki formatting from being applied to the body, so the graph source is
	    // not turned into markup before the delegate sees it.
	    return RenderMode.NO_RENDER;
    }
	
	@Override
	protected Macro getXHtmlMacro() {		
		// Always the same delegate, never a fresh macro.
		return newMacro;
	}

}
