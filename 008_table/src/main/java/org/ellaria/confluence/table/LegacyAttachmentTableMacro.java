/*
 * Exposes AttachmentTableMacro through the legacy wiki-markup macro base class. The constructor
 * builds its own AttachmentTableMacro from the same services, and getXHtmlMacro hands that
 * instance to LegacyConfluenceMacro. The body render mode is NO_RENDER, so the legacy renderer
 * leaves the body unprocessed.
 */
package org.ellaria.confluence.table;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.FormatSettingsManager;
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

public class LegacyAttachmentTableMacro extends LegacyConfluenceMacro {

  /**
   * This delegate is created once per wrapper and shared by every call.
   */
  protected final AttachmentTableMacro newMacro;

  /**
   * Package-private; formatSettingsManager is second in both this list and the delegate's, so the
   * arguments are passed through in the same order.
   */
  LegacyAttachmentTableMacro(SettingsManager settingsManager,
      FormatSettingsManager formatSettingsManager, BootstrapManager bootstrapManager,
      PageTemplateManager templateManager, SpaceManager spaceManager, PageManager pageManager,
      PermissionManager permissionManager, AttachmentManager attachmentManager,
      LocaleManager localeManager, I18NBeanFactory i18NBeanFactory,
      PluginLicenseManager licenseManager, PageBuilderService pageBuilderService,
      XhtmlContent xhtmlContent, SubRenderer subRenderer, BandanaManager bandanaManager,
      UserAccessor userAccessor, GlobalConfigService configService, I18nResolver i18n) {
    this.newMacro = new AttachmentTableMacro(settingsManager, formatSettingsManager,
        bootstrapManager, templateManager, spaceManager, pageManager, permissionManager,
        attachmentManager, localeManager, i18NBeanFactory, licenseManager, pageBuilderService,
        xhtmlContent, subRenderer, bandanaManager, userAccessor, configService, i18n);
  }

  @Override
  public RenderMode getBodyRenderMode() {
    // Keeping the body unrendered leaves wiki markup in it for the delegate to interpret.
    return RenderMode.NO_RENDER;
  }

  protected Macro getXHtmlMacro() {
    // The same instance is returned every time.
    return this.newMacro;
  }

}
