package org.ellaria.confluence.table;

import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.ScriptUtils;
import org.ellaria.confluence.tablesorter.TableSorter;
import org.ellaria.confluence.tablesorter.TableUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns CSV values into an HTML table and adds the table sorter's script to it. The values are
 * those of ScriptUtils.csvDataAsList: the fields of all rows in one list, where an element that
 * holds the end-of-line character ends a row. With a column count set, the values are rows of
 * that many fields instead.
 * <p>
 * Options come from the parameters given to the helper, else from the macro's: output ("html", or
 * "wiki" to render each cell as wiki markup), columns (the columns to show, in order, by number or
 * heading) and escape (escape wiki markup in the cells of wiki output). The heading and footing row
 * counts are the table sorter's. In anti-XSS mode the cells of HTML output are shown as text.
 */
public class CsvHelper {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected static final RenderMode RENDER_MODE_WIKI = RenderMode.suppress(256L);

    protected final SubRenderer subRenderer;
    protected final TableSorter tableSorter;
    protected final Map<String, Object> params;
    protected final String[] values;

    /**
     * HTML cells are encoded unless this is turned off. Wiki cells are rendered instead and never
     * encoded.
     */
    protected boolean antiXssMode = true;
    protected char eolChar = '\n';
    protected String tableId;
    /**
     * A value of 0 or less means no row limit.
     */
    protected int rowCount = 0;
    /**
     * A value of 0 or less means rows end at the end-of-line value.
     */
    protected int columnCount = 0;

    public CsvHelper(SubRenderer subRenderer, TableSorter tableSorter, Map<String, Object> params, String[] values) {
        this.subRenderer = subRenderer;
        this.tableSorter = tableSorter;
        this.params = params;
        this.values = values;
    }

    public void setAntiXssMode(boolean antiXssMode) {
        this.antiXssMode = antiXssMode;
    }

