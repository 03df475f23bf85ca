/*
 * Provides static helpers for rendering the table macro. They build and configure a TableSorter
 * from macro parameters, generate table ids, and wrap column-style markup in a placeholder table.
 * They also produce the download and export links when export is allowed and the current user may
 * create attachments, and the opening and closing wrapper markup. Private jsoup and regex helpers
 * rewrite table markup, encoding class and style values, wrapping tables in table-wrap divs and
 * closing hidden input tags explicitly.
 */
package org.ellaria.confluence.tablesorter;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.scriptutil.ScriptUtils;

public class TableUtil {
	protected static final Logger log = LoggerFactory.getLogger(TableUtil.class);
	
	/**
	 * Export version keywords: overwrite is treated as replace, and any unknown value falls back
	 * to new.
	 */
	private static final String NEW = "new";
	private static final String REPLACE = "replace";
	private static final String OVERWRITE = "overwrite";
	private static final String KEEP = "keep";
	private static final String PLUGIN_KEY = "org.ellaria.confluence.tablesorter";
	/**
	 * The lazy group captures everything between the fixed name attribute and the first "/>", so
	 * only tags with exactly this prefix and spacing match.
	 */
	private static final Pattern TAG_REGEX = Pattern.compile("<input name=\"hiddenTableParams\" (.+?)/>");
	
	public static TableSorter setupTableSorter(Map<String, String> tableProps, PageBuilderService pageBuilderService) throws MacroExecutionException {
		TableSorter tableSorter = new TableSorter();
		// The service is set before population so the returned sorter can request web resources
		// when its script is generated.
		tableSorter.setPageBuilderService(pageBuilderService);
		tableSorter.populateFromStandardParameters(tableProps);
		
		return tableSorter;
	}
	
	/**
	 * Changes the given sorter in place and returns the same instance.
	 */
	public static TableSorter updateSortTip(TableSorter tableSorter, String sortTipText) {
		log.debug("default sort tip: {}", tableSorter.getSortTip());
		log.debug("string or trans: {}", sortTipText);
		
		tableSorter.setSortTip(sortTipText);
		return tableSorter;
	}
	
	/**
	 * A null id becomes "TBL" followed by a ScriptUtils unique id; any other value, including "",
	 * is HTML-encoded and kept.
	 */
	public static String generateTableId(String localTableId) {
		if (localTableId == null) {
			localTableId = "TBL" + Long.toString(ScriptUtils.getUniqueId());
		} else {
			localTableId = HtmlUtil.htmlEncode(localTableId);
		}
		
		return localTableId;
	}
	
	/**
	 * Empty input gives "", while null input fails at isEmpty. Otherwise the markup goes inside a
	 * table with id "dummyTable-" plus the table id, a prefix that addDivWrapper skips.
	 */
	public static String columnStyleHtml(String columnStyleshtml, String tableId) throws MacroExecutionException{
		String dummyTable = "";
		if(!columnStyleshtml.isEmpty()) {
			dummyTable = "<table id=\"dummyTable-" + tableId + "\">" + columnStyleshtml + "</table>";
		}
		// Turns self-closing tags that end in a quoted attribute into explicit col elements, so
		// <col style="x"/> becomes <col style="x"></col>.
		dummyTable = dummyTable.replaceAll("(\"/>)", "\"></col>");
		log.debug("dummyTable:{}", dummyTable.toString());
		return dummyTable;
	}
	
	/**
	 * Returns "" unless export is allowed and the user may create attachments. Otherwise it
	 * returns a div with a download anchor and an export anchor. Both use tableId plus ".csv" as
	 * the file name, which is empty when tableId is null or empty.
	 */
	public static String appendExportLink(boolean allowExport, ContentEntityObject ceo, String tableId) {
		StringBuilder exportLink = new StringBuilder();
		
		log.debug("TableId:{}", tableId);
		
		if (hasAttachmentPermission(allowExport, ceo)) {
			
			String exportFileName = "";
			if ((exportFileName.isEmpty())) {
				if ((null != tableId) && (!(tableId.isEmpty()))) {
					exportFileName = tableId + ".csv";
				}
			}
			
			exportLink.append("<div style=\"margin: 0 5px; float: left; width: 5%\"><a id=\"downloadTableData\" class=\"aui-icon aui-icon-small aui-iconfont-devtools-clone\" href=\"\" " +
					"title=\"Download table\" download=\"");
			exportLink.append(exportFileName + "\"");
			if ((null != tableId) && (!(tableId.isEmpty()))) {
				exportLink.append(" tableId=\"" + tableId + "\"");
			}
			exportLink.append("></a>");
			
			exportLink.append("&nbsp;<a id=\"exportTableData\" href=\"#\" title=\"Export table as an attachment\" fileName=\"");
			exportLink.append(exportFileName + "\"");
			
			String attachmentComment = "";
			if (attachmentComment.isEmpty()) {
				attachmentComment = "Table data exported as attachment";
			}
			exportLink.append(" attachmentComment=\"" + attachmentComment + "\"");
			
			if ((null != tableId) && (!(tableId.isEmpty()))) {
				exportLink.append(" tableId=\"" + tableId + "\"");
			}
			
			// Starting from "", the checks below leave the export version as new.
			String exportVersion = "";
			if (exportVersion.equalsIgnoreCase(OVERWRITE)) {
				exportVersion = REPLACE; 
			}
			if ((!KEEP.equalsIgnoreCase(exportVersion)) &&
					(!NEW.equalsIgnoreCase(exportVersion)) &&
					(!REPLACE.equalsIgnoreCase(exportVersion))) {
				exportVersion = NEW;
			}
			
			exportLink.append(" exportVersion=\"" + exportVersion + "\"");
			
			// Prefixing the configured base URL makes the icon address absolute.
			SettingsManager settingsManager = (SettingsManager) ContainerManager.getComponent("settingsManager");
			exportLink.append("><img src=\"" + settingsManager.getGlobalSettings().getBaseUrl() + "/download/resources/" 
					+ PLUGIN_KEY + "/img/export_as_attachment.png\" border=\"0\" align=\"absmiddle\" height=\"16\" width=\"16\"/></a></div>");
			
			return exportLink.toString();
		}
		
		return "";
	}
	
