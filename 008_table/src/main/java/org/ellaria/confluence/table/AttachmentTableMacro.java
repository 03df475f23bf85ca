/*
 * Renders a macro that lists attachments as a sortable table. execute(MacroInfo) checks the
 * license and reads the column and filter parameters into an AttachmentTableHelper.
 * generateAttachmentList then walks either one page (optionally with all its descendants) or the
 * pages of spaces matched by regex, and stops once the effective limit is reached. The collected
 * attachments become a flat value array that CsvHelper renders with TableSorter settings. The
 * output is prefixed by a limit message, and thumbnail placeholders are replaced last.
 * generateAttachmentList must run before the message is built, because it sets macroEditorLimit
 * and INSTANCE_LIMIT_IS_LESS, which the message reads.
 */
package org.ellaria.confluence.table;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.User;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.DateHelper;
import org.ellaria.confluence.scriptutil.LicensedScriptMacro;
import org.ellaria.confluence.scriptutil.ScriptUtils;
import org.ellaria.confluence.scriptutil.TableHelper;
import org.ellaria.confluence.table.ao.service.GlobalConfigService;
import org.ellaria.confluence.table.util.ConfigurationHelper;
import org.ellaria.confluence.table.util.Util;
import org.ellaria.confluence.tablesorter.TableSorter;
import org.ellaria.confluence.tablesorter.TableUtil;

public class AttachmentTableMacro extends LicensedScriptMacro {

    /**
     * Value handed to the licensed base class through exemptDeveloperLicense().
     */
    protected final boolean EXEMPT_DEVELOPER_LICENSE = true;
    /**
     * Set at the end of every generateAttachmentList call: true when the collected list reached
     * the effective limit. It is then passed to the limit message builder, so it reflects the most
     * recent render on this instance.
     */
    protected boolean INSTANCE_LIMIT_IS_LESS = false;

    protected final PageBuilderService pageBuilderService;
    protected final SubRenderer subRenderer;
    protected final BandanaManager bandanaManager;
    protected final UserAccessor userAccessor;
    protected final DateHelper dateHelper;
    protected final I18nResolver i18n;

    protected GlobalConfigService configService;


    @Override
    protected boolean exemptDeveloperLicense() {
        return EXEMPT_DEVELOPER_LICENSE;
    }

    //--- constants ---

    protected static final RenderMode RENDER_MODE_WIKI = RenderMode.suppress(256L);
    protected static final String DEFAULT_COLUMNS_SINGLE = "file,size,creator,created,comment";
    protected static final String DEFAULT_COLUMNS = "page,file,size,creator,created,comment";

    // limit last used when building the attachment list, shown in the limit message
    static int macroEditorLimit;

    //--- constructors ---

    protected AttachmentTableMacro(
            SettingsManager settingsManager,
            @ComponentImport FormatSettingsManager formatSettingsManager,
            BootstrapManager bootstrapManager,
            PageTemplateManager templateManager,
            SpaceManager spaceManager,
            PageManager pageManager,
            PermissionManager permissionManager,
            AttachmentManager attachmentManager,
            LocaleManager localeManager,
            I18NBeanFactory i18NBeanFactory,
            PluginLicenseManager licenseManager,
            PageBuilderService pageBuilderService,
            XhtmlContent xhtmlContent,
            SubRenderer subRenderer,
            BandanaManager bandanaManager,
            UserAccessor userAccessor,
            GlobalConfigService configService,
            @ComponentImport I18nResolver i18n
    ) {
        super(
                settingsManager,
                bootstrapManager,
                templateManager,
                spaceManager,
                pageManager,
                permissionManager,
                attachmentManager,
                localeManager,
                i18NBeanFactory,
                licenseManager,
                xhtmlContent
        );

        this.pageBuilderService = pageBuilderService;
        this.subRenderer = subRenderer;
        this.bandanaManager = bandanaManager;
        this.userAccessor = userAccessor;
        this.configService = configService;
        this.i18n = i18n;

        // Built here from the settings, format and user services rather than injected; every
        // AttachmentTableHelper created in execute receives this same instance.
        this.dateHelper = new DateHelper(settingsManager, formatSettingsManager, userAccessor);
    }

    //--- overridden methods ---

    @Override
    protected String getExtension() {
        return ".csv";
    }

    @Override
    protected String getMacroName() {
        return "attachment-table";
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        return super.execute(parameters, body, conversionContext);
    }

    //--- protected methods ---

