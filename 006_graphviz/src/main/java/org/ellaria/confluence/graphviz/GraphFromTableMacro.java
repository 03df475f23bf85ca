/*
 * Turns table data in the rich-text body into a Graphviz chart by building wiki text for a
 * flowchart macro and rendering that text. execute reads the parameters and passes the free-text
 * ones (attachment comment, node, edge) through GraphvizUtils.validateMacroXss. It then writes a
 * flowchart header, node, edge and rankdir defaults, and any remaining parameters as key=value
 * lines. GraphData converts the body, limited to the chosen tables, columns and replacements, into
 * the flowchart's content, and subRenderer renders the whole string. getColumnList and
 * getReplaceMap parse the columns and replace parameters, and splitCsvData does the quote-aware
 * comma split for the replace text.
 */
package org.ellaria.confluence.graphviz;

import com.atlassian.bandana.BandanaManager;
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
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ellaria.confluence.graphviz.util.GraphvizUtils;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.LicensedScriptMacroWithLegacyRender;
import org.ellaria.confluence.scriptutil.ScriptUtils;

public class GraphFromTableMacro extends LicensedScriptMacroWithLegacyRender {

    protected final boolean ExemptDeveloperLicense = true;
    protected static final RenderMode RENDER_MODE = RenderMode.allow(1028L);
    /**
     * Render mode passed to subRenderer when the generated flowchart wiki text is rendered.
     */
    private static final RenderMode RENDER_MODE_WIKI = RenderMode.suppress(256L);
    /**
     * Platform line separator; splitCsvData uses it to find lines that begin with a delimiter.
     */
    private static final String eolString = System.getProperty("line.separator");
    /**
     * Fixed number of column slots: getColumnList always returns an array of this length, so at
     * most nine columns are read from the columns parameter.
     */
    private static final int columnListLength = 9;

    /**
     * Passed to every GraphvizUtils.validateMacroXss call in execute.
     */
    protected final BandanaManager bandanaManager;

    public GraphFromTableMacro(SettingsManager settingsManager, BootstrapManager bootstrapManager, PageTemplateManager pageTemplateManager,
            SpaceManager spaceManager, PageManager pageManager, PermissionManager permissionManager, AttachmentManager attachmentManager,
            LocaleManager localeManager, I18NBeanFactory i18nBeanFactory, PluginLicenseManager licenseManager, XhtmlContent xhtmlContent,
            SubRenderer subRenderer, BandanaManager bandanaManager) {
        super(settingsManager, bootstrapManager, pageTemplateManager, spaceManager, pageManager, permissionManager, attachmentManager,
                localeManager, i18nBeanFactory, licenseManager, xhtmlContent, subRenderer);
        this.bandanaManager = bandanaManager;
    }

    @Override
    protected boolean exemptDeveloperLicense() {
        return ExemptDeveloperLicense;
    }

    @Override
    protected String getMacroName() {
        return "graph-from-table";
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.RICH_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }

