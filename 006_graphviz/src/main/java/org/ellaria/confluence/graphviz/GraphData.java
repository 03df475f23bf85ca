package org.ellaria.confluence.graphviz;

import com.atlassian.confluence.macro.MacroExecutionException;

import java.io.StringReader;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.CDATA;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/** 
 * This class handles the connection between a Confluence table and DOT commands
 */
public class GraphData
{
    protected final Logger log = LoggerFactory.getLogger(getClass());

    private static final String TABLE = "TABLE";
    private static final String TBODY = "TBODY";
    private static final String THEAD = "THEAD";
    private static final String TFOOT = "TFOOT";
    private static final String LINK = "A";
    private static final String TR = "TR";
    private static final String TH = "TH";

    private static final char NBSP = '\u00A0';
    private static final char QUOTE = '"';

    private static final String INDENT = "    ";

    /**
     * Positions within columnList. It must hold at least nine entries, and a negative entry means
     * that column is not used.
     */
    private static final int NODE1_INDEX = 0;
    private static final int NODE2_INDEX = 1;
    private static final int RELATIONSHIP_ATTRIBUTE_INDEX = 2;
    private static final int NODE1_ATTRIBUTE_INDEX = 3;
    private static final int NODE2_ATTRIBUTE_INDEX = 4;
    private static final int CLUSTER1_INDEX = 5;
    private static final int CLUSTER1_ATTRIBUTE_INDEX = 6;
    private static final int CLUSTER2_INDEX = 7;
    private static final int CLUSTER2_ATTRIBUTE_INDEX = 8;

    /** Table ids or numbers to process
     *  All tables by default
     */
    private String[] tableList = null;

    /** Rendered HTML that is scanned for tables */
    private String rendered = null;
    /**
     * The parsed document and the output are per instance, so each instance handles one rendering.
     */
    private Document doc = null;
    private final StringBuilder output = new StringBuilder();
    /**
     * This is mutated while rows are processed: every cluster label adds a "$label" key.
     */
    private Map<String, String> replaceMap = null;
    private int[] columnList = null;
    private int tableDepth = 0;
    private int tableCount = 0;

    public GraphData(String rendered, String[] tableList, int[] columnList, Map<String, String> replaceMap)
    {
        this.rendered = rendered;
        this.tableList = tableList;
        this.columnList = columnList;
        this.replaceMap = replaceMap;
    }

    public String processData() throws ParseException, MacroExecutionException
    {
        try
        {
            // The content is wrapped in a single <data> root so that HTML with several top-level
            // elements still parses as one document.
            doc = parseBody(rendered);
        }
        catch (org.dom4j.DocumentException exception)
        {
            throw new MacroExecutionException(exception);
        }

        Element element = doc.getRootElement();
        lookForTables(element);
        return output.toString();
    }


    /** Clean up the HTML and parse it into a DOM4J Document instance
     *
     * @return DOM4J {@link Document}
     *
     * @throws DocumentException if there any problems with the HTML
     */

    private Document parseBody(String rendered) throws org.dom4j.DocumentException
    {
        SAXReader saxReader = new SAXReader();
        // Every external entity or DTD reference resolves to empty input, so parsing never reads
        // files or URLs.
        saxReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return saxReader.read(new StringReader("<data>" + cleanHTML(rendered) + "</data>"));
    }

    /** Clean up the HTML as the parser will fail if it encounters &nbsp; entities.
     *
     *
     * @return String with &nbsp; entities replaced
     */

    private String cleanHTML(String rendered)
    {
        // &nbsp; is not an XML predefined entity and would make the parser fail, so it becomes a
        // plain space before parsing.
        return rendered.replaceAll("\\&nbsp;", " ");	// replacing with Space
    }