    @Override
    protected String execute(MacroInfo info) throws MacroExecutionException {
        // The license is checked before any parameter is read, so an invalid license fails the
        // macro before any content lookup.
        validateLicense(licenseManager);

        if (this.log.isDebugEnabled()) {
            ScriptUtils.logParams(info);
        }

        try {
            // getPageParameter returns "@self" when neither a page nor spaceregex is given, so
            // single-page mode is also the default when no source is set; this choice picks the
            // default column list.
            boolean isSinglePage = !StringUtils.isBlank(getPageParameter(info));
            String columns = info.getMacroParams().getString("columns", (isSinglePage ? DEFAULT_COLUMNS_SINGLE : DEFAULT_COLUMNS));
            // "@all" (any case) expands to the numeric column indices 1 through 22 instead of
            // named columns.
            if (columns.equalsIgnoreCase("@all"))
                columns = "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22";
            //--- handle columns ---
            final String[] columnListToShow = columns.split(",");
            log.debug("columnListToShow {}", columnListToShow);
            final AttachmentTableHelper attachmentTableHelper = new AttachmentTableHelper(
                    settingsManager, i18n, permissionManager, userAccessor, dateHelper, columnListToShow,
                    info.getMacroParams().getString("dateFormat", ""), xhtmlContent, attachmentManager
            );
            // getPattern returns null for a blank or absent regex, so each filter stays off unless
            // given; an invalid regex fails the macro with a localized message.
            attachmentTableHelper.setAttachmentPattern(this.getPattern(info.getMacroParams().getString("attachmentregex", null)));
            attachmentTableHelper.setCommentPattern(this.getPattern(info.getMacroParams().getString("commentregex", null)));
            attachmentTableHelper.setLabelPattern(this.getPattern(info.getMacroParams().getString("labelregex", null)));
            attachmentTableHelper.setLabelMatchOption(info.getMacroParams().getString("labelmatchoption", null));

            //--- attachments ---
            List<Attachment> attachmentList = this.generateAttachmentList(info, attachmentTableHelper, configService);
            // The count includes one header row, so an empty list gives 1 and takes the
            // textForNone branch.
            int rowCount = attachmentList.size() + 1;

            //--- bake table ---
            if (rowCount > 1) {

                //--- value translation ---
                // Including the map of attachment id and thumbnail html
                Map<Long, String> thumbnailHtmlMap = new HashMap<>();
                // While producing the flat cell array, the helper fills thumbnailHtmlMap keyed by
                // attachment id; replaceThumbnailHtmls uses the map after the table HTML exists.
                final String[] values = attachmentTableHelper.generateAttachmentValues(info, attachmentList, thumbnailHtmlMap);

                // Dropping the reference lets the attachment objects be collected while the table
                // is rendered, since only the values array is needed from here on.
                attachmentList = null;

                Map<String, String> tablePropertiesMap = Util.getTablePropertiesWithMSCheck(info, getMacroName(), bandanaManager, userAccessor);
                // Check table css properties mapping in TableSorter Settings, get back TableSorter object
                TableSorter tableSorter = TableUtil.setupTableSorter(tablePropertiesMap, pageBuilderService);
                // update sortTip using local or global i18n
                tableSorter = TableUtil.updateSortTip(tableSorter, this.getStringOrTranlation(tableSorter.getSortTip(), "@org.ellaria.confluence.table.sortTip"));

                // Column types are generated from the requested columns only when no columntypes
                // parameter was given.
                String columnTypes = info.getMacroParams().getString("columntypes", null);
                if (columnTypes == null)
                    tableSorter.setColumnTypes(attachmentTableHelper.generateColumnTypes());

                // Fixed options for CsvHelper: wiki output, a null columns entry and empty
                // columnTypes.
                Map<String,Object> parameters = new HashMap<String,Object>();
                parameters.put("output", "wiki");
                parameters.put("columns", null);
                parameters.put("columnTypes", "");

                //--- handle sortable ---
                CsvHelper csvHelper = new CsvHelper(this.subRenderer, tableSorter, parameters, values);
                // The row count carries the header row added above; the column count is the number
                // of requested column entries.
                csvHelper.setRowCount(rowCount);
                csvHelper.setColumnCount(columnListToShow.length);
                csvHelper.setAntiXssMode(Util.isAntiXssMode(info, getMacroName(), settingsManager, bandanaManager, userAccessor));

                // Uses the optional id parameter when generating the table id.
                String tableId = TableUtil.generateTableId(info.getMacroParams().getString("id", null));
                csvHelper.setTableId(tableId);

                //--- auiMessage desc ---
                StringBuilder builder = new StringBuilder();
                // The message uses the smaller of the configured maximum and the limit recorded
                // while collecting. For example, with a configured maximum of 500 and a limit of
                // 20, it shows 20.
                builder = AttachmentTableHelper.getNoOfAttachmentsGreaterThanLimitAUIMessage(Math.min(Math.toIntExact(Util.getMaximumAttachments(new ConfigurationHelper(configService))),macroEditorLimit),INSTANCE_LIMIT_IS_LESS,builder);

                // The table HTML is built first, then TableSorter additions are applied to it, and
                // the result is appended after the limit message.
                builder.append(csvHelper.handleTableSorterAdditions(info, csvHelper.constructHtml(info, null, this.getMacroName())));

                // Placeholders are replaced only when the thumbnail column was requested, by the
                // name "thumbnail" or the number 19.
                if (isThumbnailColumnRequested(columnListToShow)) {
                    return replaceThumbnailHtmls(builder.toString(), thumbnailHtmlMap);
                } else {
                    return builder.toString();
                }
            }
            else {
                // When nothing matched, textForNone is returned, which defaults to empty output.
                return info.getMacroParams().getString("textForNone", "");
            }
        }
        catch (MacroExecutionException e) {
            if (this.log.isDebugEnabled()) {
                e.printStackTrace();
            }
            // Macro errors keep their own message; the stack trace is printed only when debug
            // logging is on.
            throw e;
        }
        catch (Exception e) {
            this.log.error(info.getMacroBody(), e);
            // Any other exception is logged against the macro body and wrapped, so the user sees
            // the exception's toString.
            throw new MacroExecutionException("Unexpected program error: " + e.toString());
        }
    }

