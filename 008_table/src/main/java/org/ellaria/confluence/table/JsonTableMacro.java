/*
 * Renders JSON as one or more tables, either HTML or wiki markup. The public entry point defers to
 * the LicensedScriptMacro base class; execute(MacroInfo) checks the license, reads and compiles
 * the parameters, then picks a data source in priority order: the script file, then a stored
 * profile's URL, then the url parameter, then the macro body. Each JSON path turns the same data
 * into CSV through JsonUtils. The CSV rows go to CsvHelperForJsonTable with a configured
 * TableSorter and a table id, and the XSS-checked results are joined in path order.
 * retrieveDataFromUrl serves only the profile branch, adding headers, query parameters and a
 * stored password to the request.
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
import com.atlassian.confluence.util.HtmlUtil;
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
import com.jayway.jsonpath.JsonPath;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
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
 * Macro to display a JSON obj as an HTML table.
 */
public class JsonTableMacro extends LicensedScriptMacro {
  /**
   * Reported to the base class through exemptDeveloperLicense().
   */
  protected final boolean EXEMPT_DEVELOPER_LICENSE = true;

  protected final PageBuilderService pageBuilderService;

  protected final SubRenderer subRenderer;

  protected final BandanaManager bandanaManager;

  protected final UserAccessor userAccessor;

  /**
   * Unlike the other service fields this one is not final; it feeds URL validation and XSS
   * sanitizing of the generated output.
   */
  protected GlobalConfigService configService;

  /**
   * Passed to URL checks, URL fetching and XSS validation.
   */
  protected final I18nResolver i18nResolver;

  /**
   * render mode to apply to the macro param values to allow macros (without this mode, macros are
   * suppressed)
   */
  protected static final RenderMode RENDER_MODE_MACROS = RenderMode.allow(1028L);

  /** render mode to apply to the macro param values to render wiki markup */
  protected static final RenderMode RENDER_MODE_WIKI = RenderMode.suppress(256L);

  protected static final String DEFAULT_COLUMNS_SINGLE = "file,size,creator,created,comment";

  /**
   * Prefixes "page" to the single-page list, giving "page,file,size,creator,created,comment".
   */
  protected static final String DEFAULT_COLUMNS = "page," + DEFAULT_COLUMNS_SINGLE;

  protected static final int DEFAULT_LIMIT = 1000;

  /**
   * Most services go straight to the base class; the rest are kept in fields for sub-rendering,
   * profile lookup, table properties and security checks.
   */
  protected JsonTableMacro(SettingsManager settingsManager, BootstrapManager bootstrapManager,
      PageTemplateManager templateManager, SpaceManager spaceManager, PageManager pageManager,
      PermissionManager permissionManager, AttachmentManager attachmentManager,
      LocaleManager localeManager, I18NBeanFactory i18NBeanFactory,
      PluginLicenseManager licenseManager, PageBuilderService pageBuilderService,
      XhtmlContent xhtmlContent, SubRenderer subRenderer, BandanaManager bandanaManager,
      UserAccessor userAccessor, GlobalConfigService configService, I18nResolver i18nResolver,
      @ComponentImport NonMarshallingRequestFactory<Request<?, Response>> requestFactory) {
    super(settingsManager, bootstrapManager, templateManager, spaceManager, pageManager,
        permissionManager, attachmentManager, localeManager, i18NBeanFactory, licenseManager,
        xhtmlContent, requestFactory);
    this.pageBuilderService = pageBuilderService;
    this.subRenderer = subRenderer;
    this.bandanaManager = bandanaManager;
    this.userAccessor = userAccessor;
    this.configService = configService;
    this.i18nResolver = i18nResolver;
  }

  @Override
  protected boolean exemptDeveloperLicense() {
    return EXEMPT_DEVELOPER_LICENSE;
  }

  @Override
  protected String getExtension() {
    // The file extension this macro reports to its base class.
    return ".json";
  }

