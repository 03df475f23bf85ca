package org.ellaria.confluence.table;

import com.atlassian.renderer.v2.SubRenderer;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.tablesorter.TableSorter;

/**
 * The table of CSV made from JSON (JsonUtils.convertJsonToCsv): its headings can be replaced by
 * the heading augments, a comma-separated list of texts for the shown columns in order, where a
 * blank entry keeps the heading.
 */
public class CsvHelperForJsonTable extends CsvHelper {

    protected String sortPaths;
    protected boolean escapeWiki = false;
    protected String headingAugments;

    public CsvHelperForJsonTable(MacroInfo info, SubRenderer subRenderer, TableSorter tableSorter, Map<String, Object> params, String[] values) {
        super(subRenderer, tableSorter, params, values);
        // The macro parameter is the default, and setHeadingAugments replaces it.
        this.headingAugments = info.getMacroParams().getString("headingaugments", null);
    }

    /**
     * The JSON paths the rows are sorted by.
     */
    public void setSortPaths(String sortPaths) {
        this.sortPaths = sortPaths;
    }

    /**
     * Whether wiki markup in the heading augments of wiki output is escaped (JsonUtils escapes the
     * values and headings it makes).
     */
    public void setEscapeWiki(boolean escapeWiki) {
        this.escapeWiki = escapeWiki;
    }

    public void setHeadingAugments(String headingAugments) {
        this.headingAugments = headingAugments;
    }

    @Override
    protected String getHeading(int position, String cell, boolean wiki) {
        // Entries are indexed by shown column position, so 'Key,,Summary' renames the first and
        // third shown headings and keeps the second.
        String[] augments = StringUtils.isBlank(headingAugments) ? new String[0] : headingAugments.split(",");
        String heading = (position < augments.length && StringUtils.isNotBlank(augments[position])) ? augments[position].trim() : cell;
        // Only a heading taken from the augments is escaped. The cell's own heading came from
        // JsonUtils, which escapes it there when asked.
        return (wiki && escapeWiki && heading != cell) ? escapeWiki(heading) : heading;
    }
}