	/**
	 * Encodes class and style values on each table and its rows. It then moves each table whose id
	 * does not start with "dummyTable-" into a new div.table-wrap, unless its parent is already
	 * such a div. jsoup's attr gives "" for a missing id, so tables without an id are wrapped too.
	 */
	private static Document addDivWrapper(Document doc){
		
		Elements tableElements = doc.getElementsByTag("table");
		for(Element tableElement : tableElements){
			String tableId = tableElement.attr("id");
			
			encodeAttributes(tableElement);
			encodeRowAttributes(tableElement);
			
			if (tableId != null && !tableId.startsWith("dummyTable-")) {
				Element tableParent = tableElement.parent();
				if(tableParent.tagName().equalsIgnoreCase("div") && tableParent.hasClass("table-wrap")) {
					continue;
				} else {
					log.debug("Adding div wrapper.");
					Attributes attributes = new Attributes();
					attributes.put("class", "table-wrap");
					Element newTableDiv = new Element(Tag.valueOf("div"),"", attributes);
					// The div receives a reparsed copy of the table's markup, and the original
					// table element is then replaced by the div.
					newTableDiv.html(tableElement.outerHtml());
					tableElement.replaceWith(newTableDiv);
				}
			}
		}
		
		return doc;
	}
	
	/**
	 * Re-encodes only class and style values, in place, matching the key in any case; other
	 * attributes are left alone.
	 */
	private static void encodeAttributes(Element element) {
		Attributes attrs = element.attributes();
		for (Attribute attr : attrs) {
			if(attr.getKey().equalsIgnoreCase("class") || attr.getKey().equalsIgnoreCase("style")){
				element.attr(attr.getKey(), HtmlUtil.htmlEncode(attr.getValue()));
			}
		}
	}
	
	private static void encodeRowAttributes(Element tableElement) {
		// getElementsByTag searches all descendants, so rows of nested tables are encoded as well.
		Elements rowElements = tableElement.getElementsByTag("tr");
		for(Element rowElement : rowElements) {
			encodeAttributes(rowElement);
		}
	}
	
	/**
	 * Rewrites every hidden table-parameter input matched by TAG_REGEX from self-closing to
	 * explicitly closed. All other text is copied through unchanged by appendReplacement and
	 * appendTail.
	 */
	private static String setInputTags(String input) {
		List<String> tagValues = new ArrayList<String>();
        Matcher matcher = TAG_REGEX.matcher(input);

        // Setup a StringBuffer to hold the result
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            // Add the tag value to our list
            tagValues.add(matcher.group(1));

            // Grab the matched string
            String matchedText = input.substring(matcher.start(), matcher.end());

            // Turn the self-closing input tag into an explicitly closed one
            String replacement = matchedText.replace("/>", "></input>");

            // Add the updated string to our result buffer
            matcher.appendReplacement(sb, replacement);
        }

        // Put the remainder of the input text on the result buffer
        matcher.appendTail(sb);
		
		return sb.toString();
	}
	
	public static boolean hasAttachmentPermission(boolean allowExport, ContentEntityObject ceo) {
		
		// Returns early so the permission manager is only looked up when export is allowed.
		if (!allowExport) {			
			return false;
		}
		
		PermissionManager permissionManager = (PermissionManager) ContainerManager.getComponent("permissionManager");
		// Checks whether the current thread's user may create an attachment on the given content.
		boolean hasAttachmentCreatePermission = permissionManager.hasCreatePermission(AuthenticatedUserThreadLocal.get(), ceo, Attachment.class);
		
		return allowExport && hasAttachmentCreatePermission;			
	}
	
	/**
	 * Wiki output gets only the table-wrap div, while other output also opens the table. Pair it
	 * with getEndTableHtml using the same wiki flag so the tags balance.
	 */
	public static String getStartTableHtml(boolean allowExport, boolean wiki){
		String startTable = "";
		if(wiki){
			startTable = "<div class=\"table-wrap\">";
		}else{
			startTable = "<div class=\"table-wrap\"><table>\n";
		}		
		return startTable;
	}
	
	/**
	 * Closes what getStartTableHtml opened for the same wiki flag: just the div for wiki output,
	 * otherwise the table and then the div.
	 */
	public static String getEndTableHtml(boolean allowExport, boolean wiki, ContentEntityObject ceo, String tableId){
		String endTable = "";
		if(wiki){
			endTable = "</div>";
		}else{
			endTable = "</table></div>";
		}		
		return endTable;
	}
}
