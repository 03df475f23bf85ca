/*
 * Holds the display and sorting options of one table-sorter macro, starting from the field
 * defaults, and turns them into a browser script that calls the client-side sorter with those
 * options. Callers fill it through populateFromStandardParameters, which reads a macro parameter
 * map and HTML-encodes most string values, and may hand it a PageBuilderService first.
 * getJavaScriptHtml and getJavaScriptHtmlMultiple then read the fields, request web resources
 * through that service when one is set, and write the options as positional arguments of a
 * customTable call. Because the script only reads the fields, population has to come before script
 * generation.
 */
package org.ellaria.confluence.tablesorter;

import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.scriptutil.ScriptUtils;

public class TableSorter {
	protected final Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * The option fields below keep these defaults until populateFromStandardParameters overwrites
	 * them. Each one is written at a fixed position in the customTable argument list, so adding or
	 * reordering an option means changing both script generators the same way.
	 */
	protected boolean enableHighlighting = true;
	protected boolean enableSorting = true;
	protected boolean sortDescending = false;
	protected boolean retainRowStyleOrder = true;
	protected boolean autoNumber = false;
	protected boolean autoNumberSort = false;
	protected boolean enableHeadingAttributes = true;
	protected boolean autoTotal = false;
	protected boolean sortIcon = false;
	/**
	 * Count of heading rows passed to the script; the map parsing turns "false" or a negative
	 * number into 0.
	 */
	protected int heading = 1;
	protected int footing = 0;
	/**
	 * Same text as DEFAULT; it is HTML-encoded and then passed as the sort tip argument unless the
	 * parameter map or setSortTip replaces it.
	 */
	protected String sortTip = "@default";
	protected String sortColumn = "";
	protected String highlightColor = "lightgoldenrodyellow";
	protected String columnAttributes = "";
	protected String columnTypes = "";
	protected String columnCalculations = "";
	protected boolean allowExport = false;
	protected boolean hasAttachmentPermission = false;
	protected String width = "";
	protected String border = "";
	protected String tableClass = "";
	protected String style = "";
	protected String columnStyles = "";
	protected String rowStyles = "";
	protected String autoTotalRowStyle = "";
	protected boolean multiple = true;
	protected boolean applyRowStyleToCell = false;
	protected boolean applyColStyleToCell = false;
	protected boolean displayDataFilter = false;
	protected String exportFileDelimiter = "Comma";
	protected boolean hideHeader = false;
	protected String rowOrientation = "vertical";
	protected static final String FALSE = "false";
	protected static final String DEFAULT = "@default";
	/**
	 * Name of the client-side constructor that each generated script instantiates before calling
	 * customTable.
	 */
	protected static final String TABLE_SORTER_OBJECT = "org_ellaria_TableSorter";
	/**
	 * Plugin module key, used to build the relative path to the sort icon images when sortIcon is
	 * on.
	 */
	protected static final String MODULE = "org.ellaria.confluence.tablesorter:tablesorter";

	/**
	 * Stays null unless setPageBuilderService is called; while null, includeWebResources requests
	 * nothing and the script is still produced.
	 */
	protected PageBuilderService pageBuilderService = null;

	public void setPageBuilderService(PageBuilderService pageBuilderService) {
		log.debug("set page builder service: {}", pageBuilderService);
		this.pageBuilderService = pageBuilderService;
	}
	
	public String getSortTip() {
		return sortTip;
	}

	public void setSortTip(String sortTip) {
		this.sortTip = sortTip;
	}

	public void setColumnTypes(String columnTypes) {
		this.columnTypes = columnTypes;
	}

	@Deprecated
	public void setColumnTypes(String[] columnTypes) {
		setColumnTypes(Arrays.asList(columnTypes));
	}

	public void setColumnTypes(List<String> columnTypes) {
		setColumnTypes(ScriptUtils.generateColumnTypesString(columnTypes));
	}

	public int getHeading() {
		return heading;
	}

	public void setHeading(int heading) {
		this.heading = heading;
	}

	public int getFooting() {
		return footing;
	}

	public void setFooting(int footing) {
		this.footing = footing;
	}

	public boolean getEnableHighlighting() {
		return enableHighlighting;
	}

	public void setEnableHighlighting(boolean enableHighlighting) {
		this.enableHighlighting = enableHighlighting;
	}

