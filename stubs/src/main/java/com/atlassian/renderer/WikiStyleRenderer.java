/*
 * Stand-in for the host's wiki-markup renderer. The renderer is not rebuilt: this one escapes the
 * text and wraps each paragraph (text between blank lines) in <p>, its lines joined by <br />.
 */
package com.atlassian.renderer;

import com.atlassian.confluence.util.HtmlUtil;

public class WikiStyleRenderer {

    public String convertWikiToXHtml(RenderContext context, String wiki) {
        StringBuilder html = new StringBuilder();
        for (String paragraph : (wiki == null ? "" : wiki.trim()).split("\\R\\s*\\R")) {
            if (!paragraph.isBlank()) {
                html.append("<p>").append(String.join("<br />", HtmlUtil.htmlEncode(paragraph.trim()).split("\\R"))).append("</p>");
            }
        }
        return html.toString();
    }
}
