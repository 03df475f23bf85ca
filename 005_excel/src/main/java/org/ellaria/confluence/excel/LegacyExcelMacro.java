/*
 * Adapts the excel macro to Confluence's older macro interface. It builds one ExcelMacro from the
 * same services and returns it from getXHtmlMacro, so the wrapped macro does the rendering. Like
 * the wrapped macro, it declares no body, and its body render mode is NO_RENDER.
 */
package org.ellaria.confluence.excel;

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
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import org.ellaria.confluence.excel.service.ManageProfileService;
import org.ellaria.confluence.scriptutil.LegacyConfluenceMacro;

/**
 * Legacy macro wrapper delegating to ExcelMacro
 */
public class LegacyExcelMacro extends LegacyConfluenceMacro {

    protected final ExcelMacro newMacro;

    /**
     * The services are passed on in the order ExcelMacro's constructor expects. That order differs
     * from this constructor's own order, because pageBuilderService moves ahead of bandanaManager.
     */
    LegacyExcelMacro(SettingsManager settingsManager,
                     BootstrapManager bootstrapManager,
                     PageTemplateManager templateManager,
                     SpaceManager spaceManager,
                     PageManager pageManager,
                     PermissionManager permissionManager,
                     AttachmentManager attachmentManager,
                     LocaleManager localeManager,
                     I18NBeanFactory i18NBeanFactory,
                     PluginLicenseManager licenseManager,
                     XhtmlContent xhtmlContent,
                     BandanaManager bandanaManager,
                     UserAccessor userAccessor,
                     SubRenderer subRenderer,
                     PageBuilderService pageBuilderService,
                     @ComponentImport I18nResolver i18nResolver,
                     ManageProfileService manageProfileService) {

        newMacro = new ExcelMacro(
                settingsManager, bootstrapManager, templateManager, spaceManager, pageManager,
                permissionManager, attachmentManager, localeManager, i18NBeanFactory, licenseManager, xhtmlContent, pageBuilderService,
                bandanaManager, userAccessor, subRenderer, i18nResolver
                , manageProfileService
        );
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    protected Macro getXHtmlMacro() {
        // Always the same ExcelMacro instance, built once in the constructor; per-render temp
        // state is kept per thread inside it.
        return newMacro;
    }
}
