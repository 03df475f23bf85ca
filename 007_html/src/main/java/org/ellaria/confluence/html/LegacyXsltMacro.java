/*
 * Adapts the XSLT macro for the older wiki-markup macro path. The constructor receives Confluence
 * and plugin services, builds one XsltMacro from them, and hands that instance to the
 * LegacyConfluenceMacro base through the getXHtmlMacro hook. The delegate is created once per
 * instance and held in a final field, so every call on this object reaches the same XsltMacro. The
 * body render mode is fixed so the macro body is passed on as written.
 */
package org.ellaria.confluence.html;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.GateKeeper;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.ellaria.confluence.html.service.ManageProfileService;
import org.ellaria.confluence.scriptutil.LegacyConfluenceMacro;

public class LegacyXsltMacro extends LegacyConfluenceMacro {
	/**
	 * The single delegate built in the constructor; final, so it cannot be replaced once
	 * construction finishes.
	 */
	protected final XsltMacro newMacro;
	
	/**
	 * Dependencies are injected by the plugin container; parameters marked ComponentImport are
	 * imported from the host application rather than from the plugin's own context.
	 */
	public LegacyXsltMacro(
			SettingsManager settingsManager,
			@ComponentImport BootstrapManager bootstrapManager,
			@ComponentImport PageTemplateManager pageTemplateManager,
			SpaceManager spaceManager,
			PageManager pageManager,
			PermissionManager permissionManager,
			AttachmentManager attachmentManager,
			LocaleManager localeManager,
			I18NBeanFactory i18NBeanFactory,
			@ComponentImport PluginLicenseManager pluginLicenseManager,
			@ComponentImport XhtmlContent xhtmlContent,
			@ComponentImport BandanaManager bandanaManager,
			UserAccessor userAccessor,
			SubRenderer subRenderer,
			@ComponentImport GateKeeper gateKeeper,
			@ComponentImport I18nResolver i18nResolver,
			ManageProfileService manageProfileService,
			@ComponentImport ApplicationLinkService applicationLinkService
	) {
		// Arguments are passed by position, so their order must match the XsltMacro constructor
		// signature.
		newMacro = new XsltMacro(
				settingsManager, bootstrapManager,
				pageTemplateManager,
				spaceManager, pageManager,
				permissionManager, attachmentManager,
				localeManager, i18NBeanFactory, pluginLicenseManager,
				xhtmlContent, bandanaManager,
				userAccessor, subRenderer, i18nResolver, manageProfileService, applicationLinkService
		);
	}

	@Override
	public RenderMode getBodyRenderMode() {
		// NO_RENDER leaves wiki markup in the body untouched, so the XSLT or XML text reaches the
		// delegate as the user typed it rather than already converted to HTML.
		return RenderMode.NO_RENDER;
	}

	@Override
	protected Macro getXHtmlMacro() {
		// Returns the same delegate on every call; no new instance is made here.
		return newMacro;
	}
}
