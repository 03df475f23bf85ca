/*
 * Renders the digraph macro. After the license check, the macro's script body is wrapped in a DOT
 * "digraph { ... }" block and handed to the inherited processDotCommands, and its string result is
 * what execute returns. The constructor only forwards its dependencies to BaseGraphvizMacro, and
 * getMacroName returns the fixed name "digraph".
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
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.ellaria.confluence.graphviz.ao.service.TemplatesService;
import org.ellaria.confluence.graphviz.service.ManageProfileService;
import org.ellaria.confluence.macroutil.MacroInfo;

public class DiGraphMacro extends BaseGraphvizMacro
{
   public DiGraphMacro(SettingsManager settingsManager, BootstrapManager bootstrapManager, PageTemplateManager templateManager,
         SpaceManager spaceManager, PageManager pageManager, PermissionManager permissionManager,
         AttachmentManager attachmentManager, LocaleManager localeManager, I18NBeanFactory i18NBeanFactory,
         PluginLicenseManager licenseManager, XhtmlContent xhtmlContent, SubRenderer subRenderer,
         WritableDownloadResourceManager downloadResourceManager, ThumbnailManager thumbnailManager,
         BandanaManager bandanaManager, TemplatesService templatesService, ManageProfileService manageProfileService,
         UserAccessor userAccessor, @ComponentImport I18nResolver i18nResolver, PluginAccessor pluginAccessor)
   {
        // All twenty arguments go through unchanged, in the order BaseGraphvizMacro's constructor
        // declares them.
        super(settingsManager, bootstrapManager, templateManager, spaceManager, pageManager, permissionManager,
              attachmentManager, localeManager, i18NBeanFactory, licenseManager, xhtmlContent, subRenderer,
              downloadResourceManager, thumbnailManager, bandanaManager, templatesService, manageProfileService,
              userAccessor, i18nResolver, pluginAccessor);
    }

    public String execute(MacroInfo macroInfo) throws MacroExecutionException
    {
        // The license check comes first, before the script is read or any DOT text is built.
        validateLicense(licenseManager);
        // The script is inserted between the braces as it is, so it must hold only statements and
        // not its own graph header. For example, a script "a -> b" becomes "digraph { \na -> b\n
        // }".
        return processDotCommands(macroInfo, "digraph { \n" + getScriptData(macroInfo) + "\n }", 1, 1);
    }

    protected String getMacroName()
    {
        return "digraph";
    }
}
