/*
 * Exposes JsonTableMacro through the legacy wiki-markup macro base class. The constructor forwards
 * every service, including the request factory used for URL and profile fetches, into a private
 * JsonTableMacro. getXHtmlMacro returns that macro to LegacyConfluenceMacro, and NO_RENDER keeps
 * the legacy renderer from rendering the JSON body.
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
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.net.NonMarshallingRequestFactory;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import org.ellaria.confluence.scriptutil.LegacyConfluenceMacro;
import org.ellaria.confluence.table.ao.service.GlobalConfigService;

public class LegacyJsonTableMacro extends LegacyConfluenceMacro {

  /**
   * The delegate is built in the constructor and reused for every call.
   */
  protected final JsonTableMacro newMacro;

  /**
   * Package-private; the arguments are passed to JsonTableMacro in exactly this order, with only
   * the request factory marked for component import.
   */
  LegacyJsonTableMacro(SettingsManager settingsManager, BootstrapManager bootstrapManager,
      PageTemplateManager templateManager, SpaceManager spaceManager, PageManager pageManager,
      PermissionManager permissionManager, AttachmentManager attachmentManager,
      LocaleManager localeManager, I18NBeanFactory i18NBeanFactory,
      PluginLicenseManager licenseManager, PageBuilderService pageBuilderService,
      XhtmlContent xhtmlContent, SubRenderer subRenderer, BandanaManager bandanaManager,
      UserAccessor userAccessor, GlobalConfigService configService, I18nResolver i18nResolver,
      @ComponentImport NonMarshallingRequestFactory<Request<?, Response>> requestFactory) {
    this.newMacro = new JsonTableMacro(settingsManager, bootstrapManager, templateManager,
        spaceManager, pageManager, permissionManager, attachmentManager, localeManager,
        i18NBeanFactory, licenseManager, pageBuilderService, xhtmlContent, subRenderer,
        bandanaManager, userAccessor, configService, i18nResolver, requestFactory);
  }

  @Override
  public RenderMode getBodyRenderMode() {
    // The body stays raw, so the JSON text reaches the delegate as written.
    return RenderMode.NO_RENDER;
  }

  protected Macro getXHtmlMacro() {
    // The same instance is returned every time.
    return this.newMacro;
  }

}