    /** Recursively lookup the DOM4J Document for Tables */
    private void lookForTables(Element startElement) throws ParseException
    {
        List<Element> elements = startElement.elements(); // Get all the children of the
        // current element.

        log.debug("elements count: {}", elements.size());
        log.debug("tableDepth: {}, tableCount: {}", tableDepth, tableCount);

        for (Element element: elements)
        {
            // Look for the table
            if (TABLE.equalsIgnoreCase(element.getName()))
            {
                // The count rises before the list check, so table numbers are 1-based in document
                // order and include nested tables.
                tableCount++;
                tableDepth++;

                if (isTableInList(element))
                {
                    processTableContent(element);
                }
                else
                {
                    // A table that is not selected is still searched, so selected tables nested
                    // inside it are found.
                    lookForTables(element);
                }

                tableDepth--;
                // Skips the recursion at the end of the loop, because the table's children were
                // already handled above.
                continue;
            }
            else if (element.attribute("class") != null &&
                     "preformattedContent panelContent".equalsIgnoreCase(element.attribute("class").getValue()))
            {
                String text = element.element("pre").getText().trim();

                // Preformatted panel text is taken only outside every table. A semicolon is added
                // when it lacks one.
                if (tableDepth == 0)
                {
                    output.append(text);
                    output.append(text.endsWith(";") ? "" : ";").append("\n");
                }
                else
                {
                    log.debug("ignore as table depth is not 0: {}", tableDepth);
                }
            }

            lookForTables(element); // Then process it as a parent in its own right.
        }
    }

    private Element lookForLink(Element startElement) throws ParseException
    {
        List<Element> elements = startElement.elements(); // Get all the children of the
        // current element.
        Iterator iterator = elements.iterator();

        if (iterator.hasNext())
        {
            // Only the first child is followed at each level, so a link that is not on the
            // first-child chain is missed.
            Element element = (Element) iterator.next();

            if (LINK.equalsIgnoreCase(element.getName()))
            {
                return element;
            }
            else
            {
                return lookForLink(element);
            }
        }

        return null;
    }

    /** Check if we're interested in this (possibly) nested table
     *
     * @param element table element
     *
     * @return true if the table is to be processed
     */

    private boolean isTableInList(Element element)
    {
        int i = 0;
        int tableListLength = tableList == null ? 0 : tableList.length;
        // A null or empty list selects every table.
        boolean found = (tableListLength == 0);

        Attribute attribute = element.attribute("id");
        String id = attribute == null ? null : attribute.getValue();

        while (!found && i < tableListLength)
        {
            // Matches either the id (case-insensitive) or the 1-based table number as text, e.g.
            // "2" for the second table met.
            found = tableList[i].equalsIgnoreCase(id) || tableList[i].equals(Integer.toString(tableCount));
            i++;
        }

        log.debug("found: " + found + ", i: " + i + ", tableCount: " + tableCount + ", id: " + id);
        return found;
    }

    /**
     * Process the rows of a table
     *
     * Note: we don't support row or column spanning
     *
     * @param element Table containing the rows
     *
     * @throws ParseException if a row can't be parsed
     */

    private void processTableContent(Element element) throws ParseException
    {
        processTableElements(element);
    }

    private void processTableElements(Element element) throws ParseException
    {
        for (Iterator iterator = element.elements().iterator(); iterator.hasNext();)
        {
            Element e = (Element) iterator.next();

            if (THEAD.equalsIgnoreCase(e.getName()) ||
                TBODY.equalsIgnoreCase(e.getName()) ||
                TFOOT.equalsIgnoreCase(e.getName()))
            {
                processTableElements(e);
            }
            else if (TR.equalsIgnoreCase(e.getName()))
            {
                processRow(e);
            }
        }
    }

    /** Process a row
     * Note: Ignore header rows (which start with a TH element)
     *
     * @param row Row to process
     */