    public void setEolChar(char eolChar) {
        this.eolChar = eolChar;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    /**
     * The number of rows to show, the heading included; all when not set.
     */
    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    /**
     * The number of fields of each row, for values without row ends.
     */
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    /**
     * The table of the values, with the columns given here (null: the columns option).
     */
    public String generateOutput(MacroInfo info, String columns, String macroName) throws MacroExecutionException {
        return constructHtml(info, (columns != null) ? columns : getParameter(info, "columns", null), macroName);
    }

    /**
     * The table of the values with the columns given (a comma-separated list of column numbers,
     * counted from 1, or headings), all when null.
     */
    public String constructHtml(MacroInfo info, String columns, String macroName) throws MacroExecutionException {
        List<List<String>> rows = getRows();
        // The widest row sets the table width, and shorter rows are padded with '' cells below.
        int width = 0;
        for (List<String> row : rows) {
            width = Math.max(width, row.size());
        }
        // Headings for lookup by name come from the first kept row. An empty table has none, so
        // only numbers can select its columns.
        List<Integer> shown = selectColumns(columns, rows.isEmpty() ? new ArrayList<String>() : rows.get(0), width);
        boolean wiki = "wiki".equalsIgnoreCase(getParameter(info, "output", "html"));
        int heading = tableSorter.getHeading();
        log.debug("{} rows of {} columns, {} shown, heading rows {}", rows.size(), width, shown.size(), heading);

        StringBuilder html = new StringBuilder("<div class=\"table-wrap\">");
        html.append(ScriptUtils.getStandardTableHtml(info, tableId, "", false)).append("<tbody>\n");
        for (int r = 0; r < rows.size(); r++) {
            // The table sorter's heading count marks the first rows as th. getHeading gets the
            // shown position c, not the source column.
            boolean isHeading = r < heading;
            html.append("<tr>");
            for (int c = 0; c < shown.size(); c++) {
                List<String> row = rows.get(r);
                int column = shown.get(c);
                String cell = (column < row.size()) ? row.get(column) : "";
                if (isHeading) {
                    cell = getHeading(c, cell, wiki);
                }
                html.append(isHeading ? "<th class=\"confluenceTh\">" : "<td class=\"confluenceTd\">");
                html.append(wiki ? renderWiki(info, cell) : (antiXssMode ? HtmlUtil.htmlEncode(cell) : cell));
                html.append(isHeading ? "</th>" : "</td>");
            }
            html.append("</tr>\n");
        }
        return html.append("</tbody></table></div>").toString();
    }

    /**
     * The table followed by the table sorter's script for it, and led by the export links when
     * allowExport is set.
     */
    public String handleTableSorterAdditions(MacroInfo info, String html) throws MacroExecutionException {
        StringBuilder result = new StringBuilder();
        // The export link is added only when the macro has content.
        if (ScriptUtils.getBoolean("allowExport", false, info) && info.getContent() != null) {
            result.append(TableUtil.appendExportLink(true, info.getContent(), tableId));
        }
        result.append(html);
        result.append(tableSorter.getJavaScriptForDateFunctions());
        result.append(tableSorter.getJavaScriptHtml(tableId));
        return result.toString();
    }

    /**
     * The text of a heading cell of the shown column at this position.
     */
    protected String getHeading(int position, String cell, boolean wiki) {
        return cell;
    }

    /**
     * The option given to the helper (even when null); else the macro's parameter.
     */
    protected String getParameter(MacroInfo info, String name, String defaultValue) {
        if (params != null && params.containsKey(name)) {
            Object value = params.get(name);
            // A key given to the helper with a null value means the default, not the macro's
            // parameter.
            return (value == null) ? defaultValue : value.toString();
        }
        return info.getMacroParams().getString(name, defaultValue);
    }

    protected String renderWiki(MacroInfo info, String cell) {
        String wiki = Boolean.parseBoolean(getParameter(info, "escape", "false")) ? escapeWiki(cell) : cell;
        PageContext context = (info.getConversionContext() == null) ? new PageContext() : info.getConversionContext().getPageContext();
        String rendered = subRenderer.render(wiki, context, RENDER_MODE_WIKI).trim();
        // a cell is one paragraph: its tags go
        if (rendered.startsWith("<p>") && rendered.endsWith("</p>") && rendered.indexOf("<p>", 1) < 0) {
            // This cuts the 3 characters of '<p>' and the 4 of '</p>', so '<p>x</p>' gives 'x'.
            rendered = rendered.substring(3, rendered.length() - 4);
        }
        return rendered;
    }

    /**
     * The text with the characters of wiki markup escaped.
     */
    protected static String escapeWiki(String text) {
        // Each of \ | [ ] { } * _ ^ ~ + - # ! ? gets a backslash before it, so 'a|b' becomes
        // 'a\|b'.
        return (text == null) ? "" : text.replaceAll("([\\\\|\\[\\]{}*_^~+\\-#!?])", "\\\\$1");
    }

    private List<List<String>> getRows() {
        List<List<String>> rows = new ArrayList<List<String>>();
        String eol = String.valueOf(eolChar);
        List<String> row = new ArrayList<String>();
        for (String value : values) {
            // In fixed-width mode, end-of-line values are dropped and a row closes every
            // columnCount fields. For example, 5 fields with a count of 2 give rows of 2, 2 and 1.
            if (columnCount > 0) {
                if (!eol.equals(value)) {
                    row.add(value);
                }
                if (row.size() == columnCount) {
                    rows.add(row);
                    row = new ArrayList<String>();
                }
            } else if (eol.equals(value)) {
                // In row mode, the end-of-line value closes the row and is not kept.
                addRow(rows, row);
                row = new ArrayList<String>();
            } else {
                row.add(value);
            }
        }
        // This adds the last row, which has no end-of-line after it, or the leftover fields in
        // fixed-width mode.
        addRow(rows, row);
        // rowCount includes the heading rows.
        return (rowCount > 0 && rows.size() > rowCount) ? rows.subList(0, rowCount) : rows;
    }

    /**
     * Adds the row unless it is an empty line.
     */
    private static void addRow(List<List<String>> rows, List<String> row) {
        // A row with no fields, or with one blank field as a blank line gives, is skipped.
        if (!row.isEmpty() && !(row.size() == 1 && StringUtils.isBlank(row.get(0)))) {
            rows.add(row);
        }
    }

    /**
     * The indexes of the columns to show: those named (by number from 1 or by heading), else all.
     *
     * @throws MacroExecutionException for a column that the table does not have
     */
    private List<Integer> selectColumns(String columns, List<String> headings, int width) throws MacroExecutionException {
        List<Integer> shown = new ArrayList<Integer>();
        // Blank means all columns, in order.
        if (StringUtils.isBlank(columns)) {
            for (int c = 0; c < width; c++) {
                shown.add(c);
            }
            return shown;
        }
        for (String column : columns.split(",")) {
            String name = column.trim();
            if (name.isEmpty()) {
                continue;
            }
            // Numbers count from 1, so '0' gives -1 and fails. A name is matched against the
            // trimmed first-row cells, ignoring case. A column named twice is shown twice.
            int index = name.matches("\\d+") ? Integer.parseInt(name) - 1 : indexOfIgnoreCase(headings, name);
            // With no rows the width is 0, and then no upper bound applies.
            if (index < 0 || (width > 0 && index >= width)) {
                throw new MacroExecutionException("The table has no column " + name + ".");
            }
            shown.add(index);
        }
        return shown;
    }

    private static int indexOfIgnoreCase(List<String> headings, String name) {
        for (int i = 0; i < headings.size(); i++) {
            if (headings.get(i).trim().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
