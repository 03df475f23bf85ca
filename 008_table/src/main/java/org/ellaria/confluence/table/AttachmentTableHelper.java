/*
 * Filters and tabulates page attachments for a table macro. Callers set the optional filter fields
 * through the setters, then call processForPage once per page, which appends each passing
 * attachment to a caller-owned list that also carries the limit across pages.
 * generateAttachmentValues then turns that list into one flat array of cells: the heading row
 * first, then each attachment's cells in column order. generateColumnTypes gives the sorter types
 * for the same columns. Both methods resolve column numbers the same way through getColumnName.
 */
package org.ellaria.confluence.table;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.DateHelper;
import org.ellaria.confluence.table.util.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the attachments of pages that pass the attachment-table macro's filters (file name,
 * comment and label patterns) and turns them into the table's values: a heading row and one row
 * for each attachment, in wiki markup, for the columns asked for (by name, or by number from 1).
 */
public class AttachmentTableHelper {

    private static final Logger log = LoggerFactory.getLogger(AttachmentTableHelper.class);

    /**
     * The columns, numbered from 1 in this order.
     */
    static final List<String> COLUMNS = Arrays.asList("page", "file", "size", "creator", "created", "comment", "modifier", "modified", "version",
            "labels", "type", "space", "spacename", "pageid", "id", "url", "extension", "parent", Constants.THUMBNAIL_COLUMN_NAME, "pagelabels",
            "pagecreator", "pagemodified");

    private final SettingsManager settingsManager;
    private final PermissionManager permissionManager;
    private final DateHelper dateHelper;
    private final String[] columns;
    private final String dateFormat;
    private final AttachmentManager attachmentManager;

    /**
     * Each of these four fields left null means that test is skipped. They persist across
     * processForPage calls, so every page gets the same filters.
     */
    private Pattern attachmentPattern;
    private Pattern commentPattern;
    private Pattern labelPattern;
    private String labelMatchOption;

    public AttachmentTableHelper(SettingsManager settingsManager, I18nResolver i18n, PermissionManager permissionManager, UserAccessor userAccessor,
            DateHelper dateHelper, String[] columns, String dateFormat, XhtmlContent xhtmlContent, AttachmentManager attachmentManager) {
        this.settingsManager = settingsManager;
        this.permissionManager = permissionManager;
        this.dateHelper = dateHelper;
        this.columns = columns;
        this.dateFormat = dateFormat;
        this.attachmentManager = attachmentManager;
    }

    public void setAttachmentPattern(Pattern attachmentPattern) {
        this.attachmentPattern = attachmentPattern;
    }

    public void setCommentPattern(Pattern commentPattern) {
        this.commentPattern = commentPattern;
    }

    public void setLabelPattern(Pattern labelPattern) {
        this.labelPattern = labelPattern;
    }

    /**
     * "all": every label of an attachment must match the label pattern; else one is enough.
     */
    public void setLabelMatchOption(String labelMatchOption) {
        this.labelMatchOption = labelMatchOption;
    }