    @Override
    public String execute(MacroInfo macroInfo) throws MacroExecutionException {

        // The license check runs before any parameter is read.
        validateLicense(licenseManager);

        String s = "";

        try {
            long lStartTime = System.currentTimeMillis();
            StringBuilder stringBuilder = new StringBuilder(1024);

            String outputString = macroInfo.getMacroParams().getString("output", "png").toLowerCase();
            // showdata wins when present; otherwise displaydata is used, and false when neither is
            // set.
            boolean showData = ScriptUtils.getBoolean("showdata", ScriptUtils.getBoolean("displaydata", false, macroInfo), macroInfo);
            // showcode likewise falls back to showwiki, then to false.
            boolean showCode = ScriptUtils.getBoolean("showcode", ScriptUtils.getBoolean("showwiki", false, macroInfo), macroInfo);
            String attachment = macroInfo.getMacroParams().getString("attachment", null);
            String attachmentVersion = macroInfo.getMacroParams().getString("attachmentversion", null);
            String attachmentComment = macroInfo.getMacroParams().getString("attachmentcomment", null);
            GraphvizUtils.validateMacroXss(bandanaManager, i18NBeanFactory, attachmentComment);
            boolean thumbnail = ScriptUtils.getBoolean("thumbnail", false, macroInfo);
            String node = macroInfo.getMacroParams().getString("node", null);
            GraphvizUtils.validateMacroXss(bandanaManager, i18NBeanFactory, node);
            // A node or edge value becomes a DOT default-attribute statement, so node=shape=box
            // gives "node [shape=box]; "; an absent value adds nothing.
            String nodeString = node == null ? "" : "node [" + node + "]; ";
            String edge = macroInfo.getMacroParams().getString("edge", null);
            GraphvizUtils.validateMacroXss(bandanaManager, i18NBeanFactory, edge);
            String edgeString = edge == null ? "" : "edge [" + edge + "]; ";
            // Only LR, in any case, gives left-to-right; any other or missing direction gives
            // top-to-bottom.
            String orientation = "rankdir=" + (macroInfo.getMacroParams().getString("direction", "").equalsIgnoreCase("LR") ? "LR; " : "TB; ");
            String replace = macroInfo.getMacroParams().getString("replace", "");
            String tables = macroInfo.getMacroParams().getString("tables", "");
            String[] tableList = null;
            // A blank tables parameter leaves tableList null; entries are not trimmed, so "a, b"
            // gives "a" and " b".
            if (tables != null && !tables.trim().equals("")) {
                tableList = tables.split(",");
            }
            // The default selects the first nine columns in order.
            String columns = macroInfo.getMacroParams().getString("columns", "1,2,3,4,5,6,7,8,9");
            int[] columnList = getColumnList(columns);
            Map<String, String> replaceMap = getReplaceMap(replace);

            // Header of the flowchart macro; the attachment settings are added only when given,
            // and thumbnail only when true.
            stringBuilder.append("\n{flowchart:").append("output=").append(outputString);
            stringBuilder.append("|showCode=").append(showCode ? "true" : "false");
            stringBuilder.append(attachment != null ? "|attachment=" + attachment : "");
            stringBuilder.append(attachmentVersion != null ? "|attachmentVersion=" + attachmentVersion : "");
            stringBuilder.append(attachmentComment != null ? "|attachmentComment=" + attachmentComment : "");
            stringBuilder.append(thumbnail ? "|thumbnail=true" : "");
            stringBuilder.append("}\n");
            stringBuilder.append(nodeString).append(edgeString).append(orientation);

            // Parameters not consumed above are copied through as key=value lines after the
            // header, so a parameter ranksep with value 1 becomes "ranksep=1". Skipped are the
            // keys named in the condition, blank keys, "0", keys starting with a colon, and @body.
            for (String key : macroInfo.getMacroParamsMap().keySet()) {

                key = key.trim();
                String keyLower = key.toLowerCase();
                if (!key.equals("") && !keyLower.equals("0") && !key.startsWith(":") && !key.equals("@body") && !keyLower.equals("node")
                        && !keyLower.equals("edge") && !keyLower.equals("showdata") && !keyLower.equals("displaydata") && !keyLower.equals("output")
                        && !keyLower.equals("showwiki") && !keyLower.equals("showcode") && !keyLower.equals("direction") && !keyLower.equals("tables")
                        && !keyLower.equals("columns") && !keyLower.equals("replace") && !keyLower.equals("attachment")
                        && !keyLower.equals("attachmentversion") && !keyLower.equals("attachmentcomment") && !keyLower.equals("thumbnail")) {
                    stringBuilder.append("\n").append(key).append("=").append(macroInfo.getMacroParamsMap().get(key));
                }
            }
            stringBuilder.append("\n");

            // GraphData gets the raw body with the table filter, the zero-based column indexes and
            // the replace map; processData below produces the lines placed inside the flowchart
            // macro.
            GraphData graphData = new GraphData(macroInfo.getMacroBody(), tableList, columnList, replaceMap);
            if (showData) {
                // s holds the raw body only when showData is set; it is also the message logged on
                // an unexpected error.
                s = macroInfo.getMacroBody();
            }
            stringBuilder.append(graphData.processData());
            stringBuilder.append("{flowchart} ");

            log.debug(stringBuilder.toString());

            // The complete flowchart wiki text is rendered in the current page context, so the
            // flowchart macro draws the graph.
            String s2 = subRenderer.render(stringBuilder.toString(), macroInfo.getConversionContext().getPageContext(), RENDER_MODE_WIKI);

            log.debug("Total elapsed time: " + (System.currentTimeMillis() - lStartTime) + " ms");
            appendReadonlyError(macroInfo, stringBuilder);
            // When showData is set, the raw body follows the rendered graph.
            return s2 + (showData ? s : "");

        } catch (MacroExecutionException e) {
            // A MacroExecutionException passes through unchanged; any other exception is logged
            // and wrapped below.
            throw e;
        } catch (Exception ex) {
            log.error(s, ex);
            throw new MacroExecutionException("Unexpected program error: " + ex.toString());
        }
    }