    /**
     * Finds markers of the form "#INSERT_THUMBNAIL_HTML_<digits>#" and swaps each one for the map
     * entry of that attachment id. For example, with "#INSERT_THUMBNAIL_HTML_4711#" the text
     * between the 23-character prefix and the final '#' is "4711", which is looked up as Long
     * 4711.
     */
    private String replaceThumbnailHtmls(String html, Map<Long, String> thumbnailHtmlById) {
        Pattern pattern = Pattern.compile("#INSERT_THUMBNAIL_HTML_\\d+#");
        Matcher matcher = pattern.matcher(html);
        final int length = "#INSERT_THUMBNAIL_HTML_".length();
        while ( matcher.find() ) {
            log.debug("Full match: " + matcher.group(0));
            String matchedOccrence = matcher.group(0);
            String attachmentId = matchedOccrence.substring(length, matchedOccrence.length() - 1);
            log.debug("attachmentId {} ", attachmentId);
            log.debug("Replacing html {} ", thumbnailHtmlById.get(new Long(attachmentId)));
            // The matcher keeps scanning the original string, so rewriting html does not shift its
            // positions; replace swaps every copy of that marker at once.
            html = html.replace(matcher.group(0), thumbnailHtmlById.get(new Long(attachmentId)));
        }
        return html;
    }