	/**
	 * Missing key leaves heading unchanged, and "false" in any case gives 0. An integer string is
	 * parsed and clamped at zero, while a non-numeric string keeps the current value. For example
	 * "3" gives 3, "-2" gives 0 and "abc" leaves 1.
	 */
	protected void setHeading(Map<String, String> infoMap) {
		String headingString = (infoMap.get("heading") != null) ? infoMap.get("heading") : null;
		if (headingString != null) {
			if (FALSE.equalsIgnoreCase(headingString)) {
				heading = 0;
			} else {
				try {
					heading = Integer.parseInt(headingString);
					if (heading < 0) {
						heading = 0;
					}
				} catch (NumberFormatException e) {
					// use the default value
				}
			}
		}
	}

	/**
	 * Each option is taken from the map when its key is present, otherwise from the current field.
	 * String options are HTML-encoded, and most are trimmed, before the script generators escape
	 * them again for JavaScript. enableHeadingAttributes and multiple are passed a literal true
	 * rather than their current value.
	 */
	public void populateFromStandardParameters(Map<String, String> infoMap) throws MacroExecutionException {
		enableHighlighting = ScriptUtils.getBoolean("enableHighlighting", enableHighlighting, infoMap);
		enableSorting = ScriptUtils.getBoolean("enableSorting", enableSorting, infoMap);
		sortDescending = ScriptUtils.getBoolean("sortDescending", sortDescending, infoMap);
		retainRowStyleOrder = ScriptUtils.getBoolean("retainRowStyleOrder", retainRowStyleOrder, infoMap);
		applyRowStyleToCell = ScriptUtils.getBoolean("applyRowStyleToCell", applyRowStyleToCell, infoMap);
		hideHeader = ScriptUtils.getBoolean("hideHeader", hideHeader, infoMap);
		autoNumber = ScriptUtils.getBoolean("autoNumber", autoNumber, infoMap);
		autoNumberSort = ScriptUtils.getBoolean("autoNumberSort", autoNumberSort, infoMap);
		enableHeadingAttributes = ScriptUtils.getBoolean("enableHeadingAttributes", true, infoMap);
		autoTotal = ScriptUtils.getBoolean("autoTotal", autoTotal, infoMap);
		sortIcon = ScriptUtils.getBoolean("sortIcon", sortIcon, infoMap);
		

		// A non-numeric footing value keeps the current footing count, like heading.
		try {
			// Unlike heading, a negative footing is kept exactly as parsed.
			footing = (infoMap.get("footing") != null) ? Integer.parseInt(infoMap.get("footing")) : footing;
		} catch (NumberFormatException e) {
			// use the default value
		}
		// The sort tip is encoded but not trimmed, whereas sortColumn below is trimmed only when
		// it comes from the map.
		sortTip = HtmlUtil.htmlEncode((infoMap.get("sortTip") != null) ? infoMap.get("sortTip") : sortTip);
		sortColumn = HtmlUtil.htmlEncode((infoMap.get("sortColumn") != null) ? infoMap.get("sortColumn").trim() : sortColumn);
		// Trimming happens after the value is chosen, so the default color is trimmed too.
		highlightColor = HtmlUtil.htmlEncode(((infoMap.get("highlightColor") != null) ? infoMap.get("highlightColor") : highlightColor).trim());

		// The attributes are split and rejoined before encoding, so quote stripping sees the raw
		// quotes rather than their entities.
		String validatedColumnAttributes = validateColumnAttributes(infoMap);
		columnAttributes = HtmlUtil.htmlEncode(validatedColumnAttributes);
		// Single quotes are removed before the string is passed to ScriptUtils. Column types are
		// not HTML-encoded; columnTypesArray handles backslashes and "</" when the script is
		// built.
		columnTypes = ScriptUtils.generateColumnTypesString(((infoMap.get("columnTypes") != null) ? infoMap.get("columnTypes").trim() : columnTypes).replace("'", ""))
				.trim();
		columnCalculations = HtmlUtil.htmlEncode(((infoMap.get("columnCalculations") != null) ? infoMap.get("columnCalculations") : columnCalculations).trim());

		setHeading(infoMap);
		allowExport =  ScriptUtils.getBoolean("allowExport", allowExport, infoMap);
		// Read straight from the map with Boolean.valueOf, so a missing key or any text other than
		// "true" (in any case) gives false, whatever the previous value.
		hasAttachmentPermission = Boolean.valueOf(infoMap.get("hasAttachmentPermission"));
		width = HtmlUtil.htmlEncode(((infoMap.get("width") != null) ? infoMap.get("width") : width).trim());
		border = HtmlUtil.htmlEncode(((infoMap.get("border") != null) ? infoMap.get("border") : border).trim());
		style = HtmlUtil.htmlEncode(((infoMap.get("style") != null) ? infoMap.get("style") : style).trim());
		tableClass = HtmlUtil.htmlEncode(((infoMap.get("class") != null) ? infoMap.get("class") : tableClass).trim());
		columnStyles = HtmlUtil.htmlEncode(((infoMap.get("columnStyles") != null) ? infoMap.get("columnStyles") : columnStyles).trim());
		rowStyles = HtmlUtil.htmlEncode(((infoMap.get("rowStyles") != null) ? infoMap.get("rowStyles") : rowStyles).trim());
		multiple = ScriptUtils.getBoolean("multiple", true, infoMap);
		displayDataFilter = ScriptUtils.getBoolean("displayDataFilter", displayDataFilter, infoMap);
		applyColStyleToCell = ScriptUtils.getBoolean("applyColStyleToCell", applyColStyleToCell, infoMap);
		exportFileDelimiter = HtmlUtil.htmlEncode((infoMap.get("exportFileDelimiter") != null) ? infoMap.get("exportFileDelimiter") : exportFileDelimiter);
		autoTotalRowStyle = HtmlUtil.htmlEncode((infoMap.get("autoTotalRowStyle") != null) ? infoMap.get("autoTotalRowStyle") : autoTotalRowStyle);
		rowOrientation = HtmlUtil.htmlEncode((infoMap.get("rowOrientation") != null) ? infoMap.get("rowOrientation") : rowOrientation);
	}

