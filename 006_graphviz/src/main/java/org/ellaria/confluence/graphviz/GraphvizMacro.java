/*
 * Renders the graphviz macro by checking the license and then passing the whole macro context to
 * processDotCommands from BaseGraphvizMacro. Unlike GraphMacro, this class adds no graph wrapper
 * of its own and leaves reading the body to the base class. The constructor only forwards its
 * services.
 */
package org.ellaria.confluence.graphviz;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.importexport.resource.WritableDownloadResourceManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.MacroExecutionException;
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
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.ellaria.confluence.graphviz.ao.service.TemplatesService;
import org.ellaria.confluence.graphviz.service.ManageProfileService;
import org.ellaria.confluence.macroutil.MacroInfo;

public class GraphvizMacro extends BaseGraphvizMacro {

    public GraphvizMacro(SettingsManager settingsManager, BootstrapManager bootstrapManager, PageTemplateManager pageTemplateManager, SpaceManager spaceManager,
            PageManager pageManager, PermissionManager permissionManager, AttachmentManager attachmentManager, LocaleManager localeManager,
            I18NBeanFactory i18nBeanFactory, PluginLicenseManager licenseManager, XhtmlContent xhtmlContent, SubRenderer subRenderer,
            WritableDownloadResourceManager downloadResourceManager, ThumbnailManager thumbnailManager, BandanaManager bandanaManager,
            TemplatesService templatesService, ManageProfileService manageProfileService, UserAccessor userAccessor, I18nResolver i18nResolver,
            PluginAccessor pluginAccessor) {
        // Services are forwarded in the base constructor's parameter order; this class keeps no
        // fields.
        super(settingsManager, bootstrapManager, pageTemplateManager, spaceManager, pageManager, permissionManager, attachmentManager, localeManager,
                i18nBeanFactory, licenseManager, xhtmlContent, subRenderer, downloadResourceManager, thumbnailManager, bandanaManager, templatesService,
                manageProfileService, userAccessor, i18nResolver, pluginAccessor);
    }

    @Override
    public String execute(MacroInfo macroInfo) throws MacroExecutionException {

        // The license check comes before any rendering work.
        validateLicense(licenseManager);

        // This overload takes only macroInfo, so the script is read from it inside the base class,
        // whereas GraphMacro builds the script itself and passes it in.
        return processDotCommands(macroInfo);
    }

    @Override
    protected String getMacroName() {
        // The macro name for this class is graphviz.
        return "graphviz";
    }

}
