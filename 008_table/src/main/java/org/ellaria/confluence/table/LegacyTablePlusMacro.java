/*
 * Adapts the table-plus macro to wiki-markup rendering. It builds a TablePlusMacro from the same
 * services and exposes it through getXHtmlMacro. Every dependency is passed through unchanged, so
 * both forms of the macro share one implementation of table processing.
 */
package org.ellaria.confluence.table;

import com.atlassian.bandana.BandanaManager;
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
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import org.ellaria.confluence.scriptutil.LegacyConfluenceMacro;
import org.ellaria.confluence.table.ao.service.GlobalConfigService;

/**
 * Wiki markup version of the table-plus macro, delegating to the XHTML macro.
 */
public class LegacyTablePlusMacro extends LegacyConfluenceMacro
{
    /**
     * The single delegate, created once in the constructor; all table processing belongs to it.
     */
    private final TablePlusMacro newMacro;

    /**
     * Arguments are forwarded by position to TablePlusMacro's constructor, so their order must
     * match that constructor's parameter list.
     */
    LegacyTablePlusMacro(SettingsManager settingsManager, BootstrapManager bootstrapManager, 
        PageTemplateManager templateManager, SpaceManager spaceManager, 
        PageManager pageManager,
        PermissionManager permissionManager, AttachmentManager attachmentManager, 
        LocaleManager localeManager, I18NBeanFactory i18NBeanFactory, 
        PluginLicenseManager licenseManager, 
        PageBuilderService pageBuilderService,
        XhtmlContent xhtmlContent, SubRenderer subRenderer, 
        BandanaManager bandanaManager, UserAccessor userAccessor, 
        I18nResolver i18nResolver, GlobalConfigService configService) 
    {
        newMacro = new TablePlusMacro(settingsManager, bootstrapManager,
            templateManager, spaceManager, pageManager,
            permissionManager, attachmentManager, localeManager, 
            i18NBeanFactory, licenseManager, pageBuilderService, xhtmlContent, subRenderer,
            bandanaManager, userAccessor, i18nResolver, configService);
    }
    
    /**
     * Asks the renderer to apply every wiki rendering mode to the macro body.
     */
    public RenderMode getBodyRenderMode()
    {
        return RenderMode.ALL;
    }

    /**
     * Returns the same delegate instance on every call.
     */
    protected Macro getXHtmlMacro()
    {
        return newMacro;
    }
}