    /**
     * Adds the attachments of the page (by file name) that the user may see and that pass the
     * filters, until the list holds limit attachments. A page that the page pattern (its title)
     * or the page label pattern (one of its labels) leaves out adds none.
     */
    public void processForPage(MacroInfo info, List<Attachment> attachments, Page page, Pattern pagePattern, Pattern pageLabelPattern, int limit) {
        // A pattern must match the whole title, not just part of it. The page-label test always
        // uses any-label mode. A page with no labels fails it, because matches returns false for
        // an empty list.
        if (page == null || (pagePattern != null && !pagePattern.matcher(page.getTitle()).matches())
                || (pageLabelPattern != null && !matches(page.getLabels(), pageLabelPattern, false))) {
            return;
        }
        for (Attachment attachment : attachmentManager.getLatestVersionsOfAttachments(page)) {
            // The limit is checked before each attachment, so a list already at the limit gains
            // nothing, and a limit of 0 adds none.
            if (attachments.size() >= limit) {
                return;
            }
            // A missing version comment is tested as "", so a pattern such as ".*" still passes
            // it. Label mode is "all" only for that word in any case; null or any other value
            // means one matching label is enough.
            if (permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, attachment)
                    && (attachmentPattern == null || attachmentPattern.matcher(attachment.getFileName()).matches())
                    && (commentPattern == null || commentPattern.matcher(StringUtils.defaultString(attachment.getVersionComment())).matches())
                    && (labelPattern == null || matches(attachment.getLabels(), labelPattern, "all".equalsIgnoreCase(labelMatchOption)))) {
                attachments.add(attachment);
            }
        }
        log.debug("page {}: {} attachments", page.getTitle(), attachments.size());
    }

    /**
     * The heading row and a row for each attachment, as wiki markup. A thumbnail cell holds a
     * placeholder (#INSERT_THUMBNAIL_HTML_id#) whose HTML is put in the map under the attachment's id.
     *
     * @throws MacroExecutionException for a column that is not known, or a date format that is not valid
     */
    public String[] generateAttachmentValues(MacroInfo info, List<Attachment> attachments, Map<Long, String> thumbnailHtml) throws MacroExecutionException {
        // Columns and the date format are checked before any cell is built, so a bad option throws
        // before any output exists.
        List<String> names = getColumnNames();
        String format = dateHelper.getDateFormatWithCheck(dateFormat);
        List<String> values = new ArrayList<String>();
        for (String name : names) {
            // Headings are the resolved names, capitalized; a column given as "3" is headed
            // "Size".
            values.add(StringUtils.capitalize(name));
        }
        // The result has names.size() cells per row, e.g. 2 columns and 3 attachments give 2 + 6 =
        // 8 values.
        for (Attachment attachment : attachments) {
            for (String name : names) {
                values.add(getValue(name, attachment, format, thumbnailHtml));
            }
        }
        return values.toArray(new String[0]);
    }

    /**
     * The table sorter's column types of the columns: numbers, dates and text.
     */
    public List<String> generateColumnTypes() {
        List<String> types = new ArrayList<String>();
        for (String column : columns) {
            String name = getColumnName(column);
            // Unknown names are not rejected here and fall through to "S". Numbers are resolved
            // first, so "3" becomes "size" and gets "I".
            types.add(Arrays.asList("size", "version", "pageid", "id").contains(name) ? "I"
                    : Arrays.asList("created", "modified", "pagemodified").contains(name) ? "D" : "S");
        }
        return types;
    }

    /**
     * Leads the builder with a message when the limit cut the list short.
     */
    public static StringBuilder getNoOfAttachmentsGreaterThanLimitAUIMessage(int limit, boolean limitReached, StringBuilder builder) {
        // The same builder is returned; it is left untouched when the limit was not reached.
        if (limitReached) {
            builder.append("<div class=\"aui-message aui-message-info\"><p>Only the first ").append(limit).append(" attachments are shown.</p></div>");
        }
        return builder;
    }

    private List<String> getColumnNames() throws MacroExecutionException {
        List<String> names = new ArrayList<String>();
        for (String column : columns) {
            String name = getColumnName(column);
            // The message quotes the column as given (trimmed), not its lower-cased form.
            if (!COLUMNS.contains(name)) {
                throw new MacroExecutionException("Unknown column: " + column.trim() + ". Columns are " + String.join(", ", COLUMNS) + ", or their numbers.");
            }
            names.add(name);
        }
        return names;
    }

    private static String getColumnName(String column) {
        String name = column.trim().toLowerCase();
        // Only 1 to COLUMNS.size() map to a name; "0" or "23" stay as digits and are then rejected
        // by getColumnNames. "01" parses as 1 and becomes "page".
        if (name.matches("\\d+") && Integer.parseInt(name) >= 1 && Integer.parseInt(name) <= COLUMNS.size()) {
            return COLUMNS.get(Integer.parseInt(name) - 1);
        }
        return name;
    }

    private String getValue(String name, Attachment attachment, String format, Map<Long, String> thumbnailHtml) {
        // The container's space key and title build every wiki link below.
        ContentEntityObject page = attachment.getContainer();
        String pageLink = "[" + page.getSpaceKey() + ":" + page.getTitle() + "]";
        switch (name) {
        case "page":
            return pageLink;
        case "file":
            // The "^" form links to the attachment on its page rather than to the page.
            return "[" + page.getSpaceKey() + ":" + page.getTitle() + "^" + attachment.getFileName() + "]";
        case "size":
            return String.valueOf(attachment.getFileSize());
        case "creator":
            return userName(attachment.getCreator());
        case "created":
            return dateHelper.formatDate(attachment.getCreationDate(), format);
        case "comment":
            return escape(attachment.getVersionComment());
        case "modifier":
            return userName(attachment.getLastModifier());
        case "modified":
            return dateHelper.formatDate(attachment.getLastModificationDate(), format);
        case "version":
            return String.valueOf(attachment.getVersion());
        case "labels":
            return escape(StringUtils.join(attachment.getLabels(), ", "));
        case "type":
            return attachment.getMediaType();
        case "space":
            return page.getSpaceKey();
        case "spacename":
            // A space name is only available for a Page container that has a space; otherwise the
            // cell is blank.
            return (page instanceof Page && ((Page) page).getSpace() != null) ? escape(((Page) page).getSpace().getName()) : "";
        case "pageid":
            return page.getIdAsString();
        case "id":
            return attachment.getIdAsString();
        case "url":
            return getDownloadUrl(attachment);
        case "extension":
            // The text after the last dot: "a.tar.gz" gives "gz", and a name without a dot gives
            // "".
            return StringUtils.substringAfterLast(attachment.getFileName(), ".");
        case "parent":
            Page parent = (page instanceof Page) ? ((Page) page).getParent() : null;
            return (parent == null) ? "" : "[" + parent.getSpaceKey() + ":" + parent.getTitle() + "]";
        case Constants.THUMBNAIL_COLUMN_NAME:
            // Every thumbnail cell puts an entry in the map, an empty string for non-image types,
            // so each placeholder has a replacement. Double quotes in the file name become &quot;
            // so the alt attribute stays closed.
            thumbnailHtml.put(attachment.getId(), attachment.getMediaType().startsWith("image/") ? "<img src=\"" + getDownloadUrl(attachment) + "\" width=\""
                    + Constants.THUMBNAIL_SIZE + "\" alt=\"" + attachment.getFileName().replace("\"", "&quot;") + "\"/>" : "");
            // The cell holds the placeholder plus the id and a closing "#", e.g. id 42 gives the
            // placeholder followed by "42#".
            return Constants.THUMBNAIL_PLACEHOLDER + attachment.getId() + "#";
        case "pagelabels":
            return escape(StringUtils.join(page.getLabels(), ", "));
        case "pagecreator":
            return userName(page.getCreator());
        default:
            // Names are checked against COLUMNS before getValue runs, and every other name has its
            // own case, so only "pagemodified" reaches this default.
            return dateHelper.formatDate(page.getLastModificationDate(), format);
        }
    }

    private String getDownloadUrl(Attachment attachment) {
        // One trailing slash is dropped from the base URL so it joins the download path without
        // doubling a leading slash.
        return StringUtils.removeEnd(settingsManager.getGlobalSettings().getBaseUrl(), "/") + attachment.getDownloadPath();
    }

    private static String userName(ConfluenceUser user) {
        return (user == null) ? "" : user.getName();
    }

    private static String escape(String text) {
        // Null text becomes "" before wiki escaping, so empty fields give empty cells.
        return CsvHelper.escapeWiki(StringUtils.defaultString(text));
    }

    /**
     * In any mode (all false), the first matching label returns true; in all mode, the first
     * non-matching label returns false. If the loop finishes, the result is all. For labels [a, b]
     * and pattern "a", any mode gives true and all mode gives false; an empty list is false in
     * both modes.
     */
    private static boolean matches(List<Label> labels, Pattern pattern, boolean all) {
        if (labels.isEmpty()) {
            return false;
        }
        for (Label label : labels) {
            if (pattern.matcher(label.getName()).matches() != all) {
                return !all;
            }
        }
        return all;
    }
}
