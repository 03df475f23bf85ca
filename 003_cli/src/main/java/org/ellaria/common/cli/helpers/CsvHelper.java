/*
 * Renders CSV text into the caller's builder as a table. Rows are split on line breaks, the first
 * row becomes heading cells, and each cell passes through AugmentHelper unless the replace scope
 * is NONE. A wiki customizer gives wiki markup; any other customizer, or none, gives an HTML table
 * whose class comes from the customizer. The builder is only appended to and never reset.
 */
package org.ellaria.common.cli.helpers;

import java.util.List;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.Constants;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.objects.OutputCustomizer;

/**
 * Writes CSV text as a table: HTML, or wiki markup for the wiki customizer. The first row is the
 * heading.
 */
public class CsvHelper {

    protected final CliClient client;
    protected final AugmentHelper augmentHelper;

    public CsvHelper(CliClient client, AugmentHelper augmentHelper) {
        this.client = client;
        this.augmentHelper = augmentHelper;
    }

    public void convertCsv(StringBuilder out, String csvData, String separator, OutputCustomizer customizer,
            Constants.FindReplaceScope scope, Constants.OUTPUT_TYPE outputType) throws CliClient.ClientException {
        boolean wiki = customizer != null && customizer.getType() == OutputCustomizer.TYPE.WIKI;
        // Null data gives no rows, so HTML output is just an empty table. Trimming first drops
        // trailing line breaks; "a,b\r\n1,2\n" splits into "a,b" and "1,2".
        String[] rows = csvData == null ? new String[0] : csvData.trim().split("\\r?\\n");
        if (!wiki) {
            // With no customizer the class falls back to the same default that
            // OutputCustomizer.getTableClass uses.
            out.append("<table class=\"").append(customizer == null ? "confluenceTable" : customizer.getTableClass()).append("\"><tbody>");
        }
        for (int i = 0; i < rows.length; i++) {
            // HTML tables are given HTML-encoded text: the cells are read from the decoded row and encoded again
            List<String> cells = CsvUtilities.csvDataAsList(wiki ? rows[i] : CliUtils.htmlDecode(rows[i]), separator == null ? "," : separator,
                    '"', '\n');
            // Only row 0 is the heading, whatever its content.
            String cellTag = i == 0 ? "th" : "td";
            out.append(wiki ? "" : "<tr>");
            for (String cell : cells) {
                // A scope of NONE skips the client's replacements entirely.
                String text = scope == Constants.FindReplaceScope.NONE ? cell : augmentHelper.augment(cell);
                if (wiki) {
                    out.append(i == 0 ? "||" : "|").append(text);
                } else {
                    out.append('<').append(cellTag).append('>').append(CliUtils.htmlEncode(text)).append("</").append(cellTag).append('>');
                }
            }
            out.append(wiki ? (i == 0 ? "||\n" : "|\n") : "</tr>");
        }
        if (!wiki) {
            out.append("</tbody></table>");
        }
    }
}
