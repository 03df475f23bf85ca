/*
 * Adds to LicensedScriptMacro a choice of renderer for a body: the old SubRenderer for wiki
 * markup, or XhtmlContent for storage format. A subclass reads isLegacy from the call's parameters
 * and passes the answer to the three-argument render, which picks the path. The SubRenderer is the
 * only state this class adds.
 */
package org.ellaria.confluence.scriptutil;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.ellaria.confluence.macroutil.MacroInfo;

/**
 * Base of the licensed macros whose body is content to render: wiki markup when the old
 * wiki-markup macro called them (parameter "legacy" = "true"), else storage format.
 */
public abstract class LicensedScriptMacroWithLegacyRender extends LicensedScriptMacro {

	/**
	 * Used only by the legacy path of render. It is protected and not final, so a subclass may set
	 * it after construction.
	 */
	protected SubRenderer subRenderer;

	protected LicensedScriptMacroWithLegacyRender(SettingsManager settingsManager, BootstrapManager bootstrapManager, PageTemplateManager templateManager,
			SpaceManager spaceManager, PageManager pageManager, PermissionManager permissionManager, AttachmentManager attachmentManager, LocaleManager localeManager,
			I18NBeanFactory i18NBeanFactory, PluginLicenseManager licenseManager, XhtmlContent xhtmlContent, SubRenderer subRenderer) {
		// This constructor passes no request factory, so requestFactory stays null in these
		// macros.
		super(settingsManager, bootstrapManager, templateManager, spaceManager, pageManager, permissionManager, attachmentManager, localeManager, i18NBeanFactory,
				licenseManager, xhtmlContent);
		this.subRenderer = subRenderer;
	}

	/**
	 * Whether the old wiki-markup macro made this call.
	 */
	protected boolean isLegacy(MacroInfo info) {
		// The default is false, so a call without the parameter is rendered as storage format.
		return ScriptUtils.getBoolean("legacy", false, info);
	}

	protected String render(MacroInfo info, String body, boolean legacy) throws MacroExecutionException {
		if (legacy) {
			// Both paths need the call's conversion context. Here only its page context goes to
			// the old renderer.
			return ScriptUtils.renderLegacy(subRenderer, info.getConversionContext().getPageContext(), body);
		}
		return ScriptUtils.render(xhtmlContent, info.getConversionContext(), body);
	}
}