    private void processRow(Element row) throws ParseException
    {
        List<Element> list = row.elements();

        // A row whose first cell is a TH is treated as a header and produces no output.
        if (list.size() > 0 && TH.equalsIgnoreCase(list.get(0).getName()))
        {
            return;
        }

        String node1 = getColumn(list, columnList[NODE1_INDEX]);
        String node2 = getColumn(list, columnList[NODE2_INDEX]);
        String relationshipAttributes = getAttributeColumn(list, columnList[RELATIONSHIP_ATTRIBUTE_INDEX]);
        String node1Attributes = getAttributeColumn(list, columnList[NODE1_ATTRIBUTE_INDEX], columnList[NODE1_INDEX]);
        String node2Attributes = getAttributeColumn(list, columnList[NODE2_ATTRIBUTE_INDEX], columnList[NODE2_INDEX]);
        String cluster1Attributes = getAttributeColumn(list, columnList[CLUSTER1_ATTRIBUTE_INDEX], columnList[CLUSTER1_INDEX]);
        String cluster2Attributes = getAttributeColumn(list, columnList[CLUSTER2_ATTRIBUTE_INDEX], columnList[CLUSTER2_INDEX]);
        String cluster1Label = getColumn(list, columnList[CLUSTER1_INDEX]);
        String cluster2Label = getColumn(list, columnList[CLUSTER2_INDEX]);

        long cluster1Number = generateClusterNumber(cluster1Label);
        long cluster2Number = generateClusterNumber(cluster2Label);

        // Replace any tokens in the attribute columns with the appropriate generated numbers

        if (cluster1Number > 0)
        {
            replaceMap.put("$" + cluster1Label, "cluster" + cluster1Number);
        }

        if (cluster2Number > 0)
        {
            replaceMap.put("$" + cluster2Label, "cluster" + cluster2Number);
        }

        boolean addLine = false;
        String indent = "";

        // Cluster2 is the outer subgraph and cluster1 is nested inside it, one indent deeper.
        if (cluster2Number > 0)
        {
            output.append("subgraph cluster" ).append( cluster2Number ).append( " { label=" ).append( quoteStringWithEscape(cluster2Label) ).append("; ");

            if (!cluster2Attributes.equals("") )
            {
                output.append( cluster2Attributes ).append("; ");
                addLine = true;
            }

            indent += INDENT;
        }

        if (cluster1Number > 0)
        {
            if (addLine)
            {
                output.append('\n');
                addLine = false;
            }

            output.append( indent ).append( "subgraph cluster" ).append( cluster1Number ).append( " { label=" ).append( quoteStringWithEscape(cluster1Label) ).append( "; ");

            if (!cluster1Attributes.equals("")) {
                output.append( cluster1Attributes).append("; ");
                addLine = true;
            }

            indent += INDENT;
        }

        String node1Quoted = quoteStringWithEscape(node1);
        String node2Quoted = quoteStringWithEscape(node2);

        // A node gets its own statement only when it has attributes or the other node is empty.
        // Otherwise the edge statement below declares it.
        if (!node1.equals( "" ) && (!node1Attributes.equals("") || node2.equals( "" )))
        {
            if (addLine)
            {
                output.append('\n');
                addLine = false;
            }

            output.append( indent ).append( node1Quoted );

            if (!node1Attributes.equals(""))
            {
                output.append(" [").append(node1Attributes ).append( "]; ");
                addLine = true;
            }
        }

        if (!node2.equals( "" ) && (!node2Attributes.equals( "" ) || node1.equals(  "" )))
        {
            if (addLine)
            {
                output.append('\n');
                addLine = false;
            }

            output.append( indent ).append( node2Quoted );

            if (!node2Attributes.equals( "" ))
            {
                output.append( " [" ).append( node2Attributes).append( "]; ");
                addLine = true;
            }
        }

        if (!node1.equals("") && !node2.equals(""))
        {
            if (addLine)
            {
                output.append('\n');
            }

            output.append( indent ).append( node1Quoted ).append( " -> " ).append( node2Quoted );

            if (!relationshipAttributes.equals( "" ))
            {
                output.append(" [" ).append( relationshipAttributes ).append( "]; ");
            }
        }
        else if (cluster1Number > 0 || cluster2Number > 0)
        {
            if (!node1.equals(""))
                output.append( node1Quoted ).append( "; ");

            if (!node2.equals( "" ))
                output.append( node2Quoted ).append( "; " );
        }

        // The inner cluster closes at its opening indent, and the outer closes at column zero.
        // This mirrors the opening order.
        if (cluster1Number > 0)
        {
            if (indent.length() >= INDENT.length())
            {
                indent = indent.substring(0, indent.length() - INDENT.length());
            }

            output.append('\n').append(indent).append("} ");
        }

        if (cluster2Number > 0)
        {
            output.append("\n} ");
        }

        output.append("\n");
    }


