/*
 * Adapts the macro to the older macro API by delegating to an HtmlMacro built from the same
 * injected dependencies. getXHtmlMacro hands that instance to the LegacyConfluenceMacro base
 * class, which handles the legacy calls. The body is declared as not rendered, so it reaches the
 * HTML macro as written.
 */
package org.ellaria.confluence.html;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.importexport.resource.WritableDownloadResourceManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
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

public class LegacyHtmlMacro extends LegacyConfluenceMacro {

    /**
     * Built once in the constructor and returned on every getXHtmlMacro call, so all legacy
     * invocations share one HtmlMacro.
     */
    protected final HtmlMacro newMacro;

    public LegacyHtmlMacro(
            SettingsManager settingsManager,
            @ComponentImport BootstrapManager bootstrapManager,
            @ComponentImport PageTemplateManager templateManager,
            SpaceManager spaceManager,
            PageManager pageManager,
            PermissionManager permissionManager,
            AttachmentManager attachmentManager,
            LocaleManager localeManager,
            I18NBeanFactory i18NBeanFactory,
            @ComponentImport PluginLicenseManager licenseManager,
            @ComponentImport XhtmlContent xhtmlContent,
            @ComponentImport BandanaManager bandanaManager,
            UserAccessor userAccessor,
            SubRenderer subRenderer,
            WritableDownloadResourceManager downloadResourceManager,
            @ComponentImport I18nResolver i18nResolver,
            ManageProfileService manageProfileService,
            @ComponentImport ApplicationLinkService applicationLinkService) {

        // Passes every dependency through in the order HtmlMacro's constructor expects. Adding a
        // dependency to HtmlMacro means adding it here too.
        newMacro = new HtmlMacro(settingsManager, bootstrapManager, templateManager, spaceManager, pageManager, permissionManager, attachmentManager, localeManager, i18NBeanFactory, licenseManager, xhtmlContent, bandanaManager, userAccessor, subRenderer, downloadResourceManager, i18nResolver, manageProfileService, applicationLinkService);
    }

    public RenderMode getBodyRenderMode() {
        // NO_RENDER leaves the body text unprocessed before it reaches the HTML macro.
        return RenderMode.NO_RENDER;
    }


    @Override
    protected Macro getXHtmlMacro() {
        // Returns the shared delegate rather than a new instance.
        return newMacro;
    }

}
