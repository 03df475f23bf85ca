/*
 * Abstract base for the cache macros, built on the licensed script macro class. It forwards the
 * shared Confluence managers to that class, keeps the ConfluenceIndexer for subclasses, and fixes
 * the macro output as inline.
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

import org.ellaria.confluence.scriptutil.LicensedScriptMacroWithLegacyRender;

/**
 * <p>Macro template class for generating macros</p>
 */
public abstract class CacheMacroSupport extends LicensedScriptMacroWithLegacyRender {

	/**
	 * Built once from the value 256 and shared through the class rather than created per macro
	 * instance.
	 */
	protected static final RenderMode RENDER_MODE = RenderMode.suppress(256L);

	/**
	 * Not passed to the base constructor; CacheMacro hands it on to AtlassianCacheSupport.
	 */
	protected ConfluenceIndexer confluenceIndexer;

	public CacheMacroSupport(
		final SettingsManager settingsManager, final BootstrapManager bootstrapManager,
		final PageTemplateManager templateManager, final SpaceManager spaceManager,
		final PageManager pageManager, final PermissionManager permissionManager,
		final AttachmentManager attachmentManager, final LocaleManager localeManager,
		final I18NBeanFactory i18NBeanFactory,
		final PluginLicenseManager licenseManager,
		final XhtmlContent xhtmlContent, final SubRenderer subRenderer, final ConfluenceIndexer confluenceIndexer
	) {
		super(settingsManager, bootstrapManager, templateManager, spaceManager, pageManager, permissionManager, attachmentManager, localeManager, i18NBeanFactory, licenseManager, xhtmlContent, subRenderer);
		this.confluenceIndexer = confluenceIndexer;
	}

	/**
	 * Always answers true to the base class's exemptDeveloperLicense hook.
	 */
	protected boolean exemptDeveloperLicense() {
		return true;
	}

	/**
	 * CacheMacro overrides this with the same INLINE value.
	 */
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