	/**
	 * Parses the raw attribute text as CSV, passing a comma separator, a double-quote quote
	 * character and a newline line separator, then joins the entries back with commas.
	 */
	private String validateColumnAttributes(Map<String, String> infoMap) throws MacroExecutionException {
		String cAttributes = ((infoMap.get("columnAttributes") != null) ? infoMap.get("columnAttributes") : columnAttributes).trim();
		List<String> cAttributesList = ScriptUtils.csvDataAsList(cAttributes, ",", '"', '\n');

		return toSeparatedString(cAttributesList, ",");
	}

	/**
	 * Joins the entries with the separator, returning "" for a null or empty list. Entries
	 * containing ";" are copied unchanged. In other entries every double quote is removed when the
	 * first one is past index 0, otherwise every single quote is when the first one is past index
	 * 0. For example a"b" becomes ab, while "ab" starts with its quote and stays as it is.
	 */
	private String toSeparatedString(List<String> cAttributesList, String separator) {
		boolean first = true;
		StringBuilder result = new StringBuilder();
		if (cAttributesList != null) {
			for (String cAttribute : cAttributesList) {
				// The separator goes before every entry except the first, so there is no leading
				// or trailing separator.
				if (!first) {
					result.append(separator);
				} else {
					first = false;
				}
				// Strip quotes from column attributes without advanced styles (";")
				if (cAttribute.indexOf(";") == -1) {
					if (cAttribute.indexOf('"') > 0) {
						result.append(cAttribute.replaceAll("\"", ""));
					} else if (cAttribute.indexOf('\'') > 0) {
						result.append(cAttribute.replaceAll("'", ""));
					} else {
						result.append(cAttribute);
					}
				} else {
					result.append(cAttribute);
				}
			}
		}
		return result.toString();
	}

	public String getJavaScriptForDateFunctions() {
		// Any 'D' anywhere in the column types string adds the date script tag; otherwise nothing
		// is added.
		return (columnTypes.indexOf('D') >= 0) ? "\n<script type='text/javascript' "
				+ "src='/includes/js/date.js'>" + " </script>" : "";
	}

