package org.ellaria.common.cli;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

/**
 * Makes HTML (such as rendered markdown) into the well-formed XML that storage format is.
 */
public class JsoupUtils {

    private JsoupUtils() {
    }

    /** The body of the HTML as XHTML: empty elements closed, entities as characters. */
    public static String cleanStorageFormatCases(String html) {
        Document document = Jsoup.parseBodyFragment(html);
        // Xml syntax closes empty elements, as in <br />. No pretty printing keeps the whitespace
        // as given, and xhtml escaping writes only the XML entities.
        document.outputSettings().syntax(Document.OutputSettings.Syntax.xml).prettyPrint(false)
                .escapeMode(org.jsoup.nodes.Entities.EscapeMode.xhtml);
        return document.body().html();
    }

    /** The XML with its elements balanced, as the XML parser reads it. */
    public static String cleanXml(String xml) {
        // The XML parser keeps tags as written instead of applying HTML rules.
        Document document = Jsoup.parse(xml, "", Parser.xmlParser());
        document.outputSettings().syntax(Document.OutputSettings.Syntax.xml).prettyPrint(false)
                .escapeMode(org.jsoup.nodes.Entities.EscapeMode.xhtml);
        return document.html();
    }
}
