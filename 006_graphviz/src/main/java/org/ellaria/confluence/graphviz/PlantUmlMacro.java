/*
 * Renders PlantUML text through the shared BaseGraphvizMacro machinery. execute first checks the
 * plugin license, then takes the script text from getScriptData. It wraps that text in the
 * @startuml and @enduml markers that PlantUML input uses and hands the result to
 * processDotCommands. getMacroName supplies the macro's name to the base class.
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

/**
 *
 * Macro using snippet of body as PlantUML script.
 *
 */
public class PlantUmlMacro extends BaseGraphvizMacro {

	/**
	 * Adds no state of its own; every service goes straight to BaseGraphvizMacro in the order
	 * received.
	 */
	public PlantUmlMacro(SettingsManager settingsManager, BootstrapManager bootstrapManager,
            PageTemplateManager templateManager, SpaceManager spaceManager, PageManager pageManager,
            PermissionManager permissionManager, AttachmentManager attachmentManager, LocaleManager localeManager,
            I18NBeanFactory i18NBeanFactory, PluginLicenseManager licenseManager, XhtmlContent xhtmlContent,
            SubRenderer subRenderer, WritableDownloadResourceManager downloadResourceManager,
            ThumbnailManager thumbnailManager, BandanaManager bandanaManager, TemplatesService templatesService,
            ManageProfileService manageProfileService, UserAccessor userAccessor, @ComponentImport I18nResolver i18nResolver,
            PluginAccessor pluginAccessor) {
		
		super(settingsManager, bootstrapManager, templateManager, spaceManager, pageManager, permissionManager, attachmentManager,
				localeManager, i18NBeanFactory, licenseManager, xhtmlContent, subRenderer, downloadResourceManager, thumbnailManager,bandanaManager,
				                                        templatesService, manageProfileService, userAccessor, i18nResolver, pluginAccessor);
	}

	@Override
	public String execute(MacroInfo info) throws MacroExecutionException {
		
		// Runs before the script is assembled, so any exception it raises ends execute before
		// processDotCommands is reached.
		validateLicense(licenseManager);
		// The \n after @startuml and before @enduml puts the script text on lines of its own. For
		// script text A -> B, the string passed is "@startuml \nA -> B\n @enduml". The two
		// trailing arguments are fixed at 1.
		return processDotCommands(info, "@startuml \n"+ getScriptData(info) + "\n @enduml", 1, 1);
		
	}

	@Override
	protected String getMacroName() {
		// Constant name supplied to BaseGraphvizMacro through this override, the same for every
		// call.
		return "plantuml";
	}

}
