/*
 * Renders a Confluence macro that runs a JQL search against Jira's REST search endpoint through an
 * application link and shows the returned issues as a table. The execute method checks the licence
 * and the required parameters, builds the search URL from the applink base, the encoded JQL, a row
 * limit and the chosen column ids, then fetches the JSON response. Field values are customised by
 * Util, converted to CSV by JsonUtils for each JSON path, and turned into HTML by
 * CsvHelperForJsonTable together with a TableSorter built from stored table properties. Each
 * rendered table is sanitized, optionally given sorter additions, and followed by a link back to
 * the full result in Jira.
 */
package org.ellaria.confluence.table;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.FormatSettingsManager;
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
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.jayway.jsonpath.JsonPath;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.LicensedScriptMacro;
import org.ellaria.confluence.scriptutil.ScriptUtils;
import org.ellaria.confluence.table.ao.service.GlobalConfigService;
import org.ellaria.confluence.table.util.Constants;
import org.ellaria.confluence.table.util.Util;
import org.ellaria.confluence.tablesorter.TableSorter;
import org.ellaria.confluence.tablesorter.TableUtil;

/**
 * Macro without a body that produces inline output; all collaborators arrive through the
 * constructor and are kept in fields for use by execute.
 */
public class JqlTableMacro extends LicensedScriptMacro {

    /**
     * Used both to resolve the configured applink id to a base URL and to find the ApplicationLink
     * for the final search URL, whose display URL appears in the trailing issues link.
     */
    @ComponentImport
    private final ApplicationLinkService applicationLinkService;

    protected final PageBuilderService pageBuilderService;

    protected final SubRenderer subRenderer;

    protected final BandanaManager bandanaManager;

    protected final UserAccessor userAccessor;

    protected final I18nResolver i18nResolver;

    protected final FormatSettingsManager formatSettingsManager;

    /**
     * Unlike the other fields it is not final; execute only reads it, passing it to the XSS check
     * on the generated table.
     */
    protected GlobalConfigService configService;

    @Autowired
    public JqlTableMacro(
            SettingsManager settingsManager,
            BootstrapManager bootstrapManager,
            PageTemplateManager pageTemplateManager,
            SpaceManager spaceManager,
            PageManager pageManager,
            PermissionManager permissionManager,
            AttachmentManager attachmentManager,
            LocaleManager localeManager,
            I18NBeanFactory i18NBeanFactory,
            PluginLicenseManager licenseManager,
            PageBuilderService pbs,
            XhtmlContent xhtmlContent,
            SubRenderer sr,
            BandanaManager bm,
            UserAccessor ua,
            GlobalConfigService cs,
            I18nResolver ir,
            ApplicationLinkService aLinkAppService,
            FormatSettingsManager setMgr) {
        // The shared Confluence managers and the licence manager go to LicensedScriptMacro; the
        // remaining services are stored here for the table-specific steps.
        super(settingsManager,
                bootstrapManager,
                pageTemplateManager,
                spaceManager,
                pageManager,
                permissionManager,
                attachmentManager,
                localeManager,
                i18NBeanFactory,
                licenseManager,
                xhtmlContent);
        this.applicationLinkService = aLinkAppService;
        this.pageBuilderService = pbs;
        this.subRenderer = sr;
        this.bandanaManager = bm;
        this.userAccessor = ua;
        this.configService = cs;
        this.i18nResolver = ir;
        this.formatSettingsManager = setMgr;
    }

    /**
     * Render mode passed to the sub-renderer when the macros parameter asks for the fetched data
     * to be rendered before parsing.
     */
    protected static final RenderMode RENDER_MODE_MACROS = RenderMode.allow(1028L);

    /**
     * Returned by exemptDeveloperLicense, so the base class is told to exempt developer licences
     * for this macro.
     */
    protected final boolean EXEMPT_DEVELOPER_LICENSE = true;

    /**
     * The name is reused as the key for stored table properties, for output generation and for the
     * XSS check, so changing it affects all three.
     */
    protected String getMacroName() {
        return "jql-table";
    }

    public Macro.BodyType getBodyType() {
        return Macro.BodyType.NONE;
    }

