/*
 * Renders CSV text as an HTML table for a Confluence macro. The macro body, then whatever getData
 * returns for the script parameter, then data fetched from a profile's URL or the url parameter
 * are joined in that order. The joined text is optionally run through the wiki sub-renderer, then
 * split into values using the delimiter, quote and line-end characters. The values go to a
 * CsvHelper with a TableSorter built from stored table properties. The helper's HTML passes an XSS
 * check before sorter additions are appended, and every failure reaches the caller as a
 * MacroExecutionException.
 */
package org.ellaria.confluence.table;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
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

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.LicensedScriptMacro;
import org.ellaria.confluence.scriptutil.ProfileHelper;
import org.ellaria.confluence.scriptutil.ScriptUtils;
import org.ellaria.confluence.table.ao.service.GlobalConfigService;
import org.ellaria.confluence.table.config.ConfigureGlobalConfigAction;
import org.ellaria.confluence.table.util.Util;
import org.ellaria.confluence.tablesorter.TableSorter;
import org.ellaria.confluence.tablesorter.TableUtil;

/**
 * Handles formatting for {csv:delimiter=,}...{csv} macros.
 */
@SuppressWarnings("ALL")
public class CsvMacro extends LicensedScriptMacro {

  @Override
  protected boolean exemptDeveloperLicense() {
    return true;
  }

  protected final boolean EXEMPT_DEVELOPER_LICENSE = true;

  @Override
  protected String getExtension() {
    return ".csv";
  }

  @Override
  protected String getMacroName() {
    return "csv";
  }

  protected final char LF = 10; // LF - also seems to handle CRLF formats too.
  protected final char LF_MAC = 13; // CR - classic Mac OS line ending

  /**
   * Matches a th or td opening tag that has at least one attribute and whose whole content is one
   * p element holding plain text. Groups 1 to 3 capture the opening tag, the text and the closing
   * tag: for <td class="x"><p>5</p></td> they are <td class="x">, 5 and </td>. A bare
   * <td><p>5</p></td> does not match, because the tag name must be followed by whitespace.
   */
  protected static final Pattern PATTERN_REMOVE_P_TAGS = Pattern.compile("(<t[hd]\\s+[^>]*>)<p>([^<]*)</p>(</t[hd]>)");

  protected final PageBuilderService pageBuilderService;
  protected final SubRenderer subRenderer;
  protected final BandanaManager bandanaManager;
  protected final UserAccessor userAccessor;
  protected final I18nResolver i18nResolver;
  protected GlobalConfigService configService;

  /**
   * The body arrives as raw text, so delimiters and quotes in it reach the CSV parser as typed.
   */
  public Macro.BodyType getBodyType() {
    return Macro.BodyType.PLAIN_TEXT;
  }

  public Macro.OutputType getOutputType() {
    return Macro.OutputType.INLINE;
  }

  /**
   * Most services are forwarded to the superclass. The ones kept here are used for sub-rendering,
   * per-user Bandana settings, localized messages and the URL and XSS checks in execute.
   */
  protected CsvMacro(SettingsManager settingsManager, BootstrapManager bootstrapManager, PageTemplateManager templateManager,
                     SpaceManager spaceManager, PageManager pageManager, PermissionManager permissionManager,
                     AttachmentManager attachmentManager, LocaleManager localeManager, I18NBeanFactory i18NBeanFactory,
                     PluginLicenseManager licenseManager, PageBuilderService pageBuilderService, XhtmlContent xhtmlContent,
                     SubRenderer subRenderer, BandanaManager bandanaManager, UserAccessor userAccessor, GlobalConfigService configService,
                     I18nResolver i18nResolver, @ComponentImport NonMarshallingRequestFactory<Request<?, Response>> requestFactory
  ) {
    super(settingsManager, bootstrapManager, templateManager, spaceManager, pageManager, permissionManager, attachmentManager,
            localeManager, i18NBeanFactory, licenseManager, xhtmlContent, requestFactory);
    this.pageBuilderService = pageBuilderService;
    this.subRenderer = subRenderer;
    this.bandanaManager = bandanaManager;
    this.userAccessor = userAccessor;
    this.configService = configService;
    this.i18nResolver = i18nResolver;
  }