    /**
     * Parses comma-separated one-based column numbers into zero-based indexes. Each of the nine
     * slots starts at -1 and keeps that value when its entry is missing or not an integer; entries
     * after the ninth are ignored. For "2, x,4" the result is [1, -1, 3, -1, -1, -1, -1, -1, -1].
     */
    private int[] getColumnList(String columns) {
        String[] stringList = columns.split(",");

        int[] columnList = new int[columnListLength];

        for (int i = 0; i < columnListLength; i++) {
            columnList[i] = -1;
            if (i < stringList.length) {
                try {
                    columnList[i] = Integer.parseInt(stringList[i].trim()) - 1;
                } catch (NumberFormatException nfe) {
                    // Ignore error and return -1.
                }
            }
        }
        return columnList;
    }

    /**
     * Builds a map from replace text of the form key:value,key:value. Commas inside single quotes
     * do not split, and a value fully enclosed in single quotes loses them: "a:'x,y', b:z" gives a
     * -> x,y and b -> z. Entries with no colon, or with the colon first, are dropped. The key is
     * the text before the first colon, a repeated key keeps its last value, and blank input gives
     * an empty map.
     */
    protected Map<String, String> getReplaceMap(String replaceText) {
        Map<String, String> map = new HashMap<String, String>();
        char quote = '\'';
        String stringQuote = "'";
        String[] list = splitCsvData(replaceText, ",", new String(stringQuote));
        for (int i = 0; i < list.length; i++) {
            String pair = list[i].trim();
            int findAt = pair.indexOf(":");

            if (findAt > 0) {
                // Strip surrounding single quotes from the value
                String value = pair.substring(findAt + 1);
                if (value.length() > 1 && value.charAt(0) == quote && value.charAt(value.length() - 1) == quote) {
                    value = value.substring(1, value.length() - 1);
                }
                map.put(pair.substring(0, findAt), value);
            }
        }
        return map;
    }

    /**
     * Splits data on the delimiter only where the remaining text holds an even number of quote
     * characters, that is, where the delimiter stands outside quotes; with MULTILINE, ^ also
     * matches at each line start. delimiter and quote go into the regular expression unescaped, so
     * they must not be regex metacharacters; the comma and single quote used here are not.
     */
    protected String[] splitCsvData(String data, String delimiter, String quote) {

        String patternString = "(?:^|" + delimiter + ")(?=(?:[^" + quote + "]*" + quote + "[^" + quote + "]*" + quote + ")*(?![^" + quote + "]*" + quote
                + "))";

        // For a single-character delimiter, a space is inserted between a line break and a
        // delimiter that opens the next line.
        if (delimiter.length() == 1) {
            Pattern pattern = Pattern.compile(eolString + delimiter);
            Matcher matcher = pattern.matcher(data);
            data = matcher.replaceAll(eolString + " " + delimiter);
        }
        Pattern pattern = Pattern.compile(patternString, Pattern.MULTILINE);
        return pattern.split(data);
    }

    /**
     * When the platform is read-only and an attachment parameter is given, puts a warning box with
     * the localized read-only message at the front of sb and returns the same builder.
     */
    private StringBuilder appendReadonlyError(MacroInfo macroInfo, StringBuilder sb) {
        final String attachment = macroInfo.getMacroParams().getString("attachment", null);
        if (ScriptUtils.isReadOnly() && attachment != null) {
            final String html = "<div class=\"aui-message aui-message-warning\">\n" + "    <p>"
                    + getText(GraphFromTableMacro.class.getPackage().getName() + ".graphviz-attachment-readonly-warning-message") + "    </p>\n"
                    + "</div>";
            sb.insert(0, html);
        }
        return sb;
    }

}