    public Macro.OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }

    @Override
    protected boolean exemptDeveloperLicense() {
        return EXEMPT_DEVELOPER_LICENSE;
    }

    /**
     * Extension reported to the base class for this macro's data.
     */
    @Override
    protected String getExtension() {
        return ".json";
    }

    @Override
    protected String execute(final MacroInfo info) throws MacroExecutionException {
        // The licence is checked before any parameter is read, so an invalid licence fails even
        // when the parameters are also wrong.
        validateLicense(licenseManager);
        final String jiraApplinks = info.getMacroParams().getString("jiraApplinks",
                null);
        final String jiraAdvanceSearch = info.getMacroParams()
                .getString("jiraAdvanceSearch", null);
        // Localised label of the applink field, inserted into the required-parameter error for
        // both a missing applink and one whose URL cannot be resolved.
        final String applinkLabel = getText(i18nKey + ".jql-table.editor.jiraApplinks.label");
        String url;
        if (StringUtils.isBlank(jiraApplinks)) {
            throw new MacroExecutionException(getText("org.ellaria.confluence.table.jql-table.editor.error.required-parameter", applinkLabel));
        } else {
            // A non-blank applink parameter can still resolve to a blank URL, which is reported
            // with the same error as a missing parameter.
            String applinkUrl = Util.getApplicationLinkURL(jiraApplinks, applicationLinkService);
            if (StringUtils.isBlank(applinkUrl)) {
                throw new MacroExecutionException(getText("org.ellaria.confluence.table.jql-table.editor.error.required-parameter", applinkLabel));
            } else if (StringUtils.isBlank(jiraAdvanceSearch)) {
                final String jqlLabel = getText(i18nKey + ".jql-table.editor.jiraAdvanceSearch.label");
                throw new MacroExecutionException(getText("org.ellaria.confluence.table.jql-table.editor.error.required-parameter", jqlLabel));
            } else {
                // The encoded JQL is reused later as an argument of both issues-link messages, so
                // the link and the request carry the same query text.
                String encodedJiraAdvanceSearch = HtmlUtil.urlEncode(jiraAdvanceSearch);
                String columns = info.getMacroParams().getString("columns",
                        getText("org.ellaria.confluence.table.jql-table.editor.columns.default.values").replaceAll("\\s+", ""));
                final String rowsToDisplayStr = info.getMacroParams().getString("rowsToDisplay", String.valueOf(Constants.DEFAULT_ROWS_DISPLAY));
                int rowsToDisplayVal = 0;
                // A blank value leaves the limit at 0, and a negative value falls back to the
                // default; 0 itself is kept and later selects the short issues link.
                if (StringUtils.isNoneBlank(rowsToDisplayStr)) {
                    rowsToDisplayVal = Integer.valueOf(rowsToDisplayStr);
                    if (rowsToDisplayVal < 0) {
                        rowsToDisplayVal = Constants.DEFAULT_ROWS_DISPLAY;
                    }
                }
                // With rowsToDisplay 20 the request becomes the applink base followed by
                // /rest/api/2/search?jql=<encoded JQL>&maxResults=20&expand=schema&fields=<column
                // ids>.
                url = applinkUrl + "/rest/api/2/search?jql=" + encodedJiraAdvanceSearch + "&maxResults=" + rowsToDisplayVal + "&expand=schema&fields=" + Util.getColumnIds(columns, i18nResolver);
                log.debug("Url : {}", url);
                final String fieldOrderRegexPatterns = info.getMacroParams().getString("fieldorderregexpatterns", null);
                final String sortPaths = info.getMacroParams().getString("sortpaths", null);
                // Flags default to: no descending sort, no qualifier stripping, capitalisation on,
                // no wiki escaping, HTML output, table markup on and macro rendering off.
                final boolean sortDescending = ScriptUtils.getBoolean("sortdescending", false, info);
                final boolean stripQualifiers = ScriptUtils.getBoolean("stripqualifiers", false, info);
                final boolean capitalize = ScriptUtils.getBoolean("capitalize", true, info);
                final boolean escapeWiki = ScriptUtils.getBoolean("escape", false, info);
                final boolean isWiki = "wiki".equalsIgnoreCase(info.getMacroParams().getString("output", "html"));
                final boolean table = ScriptUtils.getBoolean("table", true, info);
                final String encoding = info.getMacroParams().getString("encoding", "");
                ScriptUtils.validateEncoding(encoding);
                final boolean macros = ScriptUtils.getBoolean("macros", false, info);
                // Splitting an empty id parameter yields one blank entry, which the loop below
                // treats the same as no id.
                final String[] idList = info.getMacroParams().getString("id", "").split(",");
                final String columnNames = Util.getColumnNames(columns, i18nResolver);

                // When the mapping is non-empty, index 0 holds the JSON field paths and index 1
                // replaces the columns string; otherwise fieldPaths stays null and columns keeps
                // the parameter value.
                final List<String> fieldPathsAndColumnsList = Util.displayColumnsToPathFieldsMapping(
                        Util.getColumnIds(columns, i18nResolver));

                String fieldPaths = null;
                if (!CollectionUtils.isEmpty(fieldPathsAndColumnsList)) {
                    fieldPaths = fieldPathsAndColumnsList.get(0);
                    columns = fieldPathsAndColumnsList.get(1);
                }

                // Rows are always taken from the issues array of the search response; the other
                // lists come from optional parameters and may be built from null.
                final List<JsonPath> pathList = JsonUtils.getPathList("issues");
                final List<JsonPath> fieldPathList = JsonUtils.getPathList(fieldPaths);
                final List<JsonPath> sortPathList = JsonUtils.getPathList(sortPaths);
                final List<Pattern> fieldOrderPatternList = JsonUtils.getPatternList(fieldOrderRegexPatterns);

                StringBuilder builder = new StringBuilder();

                // Macro errors are logged and rethrown unchanged, while any other exception is
                // wrapped with its toString so the page shows a macro error.
                try {
                    String data = null;
                    JSONObject _multipleLineCFdataObj = null;
                    ApplicationLink applicationLink = null;
                    if (url != null) {
                        // The ApplicationLink is looked up from the full URL and used both for the
                        // authenticated request and for the display URL in the trailing link.
                        applicationLink = ScriptUtils.getApplicationLinkFromURL(url, applicationLinkService);
                        try {
                            data = ScriptUtils.getStreamAsString(info,
                                    ScriptUtils.retrieveDataFromAppLink(info,
                                            applicationLink,
                                            url,
                                            getSessionCookie(info, url),
                                            i18nResolver,
                                            "org.ellaria.confluence.table"));
                        } catch (MacroExecutionException e) {
                            // An error message carrying a hyperlink tag is returned as the macro's
                            // output instead of failing; any other failure becomes the generic
                            // invalid-JQL error.
                            if (ScriptUtils.checkForhyperlinkTag(e.getMessage())) {
                                return e.getMessage();
                            } else {
                                throw new MacroExecutionException(i18nResolver.getText("org.ellaria.confluence.table.error.jql.invalid"));
                            }
                        } catch (Exception e) {
                            throw new MacroExecutionException(i18nResolver.getText("org.ellaria.confluence.table.error.jql.invalid"));
                        }

                    }
                    // Rendering happens on the raw response, before the field customisation and
                    // JSON parsing below.
                    if (macros) {
                        data = subRenderer.render(data, info.getConversionContext().getPageContext(), RENDER_MODE_MACROS).trim();
                    }
                    if (StringUtils.isNotBlank(data)) {
                        // Customise the field values and get the total issue count
                        Map<String, String> dataAndTotalMap = Util.customiseFieldsValues(data, applicationLink, i18nResolver, localeManager, userAccessor, formatSettingsManager);
                        data = dataAndTotalMap.get("customJson");

                        //getting the multiline-text-customFields data
                        int totalCount = Integer.valueOf(dataAndTotalMap.get("total"));
                        if (dataAndTotalMap.containsKey("multiline-text-customfields")) {
                            String _multipleLineCFdata = dataAndTotalMap.get("multiline-text-customfields");
                            // Stays null when the key is absent; the converter receives it either
                            // way.
                            _multipleLineCFdataObj = ((JSONObject) JSONValue.parse(_multipleLineCFdata));
                        }
                        // Data passes through JsonUtils.handleJsonP before any path is evaluated
                        // against it.
                        data = JsonUtils.handleJsonP(data);
                        log.debug("data size: {}", data.length());

                        int tableIdIndex = 0;
                        for (final JsonPath jsonPath : pathList) {
                            String tableId = null;
                            // The nth id applies to the nth path and only when table markup is on;
                            // with id "a,b" the first path gets a and the second b, while a
                            // missing or blank entry leaves tableId null.
                            if (table && tableIdIndex < idList.length && idList[tableIdIndex].trim().length() > 0) {
                                tableId = HtmlUtil.htmlEncode(idList[tableIdIndex].trim());
                            }
                            tableIdIndex++;

                            String csv = null;
                            try {
                                csv = JsonUtils.convertJsonToCsv(info, subRenderer, data, jsonPath, fieldPathList, sortPathList,
                                        fieldOrderPatternList, sortDescending, capitalize, stripQualifiers, isWiki, escapeWiki, _multipleLineCFdataObj);
                            } catch (Exception je) {
                                throw new MacroExecutionException("Error parsing JSON. " + JsonUtils.getErrorMessage(je));
                            }

                            // A blank CSV produces no table and no issues link for this path, so
                            // the macro can return an empty string.
                            if (!StringUtils.isBlank(csv)) {
                                final boolean isMacRoman = encoding.equalsIgnoreCase("MacRoman");
                                // For MacRoman encoding rows are split on carriage returns instead
                                // of newlines, and the helper below is given the same end-of-line
                                // character.
                                final String[] values = ScriptUtils.csvDataAsList(csv.equals("") ? " " : csv, ",", '"', (isMacRoman ? '\r' : '\n')).toArray(new String[0]);
                                final Map<String, Object> parameters = new HashMap<String, Object>();
                                parameters.put("escape", "false");
                                // Table sorter settings come from stored properties for this macro
                                // name, and the sort tip is replaced by its translation when it
                                // names the sortTip key.
                                Map<String, String> tablePropertiesMap = Util.getTablePropertiesWithMSCheck(info,
                                        getMacroName(),
                                        bandanaManager,
                                        userAccessor);

                                TableSorter tableSorter =
                                        TableUtil.setupTableSorter(
                                                tablePropertiesMap, pageBuilderService);
                                tableSorter =
                                        TableUtil.
                                                updateSortTip(
                                                        tableSorter, getStringOrTranlation(tableSorter.getSortTip(), "@org.ellaria.confluence.table.sortTip"));

                                CsvHelperForJsonTable csvHelperForJsonTable =
                                        new CsvHelperForJsonTable(info, subRenderer, tableSorter, parameters, values);
                                csvHelperForJsonTable.setSortPaths(sortPaths);
                                csvHelperForJsonTable.setSortPaths(fieldOrderRegexPatterns);
                                csvHelperForJsonTable.setAntiXssMode(false);
                                // A null or empty id is replaced by a generated one so each table
                                // gets an id.
                                if ((tableId == null) || (tableId != null && tableId.isEmpty())) {
                                    tableId = TableUtil.generateTableId(tableId);
                                }
                                csvHelperForJsonTable.setTableId(tableId);
                                csvHelperForJsonTable.setEscapeWiki(escapeWiki);
                                if (isMacRoman) {
                                    csvHelperForJsonTable.setEolChar('\r');
                                }
                                final String headingAugments = info.getMacroParams().getString("headingaugments", null);
                                // When no heading augments are given, the localised column names
                                // computed earlier are used as headings.
                                if (StringUtils.isBlank(headingAugments)) {
                                    log.debug("columnNames {}  set as headingaugments {}", columnNames, headingAugments);
                                    csvHelperForJsonTable.setHeadingAugments(columnNames);
                                }
                                String beforeAddingJavascript = csvHelperForJsonTable.generateOutput(info, columns, getMacroName());
                                // Sanitization runs on the generated table before the sorter
                                // additions, so the markup appended by handleTableSorterAdditions
                                // is not passed through it.
                                beforeAddingJavascript = Util.validateAndSanitizeXssJQLTable(info,
                                        beforeAddingJavascript,
                                        bandanaManager,
                                        userAccessor,
                                        getMacroName(),
                                        i18nResolver,
                                        configService);
                                builder.append(table ? csvHelperForJsonTable.handleTableSorterAdditions(info, beforeAddingJavascript) :
                                        beforeAddingJavascript);
                                // With 100 rows requested and 57 issues found, or with a limit of
                                // 0, the short link with the total is added; with 20 of 57 the
                                // longer message also states the 20 shown.
                                if (rowsToDisplayVal >= totalCount || rowsToDisplayVal == 0) {
                                    builder.append(i18nResolver.getText("org.ellaria.confluence.table.jql-table.editor.jira-short-issues-link", new Serializable[]{applicationLink.getDisplayUrl(), encodedJiraAdvanceSearch, totalCount}));
                                } else {
                                    builder.append(i18nResolver.getText("org.ellaria.confluence.table.jql-table.editor.jira-issues-link", new Serializable[]{rowsToDisplayVal, applicationLink.getDisplayUrl(), encodedJiraAdvanceSearch, totalCount}));
                                }
                            }
                        }
                    }
                } catch (MacroExecutionException me) {
                    log.error("Error while executing macro", me);
                    throw me;
                } catch (Exception e) {
                    // The macro body is used as the log message for unexpected errors.
                    log.error(info.getMacroBody(), e);
                    throw new MacroExecutionException("Unexpected program error: " + e.toString());
                }
                // Holds every rendered table with its issues link in path order, or an empty
                // string when the data was blank or no path produced CSV.
                return builder.toString();
            }
        }
    }
}