	private static String escapeJavaScript(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': result.append("\\\\"); break;
			case '\'': result.append("\\'"); break;
			case '"': result.append("\\\""); break;
			case '\n': result.append("\\n"); break;
			case '\r': result.append("\\r"); break;
			case '<': result.append("\\u003C"); break;
			case '>': result.append("\\u003E"); break;
			case '\u2028': result.append("\\u2028"); break;
			case '\u2029': result.append("\\u2029"); break;
			default: result.append(c);
			}
		}
		return result.toString();
	}

	private String columnTypesArray() {
		// Removing backslashes and writing "</" as "<\/" keeps the unquoted array literal from
		// closing the script element. The result is wrapped in brackets unless it already starts
		// with "[", so abc becomes [abc].
		String types = columnTypes.replace("\\", "").replace("</", "<\\/");
		return (types.startsWith("[")) ? types : "[" + types + "]";
	}

	/**
	 * Writes one script element with a data-marking statement and a customTable call for each
	 * table id, every call using the same options. Web resources are requested once per call of
	 * this method. An empty list gives a script element with no statements.
	 */
	public String getJavaScriptHtmlMultiple(ArrayList<String> tableIds) {
		// Built only from constants, so this path is appended without JavaScript escaping.
		String iconLocation = (sortIcon) ? "/download/resources/" + MODULE + "/img/" : "";
		includeWebResources();
		String columnTypesForArray = columnTypesArray();
		StringBuilder builder = new StringBuilder();
		builder.append("\n<script type='text/javascript'>\n");
		for (String tableId : tableIds) {
			// Marks the table whose id attribute equals tableId with the data value "table-plus";
			// the single-table generator writes "true" instead.
			String galdalinTableData = "$(\"table[id='" + escapeJavaScript(tableId) + "']\").data(\"appfire-table\",\"table-plus\");";
			builder.append("\n").append(galdalinTableData).append("\n");
			builder.append("(new ").append(TABLE_SORTER_OBJECT).append("()");
			builder.append(")").append(".customTable(");
			builder.append("'").append(escapeJavaScript(tableId)).append("',");
			builder.append(columnTypesForArray).append(",");
			builder.append("'").append(escapeJavaScript(columnAttributes)).append("'").append(",\n");
			// Numbers and booleans are written as bare JavaScript literals, while strings are
			// quoted and escaped.
			builder.append(heading).append(",");
			builder.append(hideHeader).append(",");
			builder.append("'").append(escapeJavaScript((enableHighlighting) ? highlightColor : "")).append("',");
			builder.append(enableSorting).append(",\n");
			builder.append("'").append(escapeJavaScript(sortTip)).append("',");
			builder.append("'").append(escapeJavaScript(sortColumn)).append("',");
			builder.append(sortDescending).append(",\n");
			builder.append(autoNumber).append(",");
			builder.append(autoNumberSort).append(",");
			builder.append(enableHeadingAttributes).append(",\n");
			builder.append(footing).append(",");
			builder.append(autoTotal).append(",");
			builder.append("'").append(iconLocation).append("',");
			builder.append(retainRowStyleOrder).append(",\n");
			builder.append("'").append(escapeJavaScript(columnCalculations)).append("',");
			builder.append(allowExport).append(",");
			builder.append("'").append(escapeJavaScript(exportFileDelimiter)).append("',");
			builder.append(hasAttachmentPermission).append(",");
			builder.append("'").append(escapeJavaScript(border)).append("',");
			builder.append("'").append(escapeJavaScript(width)).append("',");
			builder.append("'").append(escapeJavaScript(style)).append("',");
			builder.append("'").append(escapeJavaScript(tableClass)).append("',\n");
			builder.append(multiple).append(",");
			builder.append("'").append(escapeJavaScript(columnStyles)).append("',\n");
			builder.append("'").append(escapeJavaScript(rowStyles)).append("',");
			builder.append("'").append(escapeJavaScript(autoTotalRowStyle)).append("',");
			builder.append(applyRowStyleToCell).append(",");
			builder.append(applyColStyleToCell).append(",");
			builder.append(displayDataFilter).append(",");
			builder.append("'").append(escapeJavaScript(rowOrientation)).append("',\n");
			builder.append(");");
			builder.append("\n");
		}
		builder.append("\n</script>\n");

		return builder.toString();
	}

	/**
	 * Writes the same customTable argument list as getJavaScriptHtmlMultiple for one table id,
	 * marking the table's data with "true". Both methods must keep their argument order in step
	 * with each other.
	 */
	public String getJavaScriptHtml(String tableId) throws MacroExecutionException {
		String iconLocation = (sortIcon) ? "/download/resources/" + MODULE + "/img/" : "";
		includeWebResources();
		String columnTypesForArray = columnTypesArray();
		StringBuilder builder = new StringBuilder();
		String galdalinTableData = "$(\"table[id='" + escapeJavaScript(tableId) + "']\").data(\"appfire-table\",\"true\");";
		builder.append("\n<script type='text/javascript'>\n");
		builder.append("\n").append(galdalinTableData).append("\n");
		builder.append("(new ").append(TABLE_SORTER_OBJECT).append("()");
		builder.append(")").append(".customTable(");
		builder.append("'").append(escapeJavaScript(tableId)).append("',");
		builder.append(columnTypesForArray).append(",");
		builder.append("'").append(escapeJavaScript(columnAttributes)).append("'").append(",\n");
		builder.append(heading).append(",");
		builder.append(hideHeader).append(",");
		builder.append("'").append(escapeJavaScript((enableHighlighting) ? highlightColor : "")).append("',");
		builder.append(enableSorting).append(",\n");
		builder.append("'").append(escapeJavaScript(sortTip)).append("',");
		builder.append("'").append(escapeJavaScript(sortColumn)).append("',");
		builder.append(sortDescending).append(",\n");
		builder.append(autoNumber).append(",");
		builder.append(autoNumberSort).append(",");
		builder.append(enableHeadingAttributes).append(",\n");
		builder.append(footing).append(",");
		builder.append(autoTotal).append(",");
		builder.append("'").append(iconLocation).append("',");
		builder.append(retainRowStyleOrder).append(",\n");
		builder.append("'").append(escapeJavaScript(columnCalculations)).append("',");
		builder.append(allowExport).append(",");
		builder.append("'").append(escapeJavaScript(exportFileDelimiter)).append("',");
		builder.append(hasAttachmentPermission).append(",");
		builder.append("'").append(escapeJavaScript(border)).append("',");
		builder.append("'").append(escapeJavaScript(width)).append("',");
		builder.append("'").append(escapeJavaScript(style)).append("',");
		builder.append("'").append(escapeJavaScript(tableClass)).append("',\n");
		builder.append(multiple).append(",");
		builder.append("'").append(escapeJavaScript(columnStyles)).append("',\n");
		builder.append("'").append(escapeJavaScript(rowStyles)).append("',");
		builder.append("'").append(escapeJavaScript(autoTotalRowStyle)).append("',");
		builder.append(applyRowStyleToCell).append(",");
		builder.append(applyColStyleToCell).append(",");
		builder.append(displayDataFilter).append(",");
		builder.append("'").append(escapeJavaScript(rowOrientation)).append("',\n");
		builder.append(");");
		builder.append("\n");
		builder.append("\n</script>\n");

		return builder.toString();
	}

	/**
	 * Include JavaScript web resources using the {@link PageBuilderService}
	 * when it is available.
	 */
	protected void includeWebResources() {
		if (pageBuilderService != null) {
			// Web resources are requested only when a PageBuilderService has been set.
			includeWebResourcesUsingPageBuilderService();
		}
	}

	/**
	 * Include JavaScript web resources as determined by the column types used
	 * in the sorter.
	 */
	protected void includeWebResourcesUsingPageBuilderService() {
		// The first six resources are required for every table. The rest depend on substrings of
		// the column types string: "'M" adds moment, "'M" together with "(" also adds
		// moment-langs, and "(" together with any of "'I", "'F" or "'C" adds numeral-langs. For
		// example, a string with "'F" but no "(" adds nothing beyond the first six.
		pageBuilderService.assembler().resources().requireWebResource("confluence.web.resources:ajs");
		pageBuilderService.assembler().resources().requireWebResource("com.atlassian.auiplugin:aui-flag");
		pageBuilderService.assembler().resources().requireWebResource("org.ellaria.confluence.tablesorter:tablesorter");
		pageBuilderService.assembler().resources().requireWebResource("org.ellaria.confluence.tablesorter:tableexport");
		pageBuilderService.assembler().resources().requireWebResource("org.ellaria.confluence.tablesorter:appfiretablefilter");
		pageBuilderService.assembler().resources().requireWebResource("org.ellaria.confluence.tablesorter:numeral");
		if (columnTypes.contains("'M")) {
			pageBuilderService.assembler().resources().requireWebResource("org.ellaria.confluence.tablesorter:moment");
			if (columnTypes.contains("(")) {
				pageBuilderService.assembler().resources().requireWebResource("org.ellaria.confluence.tablesorter:moment-langs");
			}
		}
		if (columnTypes.contains("'I") || columnTypes.contains("'F") || columnTypes.contains("'C")) {
			if (columnTypes.contains("(")) {
				pageBuilderService.assembler().resources().requireWebResource("org.ellaria.confluence.tablesorter:numeral-langs");
			}
		}
	}
}