    /**
     * Collects matching attachments up to the effective limit and records that limit and whether
     * it was reached, for the message built in execute.
     */
    protected List<Attachment> generateAttachmentList(MacroInfo info, AttachmentTableHelper attachmentTableHelper, GlobalConfigService configService) throws MacroExecutionException {
        final ConfigurationHelper configHelper = new ConfigurationHelper(configService);
        List<Attachment> attachmentList = new ArrayList<Attachment>();

        String spaceRegex = info.getMacroParams().getString("spaceregex", null);
        String pageRegex = info.getMacroParams().getString("pageregex", null);
        String pageLabelRegex = info.getMacroParams().getString("pagelabelregex", null);
        boolean includePersonalSpaces= ScriptUtils.getBoolean("includePersonalSpaces", false, info);

        Long instanceLimit = Util.getMaximumAttachments(configHelper);

        // Max file limit - defaults to the instance limit
        int limit = ScriptUtils.getInteger("limit",Math.toIntExact(instanceLimit), info);

        // if limit is '-1' or lower set limit as permissible max
        if (limit < 0) {
            limit= Integer.MAX_VALUE;
        }
        log.info("Instance Limit is " + instanceLimit + "and user limit is " + limit);
        // if instanceLimit is lower then user limit, lower the limit to instance limit
        if (instanceLimit < limit) {
            limit= Math.toIntExact(instanceLimit);
            log.info("Instance limit is less than user limit " + limit);
        }
        // Stored in a static field, so the value is shared by all instances and read back by
        // execute for the limit message.
        macroEditorLimit = limit;

        this.log.debug("space regex: {}, pageRegex: {}", spaceRegex, pageRegex);
        String pageString = this.getPageParameter(info);
        // A blank page parameter is only possible here when spaceregex is set, because
        // getPageParameter otherwise returns "@self".
        if (StringUtils.isBlank(pageString)) {
            Pattern pagePattern = this.getPattern(pageRegex);
            Pattern pageLabelPattern = this.getPattern(pageLabelRegex);
            List<Space> spaceList = new ArrayList<Space>();
            // "@self" means the space of the current conversion context; if that space cannot be
            // found, the macro fails with a localized error.
            if ("@self".equalsIgnoreCase(spaceRegex)) {
                this.log.debug("self space: {}", info.getConversionContext().getSpaceKey());
                Space space = this.spaceManager.getSpace(info.getConversionContext().getSpaceKey());
                if (space != null) {
                    spaceList = new ArrayList<Space>();
                    spaceList.add(space);
                }
                else {
                    throw new MacroExecutionException(this.i18n.getText(this.i18nKey + ".error.space-not-available-for-self"));
                }
            }
            else {
                // "@all" becomes ".*", which matches every space key.
                if (spaceRegex.equalsIgnoreCase("@all")) {
                    spaceRegex = ".*";
                    this.log.debug("@all processing");
                }

                spaceList = this.generateSpaceList(info, this.getPattern(spaceRegex), includePersonalSpaces);
            }

            int spaceCounter = 0;
            int pageCounter = 0;

            // Spaces come sorted by key and pages by title. Both loops stop as soon as the list
            // size reaches the limit, so the result favours earlier keys and titles.
            for (Space space : spaceList ) {
                ++spaceCounter;
                //--- pages ---
                if (!"@self".equalsIgnoreCase(pageRegex)) {
                    List<Page> pageList = this.getPageListForSpace(space);
                    for (Page page : pageList) {
                        ++pageCounter;
                        attachmentTableHelper.processForPage(info, attachmentList, page, pagePattern, pageLabelPattern, limit);
                        if (attachmentList.size() >= limit) {
                            break;
                        }
                    }
                }
                else {
                    Page page = this.pageManager.getPage(space.getKey(), info.getContent().getTitle());
                    attachmentTableHelper.processForPage(info, attachmentList, page, null, pageLabelPattern, limit);
                }

                if (attachmentList.size() >= limit) {
                    break;
                }
            }

            this.log.debug("space counter: {}, pageCounter: {}", spaceCounter, pageCounter);
        }
        else {
            boolean onCurrentPage = false;
            // "@self" is matched after trimming and ignoring case, and is resolved through
            // special-value handling against the current page context; any other value goes
            // through getPage.
            if (pageString.trim().equalsIgnoreCase("@self")) {
                onCurrentPage = true;
            }

            Page singlePage = (onCurrentPage ? this.getPageWithSpecialValueHandling(
                    pageString, info.getConversionContext().getPageContext(), null, true) : this.getPage(pageString, info.getConversionContext().getPageContext()));
            this.log.debug("single page: {}", singlePage);
            // With fromAllChildPages, the page's own attachments come first, and descendants are
            // visited only if the limit was not already reached.
            boolean fromAllChildPages = ScriptUtils.getBoolean("fromAllChildPages", false, info);
            if (!fromAllChildPages) {
                attachmentTableHelper.processForPage(info, attachmentList, singlePage, null, null, limit);
            } else {
                attachmentTableHelper.processForPage(info, attachmentList, singlePage, null, null, limit);
                if (attachmentList.size() < limit) {
                    getChildPageAttachments(info, attachmentList, singlePage, attachmentTableHelper, limit);
                }
            }
        }

        this.log.debug("attachmentList size: {}, limit: {}", attachmentList.size(), limit);
        // True whenever the collected size reached the limit, including the case where exactly
        // that many attachments existed.
        INSTANCE_LIMIT_IS_LESS = attachmentList.size()>=limit?true:false;
        return attachmentList;
    }

