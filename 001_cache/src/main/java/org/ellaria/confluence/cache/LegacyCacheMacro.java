/*
 * Exposes the cache macro to the wiki-markup renderer by delegating to one CacheMacro built in the
 * constructor from the same services. Bodies reach it unrendered, and each call marks its
 * parameters as legacy, wraps the body and render context into a MacroInfo and runs the CacheMacro
 * with it, translating the exception type into the one the wiki renderer expects.
 */
package org.ellaria.confluence.cache;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.FormatSettingsManager;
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
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.Map;

import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.LegacyConfluenceMacro;

public class LegacyCacheMacro extends LegacyConfluenceMacro {
    /**
     * Created once per instance and shared by every call, both as the XHTML counterpart and as the
     * executor.
     */
    protected final CacheMacro newMacro;

    LegacyCacheMacro(
                final SettingsManager settingsManager,
                final BootstrapManager bootstrapManager,
                final PageTemplateManager templateManager,
                final SpaceManager spaceManager,
                final PageManager pageManager,
                final PermissionManager permissionManager,
                final AttachmentManager attachmentManager,
                final LocaleManager localeManager,
                final FormatSettingsManager formatSettingsManager,
                final I18NBeanFactory i18NBeanFactory,
                final PluginLicenseManager licenseManager,
                final XhtmlContent xhtmlContent,
                final BandanaManager bandanaManager,
                final UserAccessor userAccessor,
                final SubRenderer subRenderer,
                final ConfluenceIndexer confluenceIndexer,
                final ApplicationProperties applicationProperties) {

        newMacro = new CacheMacro(settingsManager, bootstrapManager, templateManager,
                spaceManager, pageManager, permissionManager, attachmentManager,
                localeManager, formatSettingsManager, i18NBeanFactory, licenseManager,
                xhtmlContent, bandanaManager, userAccessor, subRenderer, confluenceIndexer);
    }

    @Override
    public RenderMode getBodyRenderMode() {
        // NO_RENDER hands the body over as raw wiki text, leaving any rendering to CacheMacro.
        return RenderMode.NO_RENDER;
    }

    @Override
    protected Macro getXHtmlMacro() {
        // Returned as the XHTML equivalent of this wiki macro.
        return newMacro;
    }

    @Override
    public String execute(final Map params, final String body, RenderContext renderContext)
            throws MacroException {
        try {
            // Writes into the caller's map, so the flag stays in params after the call; it marks
            // this run as coming from the wiki renderer.
            params.put("legacy", "true");
            // The conversion context wraps the wiki render context, so CacheMacro sees the
            // original render context through it.
            final MacroInfo info = new MacroInfo(params, body,
                    new DefaultConversionContext(renderContext));
            return newMacro.execute(info);
        } catch (final MacroExecutionException e) {
            // Only MacroExecutionException is translated, keeping message and cause; runtime
            // exceptions pass through unchanged.
            throw new MacroException(e.getMessage(), e);
        }
    }
}
