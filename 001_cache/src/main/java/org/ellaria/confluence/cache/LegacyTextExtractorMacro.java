/*
 * Adapts TextExtractorMacro to the legacy macro interface by building it from the same services
 * and exposing it through getXHtmlMacro. Unlike the Future wrapper, this class overrides no
 * execute, so legacy execution is whatever LegacyConfluenceMacro inherits. The wrapper differs
 * only in asking for a fully rendered body.
 */
package org.ellaria.confluence.cache;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.ellaria.confluence.scriptutil.LegacyConfluenceMacro;

/**
 * Wrapper around TextExtractorMacro, to make it usable both in legacy and xhtml modes.
 * LegacyTextExtractorMacro has the same structure as TextExtractorMacro, just needs to bind all the call to the internal
 *  TextExtractorMacro.
 *
 */
public class LegacyTextExtractorMacro extends LegacyConfluenceMacro
{	
		/**
		 * The single delegate returned by getXHtmlMacro; the wrapper holds no other state.
		 */
		protected final TextExtractorMacro newMacro;
		
		/**
		 * Passes every dependency unchanged and in the same order to TextExtractorMacro.
		 */
		LegacyTextExtractorMacro(final SettingsManager settingsManager, final BootstrapManager bootstrapManager, final PageTemplateManager templateManager, final SpaceManager spaceManager, final PageManager pageManager, final PermissionManager permissionManager, final AttachmentManager attachmentManager, final LocaleManager localeManager, final I18NBeanFactory i18NBeanFactory, final PluginLicenseManager licenseManager, final XhtmlContent xhtmlContent, final SubRenderer subRenderer, final ConfluenceIndexer confluenceIndexer)
		{
			newMacro = new TextExtractorMacro(settingsManager, bootstrapManager, templateManager, spaceManager, pageManager, permissionManager, attachmentManager, localeManager, i18NBeanFactory, licenseManager, xhtmlContent, subRenderer, confluenceIndexer);
		}


		public RenderMode getBodyRenderMode()
		{
			// ALL asks the legacy renderer to render the body fully before the macro gets it,
			// unlike the NO_RENDER choice in the Future wrapper, so tag stripping works on
			// rendered output.
			return RenderMode.ALL;
		}
		
		@Override
		protected Macro getXHtmlMacro()
		{
			// The instance the base class uses for actual execution.
			return newMacro;
		}
}