  @Override
  protected String getMacroName() {
    // This name is the key used when looking up profiles, table properties and anti-XSS settings,
    // and when checking URLs.
    return "json-table";
  }

  @Override
  public Macro.BodyType getBodyType() {
    // The body is taken as plain text, so JSON typed into the body reaches execute without being
    // rendered.
    return Macro.BodyType.PLAIN_TEXT;
  }

  @Override
  public Macro.OutputType getOutputType() {
    return Macro.OutputType.INLINE;
  }

  /**
   * Method that actually implements this macro.
   * 
   * @param parameters
   *          macro parameters
   * @param body
   *          macro body
   * @param conversionContext
   *          conversion context
   * @return resultant XHTML fragment
   * @throws MacroExecutionException
   *           on general problem
   */
  @Override
  public String execute(final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext) throws MacroExecutionException {
    return super.execute(parameters, body, conversionContext);
  }

  @Override
  protected String execute(MacroInfo info) throws MacroExecutionException {
    // The license is checked before any parameter is read, so an unlicensed use fails before any
    // data is fetched.
    validateLicense(licenseManager);
    // A blank script value means no file; only a non-blank name is checked for the json extension.
    final String fileParameterValue = info.getMacroParams().getString("script", "")
        .trim();
    if (StringUtils.isNotBlank(fileParameterValue)) {
      Util.isAllowedExtension(fileParameterValue, "json");
    }
    // A missing or whitespace-only value becomes "$", so by default the whole document is turned
    // into a single table.
    String paths = info.getMacroParams().getString("paths", "$").trim();
    if (paths.equals(""))
      paths = "$";
    // These three parameters may stay null; they are handed to JsonUtils unchanged.
    String fieldPaths = info.getMacroParams().getString("fieldpaths", null);
    String fieldOrderRegexPatterns = info.getMacroParams().getString(
        "fieldorderregexpatterns", null);
    String sortPaths = info.getMacroParams().getString("sortpaths", null);
    boolean sortDescending = ScriptUtils.getBoolean("sortdescending", false, info);
    boolean stripQualifiers = ScriptUtils.getBoolean("stripqualifiers", false, info);
    boolean capitalize = ScriptUtils.getBoolean("capitalize", true, info);
    boolean escapeWiki = ScriptUtils.getBoolean("escape", false, info);
    // "wiki", in any letter case, selects wiki output; any other value means HTML.
    boolean isWiki = "wiki".equalsIgnoreCase(info.getMacroParams().getString("output",
        "html"));
    boolean table = ScriptUtils.getBoolean("table", true, info);
    String url = info.getMacroParams().getString("url", null);
    String profile = info.getMacroParams().getString("profile", "");
    String encoding = info.getMacroParams().getString("encoding", "");
    // The encoding is checked up front; later only "MacRoman" changes behaviour, by switching the
    // row separator to carriage return.
    ScriptUtils.validateEncoding(encoding);
    boolean macros = ScriptUtils.getBoolean("macros", false, info);
    // Ids pair with paths by position. For example, "t1,,t3" with three paths gives t1, a
    // generated id and t3, while "t1" alone with three paths generates ids for the second and
    // third tables.
    String[] idList = info.getMacroParams().getString("id", "").split(",");

    // These are compiled before the try block, so their exceptions are not wrapped as "Unexpected
    // program error".
    List<JsonPath> pathList = JsonUtils.getPathList(paths);
    List<JsonPath> fieldPathList = JsonUtils.getPathList(fieldPaths);
    List<JsonPath> sortPathList = JsonUtils.getPathList(sortPaths);
    List<Pattern> fieldOrderPatternList = JsonUtils.getPatternList(fieldOrderRegexPatterns);

    StringBuilder output = new StringBuilder();

    try {
      // The script file is the first source, and the later sources are tried only while data is
      // still empty.
      String data = getData(info, null, "script").trim();

      // A profile takes precedence over the url parameter, and its URL replaces any url value that
      // was given.
      if (data.length() == 0 && StringUtils.isNotBlank(profile)) {
        ProfileHelper helper = new ProfileHelper(info, this.getI18nBean(), this.i18nKey,
            this.bandanaManager, this.userAccessor,
            ConfigureGlobalConfigAction.getProfileMapBandanaKey(), getMacroName());
        // retrieve data from URL (using profile) if profile is not empty
        url = helper.getUrlParameter();
        // The URL is encoded and then checked against the global configuration before any request
        // is made.
        url = Util.encodeUrlQueryParams(url);
        Util.urlValidationAndSecurityCheck(info, url, this.configService, this.bandanaManager,
            this.userAccessor, getMacroName(), i18nResolver, i18nKey);
        data = retrieveDataFromUrl(info, helper, url);
      } else if (data.length() == 0 && url != null) {
        // retrieve data from URL if not empty
        url = Util.encodeUrlQueryParams(url);
        Util.urlValidationAndSecurityCheck(info, url, this.configService, this.bandanaManager,
            this.userAccessor, getMacroName(), i18nResolver, i18nKey);
        // A direct URL is fetched with the current session cookie, but without the profile's
        // headers, parameters or password.
        String urlData = this.getUrlStreamWithJVMProxy(info, null, url, true,
            getSessionCookie(info, url), i18nResolver);
        // data is empty on this branch, so the append amounts to an assignment.
        data += urlData;
      }

      // use macro body if still no data
      if (data.length() == 0) {
        // replace non breaking space
        data = ScriptUtils.replaceEditorBlank(info.getMacroBody()).trim();
      }

      // Sub-rendering comes after the source has been chosen, so macros are expanded in fetched or
      // file data as well as in the body.
      if (macros) {
        // apply sub-rendering to allow macros within the parameter values
        data = this.subRenderer.render(data, info.getConversionContext().getPageContext(),
            RENDER_MODE_MACROS).trim();
      }

      // When every source is empty the macro returns an empty string instead of failing.
      if (data.length() > 0) {
        // This runs once, before any path is evaluated, and all paths then read the same string.
        data = JsonUtils.handleJsonP(data);
        log.debug("data size: {}", Integer.valueOf(data.length()));

        // if there aren't enough ids defined for the number of paths, empty ids will be
        // auto-generated
        int tableIdIndex = 0;
        for (JsonPath path : pathList) {
          String tableId = null;
          // An id is used only in table mode and only when its slot is not blank; it is
          // HTML-encoded because it comes from user input.
          if (table && tableIdIndex < idList.length && idList[tableIdIndex].trim().length() > 0) {
            // html-escape the tableid from user input
            tableId = HtmlUtil.htmlEncode(idList[tableIdIndex].trim());
          }
          // The index advances for every path, even when no id is used, so that later ids stay
          // aligned with their paths.
          tableIdIndex++;

          // parse JSON into a comma-separated string
          String converted = null;
          try {
            converted = JsonUtils.convertJsonToCsv(data, path, fieldPathList, sortPathList,
                fieldOrderPatternList, sortDescending, capitalize, stripQualifiers, isWiki,
                escapeWiki);
          } catch (Exception e) {
            // Every conversion failure becomes a MacroExecutionException, which the outer catch
            // rethrows unchanged.
            throw new MacroExecutionException("Error parsing JSON. " + JsonUtils.getErrorMessage(e));
          }

          // A path that converts to blank output produces no table, though it still used up its id
          // slot.
          if (!StringUtils.isBlank(converted)) {

            boolean isMacRoman = encoding.equalsIgnoreCase("MacRoman");
            // The CSV is split with comma as the field separator and double quote as the quote
            // character, using carriage return for MacRoman and newline otherwise.
            String[] csvArray = (String[]) ScriptUtils.csvDataAsList(data.equals("") ? " " : converted, ",",
                '"', isMacRoman ? '\r' : '\n').toArray(new String[0]);
            java.util.Map<String, Object> tableParams = new HashMap<String, Object>();
            tableParams.put("escape", "false");
            // Table properties and the sorter are rebuilt for each path, and the sort tip is
            // replaced by its translation when one applies.
            Map<String, String> tablePropertiesMap = Util.getTablePropertiesWithMSCheck(info,
                getMacroName(), bandanaManager, userAccessor);
            TableSorter newSorter = TableUtil.setupTableSorter(tablePropertiesMap,
                this.pageBuilderService);
            newSorter = TableUtil.updateSortTip(newSorter, getStringOrTranlation(
                newSorter.getSortTip(), "@org.ellaria.confluence.table.sortTip"));
            CsvHelperForJsonTable csvHelper = new CsvHelperForJsonTable(info, this.subRenderer,
                newSorter, tableParams, csvArray);
            csvHelper.setSortPaths(sortPaths);
            csvHelper.setSortPaths(fieldOrderRegexPatterns);
            csvHelper.setAntiXssMode(Util.isAntiXssMode(info, getMacroName(), settingsManager,
                bandanaManager, userAccessor));
            // A missing or empty id is replaced by a generated one, so every table gets an id,
            // even when table is false.
            if (tableId == null || (tableId != null && tableId.isEmpty())) {
              // auto-generate a tableid
              tableId = TableUtil.generateTableId(tableId);
            }
            csvHelper.setTableId(tableId);
            csvHelper.setEscapeWiki(escapeWiki);
            // This matches the helper's line ending to the separator used to split the CSV above.
            if (isMacRoman) {
              csvHelper.setEolChar('\r');
            }

            String newOutput = csvHelper.generateOutput(info, null, this.getMacroName());
            // Output is sanitized before the sorter additions are wrapped around it; when table is
            // false the sanitized output is appended as it is.
            newOutput = Util.validateAndSanitizeXss(info, newOutput, bandanaManager, userAccessor,
                getMacroName(), i18nResolver, configService);
            output.append(table ? csvHelper.handleTableSorterAdditions(info, newOutput) : newOutput);
          }
        }
      }
    } catch (MacroExecutionException e) {
      // throw MacroExecutionException we originated
      log.error(e.getMessage());
      // Only the message is logged before the same exception propagates.
      throw e;
    } catch (java.lang.Exception e) {
      e.printStackTrace();
      log.error(info.getMacroBody(), e);
      throw new MacroExecutionException("Unexpected program error: " + e.toString());
    }
    // With several paths, the tables are concatenated in the order of the paths.
    return output.toString();
  }

  /**
   * Header and URL parameters come from the macro or the profile, with the profile's replacement
   * variables filled in. A failure to read the password is replaced by a generic message, and its
   * cause is discarded.
   */
  private String retrieveDataFromUrl(MacroInfo info, ProfileHelper helper, String url)
      throws MacroExecutionException, IOException {
    String data;
    String header = getStringParameter(info, helper, "headerparams", null);
    header = Util.applyReplacementVariablesForProfile(header, info, helper);
    String urlParam = getStringParameter(info, helper, "urlparams", null);
    urlParam = Util.applyReplacementVariablesForProfile(urlParam, info, helper);
    String password = null;
    try {
      log.info("Decrypting the password from profile : " + helper.getProfileName());
      password = Util.retrievePassword(info, helper);
    } catch (Exception exe) {
      throw new MacroExecutionException(
          "Problem encountered while retrieving password from profile.");
    }
    url = Util.encodeUrlQueryParams(url);
    data = this.getUrlStreamWithParamsWithJVMProxy(info, helper, url, false,
        getSessionCookie(info, url), header, urlParam, password, this.requestFactory,
        "org.ellaria.confluence.table", i18nResolver);
    return data;
  }
}
