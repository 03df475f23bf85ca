package org.ellaria.confluence.scriptutil;

import com.atlassian.confluence.util.HtmlUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Column and row styles of a table, as given by a macro's columnStyles and rowStyles parameters
 * (ScriptUtils.getStyles).
 */
public class TableStyleHelper {

	/**
	 * The lookahead keeps tags that only begin with tr, such as <track>, from matching; group 1
	 * holds the attributes.
	 */
	private static final Pattern ROW_START = Pattern.compile("(?i)<tr(?=[\\s>])([^>]*)>");
	private static final Pattern STYLE_ATTRIBUTE = Pattern.compile("(?i)\\sstyle\\s*=\\s*([\"'])(.*?)\\1");

	/**
	 * A column group that gives each column its style, in order; "" for no styles.
	 */
	public String constructColumnStyleHtml(List<String> columnStyles) {
		if (columnStyles == null || columnStyles.isEmpty()) {
			return "";
		}
		StringBuilder html = new StringBuilder("<colgroup>");
		for (String style : columnStyles) {
			html.append("<col style=\"").append(HtmlUtil.htmlEncode(style)).append("\"/>");
		}
		return html.append("</colgroup>").toString();
	}

	/**
	 * The rows of the table HTML with the row styles applied in turn (the first style to the first
	 * row, ..., then again from the first), before any style a row has. Heading rows keep theirs
	 * unless includeHeading is true.
	 */
	public String modifyTableRowStyles(String tableHtml, List<String> rowStyles, int heading, boolean includeHeading) {
		if (rowStyles == null || rowStyles.isEmpty()) {
			return tableHtml;
		}
		Matcher matcher = ROW_START.matcher(tableHtml);
		StringBuffer result = new StringBuffer();
		int row = 0;
		int styled = 0;
		while (matcher.find()) {
			String attributes = matcher.group(1);
			// Heading rows neither take a style nor advance the turn: with heading 1 and styles a
			// and b, rows 2, 3 and 4 get a, b and a.
			if (includeHeading || row++ >= heading) {
				String style = HtmlUtil.htmlEncode(rowStyles.get(styled++ % rowStyles.size()));
				Matcher existing = STYLE_ATTRIBUTE.matcher(attributes);
				// The new style goes first so that the row's own declarations, coming later, win;
				// quoteReplacement keeps $ and \ in a style literal.
				attributes = existing.find() ? existing.replaceFirst(" style=\"" + Matcher.quoteReplacement(style) + ";$2\"") : attributes + " style=\"" + style + "\"";
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement("<tr" + attributes + ">"));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