    // 1. Get Child Pages - page.getChildren()
    // 2. Get child attachments - attachmentTableHelper
    private void getChildPageAttachments(
            MacroInfo info,
            List<Attachment> attachmentList,
            Page thisPage,
            AttachmentTableHelper attachmentTableHelper,
            int limit
    ) {
        // Depth-first: each child is processed and then its whole subtree before the next sibling.
        // The limit is applied only inside processForPage, so the recursion still visits every
        // descendant.
        if (thisPage.hasChildren()) {
            List<Page> pageList=thisPage.getChildren();
            log.debug("Children pageList of {} is {}",thisPage, pageList.size());
            for (Page page : pageList) {
                log.debug("Processing page {}, attachments {}",page, page.getAttachments().size());
                attachmentTableHelper.processForPage(info, attachmentList, page, null, null, limit);
                getChildPageAttachments(info, attachmentList, page, attachmentTableHelper, limit);
            }
        }
    }


    protected String getPageParameter(MacroInfo info) {
        String page = info.getMacroParams().getString("attachmentPage", null);
        if (page == null)
            // fall back to the older 'page' parameter
            page = info.getMacroParams().getString("page", null);

        if (StringUtils.isBlank(page) && StringUtils.isBlank(info.getMacroParams().getString("spaceregex", null)))
            page = "@self";

        this.log.debug("modified page parameter: {}", page);

        return page;
    }

    /**
     * With a null pattern the list is empty. Otherwise a space must be global, or personal with
     * includePersonalSpaces set, and viewable by the user. Its key is tried first, then its name.
     * The result is sorted by key.
     */
    protected List<Space> generateSpaceList(MacroInfo info, Pattern pattern, boolean includePersonalSpaces) throws MacroExecutionException {
        List<Space> spaceList = new ArrayList<Space>();
        if (pattern != null) {
            for (Space space : this.spaceManager.getAllSpaces()) {
                if (space.isGlobal() || includePersonalSpaces) {
                    boolean hasPermission = false;
                    // --- permissionManager API depends on Confluence version ---
                    if (TableHelper.isVersionAtLeast("8.8")) {
                        hasPermission = this.permissionManager.hasPermission(info.getCurrentUser(), Permission.VIEW, space);
                    } else {
                        User userThatIsBackwardsCompatible = AuthenticatedUserThreadLocal.get();
                        hasPermission = this.permissionManager.hasPermission(userThatIsBackwardsCompatible, Permission.VIEW, space);
                    }

                    if (hasPermission) {
                        // matches() requires the whole string to match: "D.*" matches key "DEV",
                        // but "EV" does not.
                        Matcher matcher = pattern.matcher(space.getKey());
                        if (matcher.matches()) {
                            spaceList.add(space);
                        } else {
                            matcher = pattern.matcher(space.getName());
                            if (matcher.matches()) {
                                spaceList.add(space);
                            }
                        }
                    }
                }
            }
        }

        // comparator: sort by space key
        Collections.sort(spaceList, new Comparator<Space>() {
            @Override
            public int compare(Space s1, Space s2) {
                return s1.getKey().compareTo(s2.getKey());
            }
        });

        return spaceList;
    }

    protected List<Page> getPageListForSpace(final Space space) {
        // Titles are sorted with String.compareTo, which is case-sensitive, so "Zeta" sorts before
        // "alpha".
        List<Page> pageList = this.pageManager.getPages(space, true);
        Collections.sort(pageList, new Comparator<Page>() {

            @Override
            public int compare(Page p1, Page p2) {
                return p1.getTitle().compareTo(p2.getTitle());
            }
        });

        return pageList;
    }



    protected Pattern getPattern(String regex) throws MacroExecutionException {
        try {
            // A blank or null regex means no filter, signalled by a null Pattern.
            return (!StringUtils.isBlank(regex) ? Pattern.compile(regex) : null);
        }
        catch (Exception e) {
            throw new MacroExecutionException(this.i18n.getText(this.i18nKey + ".error.invalid-regex") + ": " + regex + ". " + e.getMessage());
        }
    }

    private boolean isThumbnailColumnRequested(String[] columns) {
        // Entries are whitespace-stripped before comparison, so " thumbnail" counts, but the match
        // is case-sensitive.
        List<String> stringList = Arrays.asList(StringUtils.stripAll(columns));
        int thumbnailNameIndex = stringList.indexOf("thumbnail");
        int thumbnailNumberIndex = stringList.indexOf("19");

        // Either the name or the column number is enough
        return (thumbnailNameIndex >= 0 || thumbnailNumberIndex >= 0);
    }

}