    private String getColumn(List<Element> list, int index)
            throws ParseException
    {
        String value = "";

        // An index that is negative or beyond the row's cells yields an empty string rather than
        // an error.
        if (index >= 0 && list.size() > index)
        {
            value = getFullText(list.get(index));
        }

        return value;
    }

    private String getAttributeColumn(List<Element> list, int index) throws ParseException
    {
        String value = getColumn(list, index);

        if (!value.equals(""))
        {
            // Replacements are applied in the map's iteration order, so keys where one contains
            // another can give results that depend on that order.
            for ( String key : replaceMap.keySet() )
            {
                value = StringUtils.replace(value, key, replaceMap.get(key));
            }
        }

        return value;
    }


    /** Deal with attaching a URL to a node label
     * A link found in the node name column is added to the attributes as a URL attribute
     */

    private String getAttributeColumn(List<Element> list, int index, int nodeIndex) throws ParseException
    {
        String value = getAttributeColumn(list, index);

        if (nodeIndex >= 0 && list.size() > nodeIndex)
        {
            Element link = lookForLink(list.get(nodeIndex));

            if (link != null)
            {
                // The leading space keeps URL apart from any existing attributes, e.g. "color=red"
                // becomes "color=red URL=\"...\" ".
                value += " URL=\"" + link.attribute("href").getStringValue() + "\" ";
                log.debug("value: {}", value);
            }
        }

        return value;
    }


    /** Generate a unique (ish) number for a cluster label */

    private long generateClusterNumber(String label)
    {
        // The unsigned 32-bit CRC ranges from 0 to 4294967295. Two labels with the same checksum
        // share one cluster name. Only values above zero open a subgraph.
        CRC32 crc = new CRC32();
        crc.update(label.getBytes());
        return crc.getValue();
    }

    /**
     * Gets the full text in the given element, stripping all the formatting (e.g. <p> tags) and fixing up non-breaking spaces.
     *
     * @param element element to get text for
     * @return all the text within the element.
     */
    private String getFullText(Element element)
    {
        if (element == null)
        {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        for (Iterator i = element.nodeIterator(); i.hasNext();)
        {
            Node node = (Node) i.next();

            // Text from all descendants is joined without separators, e.g. <p>A</p><p>B</p> gives
            // "AB".
            if ((node instanceof Text) || (node instanceof CDATA))
            {
                builder.append(node.getText());
            }
            else if (node instanceof Element)
            {
                builder.append(getFullText((Element) node));
            }
        }

        return builder.toString().replace(NBSP, ' ').trim();
    }


    /**
     * graphviz strings need to be wrapped with quotes.
     *
     * @param string string to wrap
     * @return string wrapped with delimiters to satisfy graphviz
     */
    public static String quoteStringWithEscape(String string)
    {
        StringBuilder result = new StringBuilder(string.length() + 20);
        result.append(QUOTE);

        for (int i = 0; i < string.length(); i++)
        {
            // Only double quotes are escaped, e.g. a"b becomes "a\"b" with the surrounding quotes.
            if (string.charAt(i) == QUOTE)
            {
                result.append('\\');
            }
            result.append(string.charAt(i));
        }

        result.append(QUOTE);

        return result.toString();
    }


    private void logElement(Element element)
    {
        if (log.isDebugEnabled())
        {
            log.debug("name: {}", element.getName());
            log.debug("node type: {}", element.getNodeTypeName());
            log.debug("string value: {}", element.getStringValue());
            log.debug("class: {}", element.attribute("class"));
            log.debug("href: {}", element.attribute("href"));
        }
    }

}
