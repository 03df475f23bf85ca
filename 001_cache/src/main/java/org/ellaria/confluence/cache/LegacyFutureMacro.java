/*
 * Adapts FutureMacro to the legacy wiki-markup macro interface by building a FutureMacro from the
 * same services and forwarding work to it. On the XHTML path, the inner macro is handed out
 * through getXHtmlMacro. On the legacy path, execute flags the parameters as legacy and packs
 * parameters, body and a conversion context made from the render context into a MacroInfo for
 * FutureMacro.execute. Failures from the inner macro are rethrown as MacroException, the only
 * checked exception the legacy signature declares.
 */
package org.ellaria.confluence.cache;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.Map;

import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.LegacyConfluenceMacro;

/**
 * Wrapper around FutureMacro, to make it usable both in legacy and xhtml modes.
 * LegacyFutureMacro has the same structure as FutureMacro, just needs to bind all the call to the internal FutureMacro.
 *
 */
public class LegacyFutureMacro extends LegacyConfluenceMacro
{	
		/**
		 * The single delegate, reached both by the legacy execute and through getXHtmlMacro; the
		 * wrapper keeps no other state.
		 */
		protected final FutureMacro newMacro;
		
		/**
		 * Passes every dependency unchanged and in the same order to FutureMacro, so both
		 * interfaces share one configured instance.
		 */
		LegacyFutureMacro(final SettingsManager settingsManager, final BootstrapManager bootstrapManager, final PageTemplateManager templateManager, final SpaceManager spaceManager, final PageManager pageManager, final PermissionManager permissionManager, final AttachmentManager attachmentManager, final LocaleManager localeManager, final I18NBeanFactory i18NBeanFactory, final PluginLicenseManager licenseManager, final XhtmlContent xhtmlContent, BandanaManager bandanaManager, final UserAccessor userAccessor, final SubRenderer subRenderer, final ConfluenceIndexer confluenceIndexer)
		{
			newMacro = new FutureMacro(settingsManager, bootstrapManager, templateManager, spaceManager, pageManager, permissionManager, attachmentManager, localeManager, i18NBeanFactory, licenseManager, xhtmlContent, bandanaManager, userAccessor, subRenderer, confluenceIndexer);
		}

		
		public RenderMode getBodyRenderMode()
		{
			// The legacy renderer hands the body over as written, without wiki rendering, so
			// FutureMacro receives the raw text.
			return RenderMode.NO_RENDER;
		}
		
		/**
		 * The hook through which the base class reaches the XHTML implementation.
		 */
		@Override
		protected Macro getXHtmlMacro()
		{
			return newMacro;
		}
		
		/** Legacy method to invoke */
		@Override
		public String execute(final Map params, final String body, final RenderContext renderContext) throws MacroException 
		{
			try {			
				// Writes into the caller's map, so the map must be mutable, and the "legacy" entry
				// stays in it after the call returns.
				params.put("legacy", "true");
				// DefaultConversionContext wraps the legacy RenderContext so the XHTML-style macro
				// can run with it.
				final MacroInfo info = new MacroInfo(params, body, new DefaultConversionContext(renderContext));
				return newMacro.execute(info);
			} catch (final MacroExecutionException e) {
				// Keeps both the message and the original exception as cause.
				throw new MacroException(e.getMessage(), e);				
			}
		}
}