  @Override
  public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
    return super.execute(params, body, conversionContext);
  }

  /**
   * Bitmask of allowed render features, used only when the macros parameter asks for the data to
   * be rendered before parsing.
   */
  protected static final RenderMode RENDER_MODE_MACROS = RenderMode.allow(1028L);

  protected String execute(MacroInfo info) throws MacroExecutionException {
    // Runs before any parameter is read or any data is fetched.
    validateLicense(licenseManager);

    String delimiter = info.getMacroParams().getString("delimiter", ",");
    // The pipe check runs on the untrimmed value, so a leading blank is still there to decide
    // whether a pipe is allowed. After the check, ", " becomes "," but " ;" keeps its leading
    // blank.
    validatePipeDelimeter(delimiter);
    if (!delimiter.startsWith(" ")) { // strip blanks unless they contain a leading blank
      delimiter = delimiter.trim();
    }

    String parameterValue = info.getMacroParams().getString("script", "").trim();

    // The extension check is applied only when a script is actually named.
    if (StringUtils.isNotBlank(parameterValue)) {
      Util.isAllowedExtension(parameterValue, "csv");
    }

    // A null default lets the branch below tell an absent url parameter from a given one.
    String url = info.getMacroParams().getString("url", null);
    String profile = info.getMacroParams().getString("profile", "");
    String encoding = info.getMacroParams().getString("encoding", "");
    ScriptUtils.validateEncoding(encoding);
    boolean macros = ScriptUtils.getBoolean("macros", false, info);

    String data = ScriptUtils.replaceEditorBlank(info.getMacroBody());

    try {
      data += getData(info, null, "script");

      // A non-blank profile wins over the url parameter, whose value is replaced by the profile's
      // URL. Both paths encode query parameters and pass the security check before any request is
      // made.
      if (StringUtils.isNotBlank(profile)) {
        ProfileHelper profileHelper = new ProfileHelper(info, getI18nBean(), i18nKey, bandanaManager, userAccessor, ConfigureGlobalConfigAction.getProfileMapBandanaKey(), getMacroName());

        url = profileHelper.getUrlParameter();

        url = Util.encodeUrlQueryParams(url);
        Util.urlValidationAndSecurityCheck(info, url, configService, bandanaManager,
                userAccessor, getMacroName(), i18nResolver, i18nKey);

        // The profile path also sends header and URL parameters and a password taken from the
        // profile.
        data += retrieveDataFromUrl(info, profileHelper, url);

      } else if (url != null) {
        url = Util.encodeUrlQueryParams(url);
        Util.urlValidationAndSecurityCheck(info, url, configService, bandanaManager,
                userAccessor, getMacroName(), i18nResolver, i18nKey);
        final String stream = getUrlStreamWithJVMProxy(info, null, url, false, getSessionCookie(info, url), i18nResolver);
        data += stream;
      }

      // Rendering covers the whole joined text, so content fetched from a URL is rendered too, and
      // the delimiters are applied to the rendered result.
      if (macros) {
        data = subRenderer.render(data, info.getConversionContext().getPageContext(), RENDER_MODE_MACROS);
        log.debug("data: {}", data);
      }

      // MacRoman is matched case-insensitively and switches the line end from LF to CR, both for
      // splitting here and in the helper further down.
      boolean isMacRoman = encoding.equalsIgnoreCase("MacRoman");

      // An empty string is replaced by a single blank before splitting, so the parser never
      // receives empty input.
      String[] values = ScriptUtils.csvDataAsList(data.equals("") ? " " : data, delimiter, getQuoteFromParameter(info),
              isMacRoman ? LF_MAC : LF).toArray(new String[0]);

      Map<String, String> tablePropertiesMap = Util.getTablePropertiesWithMSCheck(
              info, getMacroName(), bandanaManager, userAccessor);

      TableSorter tableSorter = TableUtil.setupTableSorter(tablePropertiesMap, pageBuilderService);
      // The sort tip passes through getStringOrTranlation with a default i18n key before the
      // sorter is used.
      tableSorter = TableUtil.updateSortTip(tableSorter, getStringOrTranlation(
              tableSorter.getSortTip(), "@org.ellaria.confluence.table.sortTip"));

      CsvHelper csvHelper = new CsvHelper(subRenderer, tableSorter, null, values);
      csvHelper.setAntiXssMode(Util.isAntiXssMode(info, getMacroName(),
              settingsManager, bandanaManager, userAccessor));

      if (isMacRoman) {
        csvHelper.setEolChar(LF_MAC);
      }

      // The id parameter is null when absent; either way TableUtil.generateTableId supplies the id
      // given to the helper.
      String tableId = TableUtil.generateTableId(
              info.getMacroParams().getString("id", null));
      csvHelper.setTableId(tableId);

      String beforeAddingJavascript = csvHelper.generateOutput(info, null, getMacroName());
      // Only the helper's table output goes through the XSS check; the sorter additions appended
      // next are not checked.
      beforeAddingJavascript = Util.validateAndSanitizeXss(info, beforeAddingJavascript,
              bandanaManager, userAccessor, getMacroName(), i18nResolver, configService);

      StringBuilder builder = new StringBuilder();
      builder.append(csvHelper.handleTableSorterAdditions(info, beforeAddingJavascript));

      return builder.toString();
    } catch (MacroExecutionException mee) {
      log.error(mee.getMessage());
      throw mee;
    } catch (Exception e) {
      log.error(info.getMacroBody(), e);
      throw new MacroExecutionException("Unexpected program error: " + e.toString());
    }
  }

  /**
   * An empty delimiter passes. A bare "|" is rejected, as is any delimiter containing a pipe,
   * unless it starts with a blank, in which case the message is only logged at debug level. So
   * "a|" fails, " |" passes, and the word pipe passes because it has no pipe character.
   */
  private void validatePipeDelimeter(String delimiter) throws MacroExecutionException {

    final String pipeErrorMessage = "Macro does not support the pipe character(|). To use pipe as a delimiter, make sure to enter the text \u2018pipe\u2019 with no additional spaces before or after the text.";
    final String PIPE = "|";

    if (delimiter.length() > 0) {
      if (delimiter.length() == 1 && PIPE.equals(delimiter)) {
        // delimiter is pipe without quotes
        throw new MacroExecutionException(pipeErrorMessage);
      }

      if (delimiter.contains(PIPE)) {
        if (!delimiter.startsWith(" ")) {
          throw new MacroExecutionException(pipeErrorMessage);
        } else {
          // a leading blank allows the pipe, only logged
          log.debug(pipeErrorMessage);
        }
      }
    }
  }

  /**
   * The value is trimmed, and the words single and double, in any case, map to the matching quote
   * characters. Any other value must be exactly one character. For example, SINGLE gives an
   * apostrophe, while '' or an all-blank value, which trims to "", throws.
   */
  protected char getQuoteFromParameter(MacroInfo info) throws MacroExecutionException {
    String quote = info.getMacroParams().getString("quote", "\"").trim();
    if (quote.equalsIgnoreCase("single")) {
      quote = "'";
    } else if (quote.equalsIgnoreCase("double")) {
      quote = "\"";
    } else if (quote.length() != 1) {
      throw new MacroExecutionException("Quote parameter must be a single character.");
    }
    return quote.charAt(0);
  }

  /**
   * Header and URL parameters are read through getStringParameter with the profile, then have the
   * profile's replacement variables applied. Any failure while reading the password is reported
   * with a fixed message instead of the underlying exception.
   */
  private String retrieveDataFromUrl(MacroInfo info, ProfileHelper profileHelper,  String url) throws MacroExecutionException, IOException {

    String headerParams = getStringParameter(info, profileHelper, "headerparams", null);
    headerParams = Util.applyReplacementVariablesForProfile(headerParams, info, profileHelper);

    String urlParams = getStringParameter(info, profileHelper, "urlparams", null);
    urlParams = Util.applyReplacementVariablesForProfile(urlParams, info, profileHelper);
    String password = null;

    try {
      password = Util.retrievePassword(info, profileHelper);
    } catch (Exception e) {
      throw new MacroExecutionException("Problem encountered while retrieving password from profile.");
    }

    url = Util.encodeUrlQueryParams(url);

    // The package name and the shared request factory are passed along with the parameters,
    // password and session cookie for the request.
    final String data = getUrlStreamWithParamsWithJVMProxy(info, profileHelper, url, false,
            getSessionCookie(info, url), headerParams, urlParams,
            password, requestFactory, "org.ellaria.confluence.table", i18nResolver);

    return data;
  }
}
