/*
 * Stand-in for the host's wiki-markup renderer. The renderer is not rebuilt: this one escapes the
 * text and wraps each paragraph (text between blank lines) in <p>, its lines joined by <br />.
 * Beyond that it knows links ([Page], [alias|SPACE:Page], [SPACE:Page^file], [http://...]) and the old wiki-markup
 * macros that the loaded plug-in registers ({name:param|key=value}body{name}), which it runs, and
 * {noformat}: its body shown as escaped preformatted text (title as its heading), nothing in it run.
 */
package com.atlassian.renderer;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.util.HtmlUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ellaria.stubs.HostStore;
import org.ellaria.stubs.PluginHost;

public class WikiStyleRenderer {

    private static final Pattern MACRO = Pattern.compile("\\{([\\w-]+)(?::([^}]*))?}");
    private static final Pattern LINK = Pattern.compile("\\[(?:([^\\]|]+)\\|)?([^\\]|]+)]");

    public String convertWikiToXHtml(RenderContext context, String wiki) {
        List<String> macros = new ArrayList<>();
        String text = runMacros(context, wiki == null ? "" : wiki, macros);
        StringBuilder html = new StringBuilder();
        for (String paragraph : text.trim().split("\\R\\s*\\R")) {
            if (!paragraph.isBlank()) {
                html.append("<p>").append(String.join("<br />", links(context, HtmlUtil.htmlEncode(paragraph.trim())).split("\\R"))).append("</p>");
            }
        }
        String result = html.toString();
        for (int i = 0; i < macros.size(); i++) {
            result = result.replace("\uE000" + i + "\uE001", macros.get(i));
        }
        return result;
    }

    /** Runs each registered old wiki-markup macro with its body; its output stands in the text as a numbered mark. */
    private static String runMacros(RenderContext context, String wiki, List<String> outputs) {
        PluginHost host = PluginHost.current();
        StringBuilder text = new StringBuilder();
        Matcher start = MACRO.matcher(wiki);
        int done = 0;
        while (start.find(done)) {
            String name = start.group(1);
            int end = wiki.indexOf("{" + name + "}", start.end());
            boolean noformat = "noformat".equals(name);
            if (end < 0 || !noformat && (host == null || host.element("macro", "name", name) == null)) {
                text.append(wiki, done, start.end());
                done = start.end();
                continue;
            }
            String output;
            if (noformat) {
                String title = parameters(start.group(2)).get("title");
                output = "<div class=\"preformatted\">" + (title == null ? "" : "<div class=\"preformattedHeader\"><b>" + HtmlUtil.htmlEncode(title) + "</b></div>")
                        + "<pre>" + HtmlUtil.htmlEncode(wiki.substring(start.end(), end)) + "</pre></div>";
            } else {
                try {
                    output = host.macro(name, parameters(start.group(2)), wiki.substring(start.end(), end), true, context);
                } catch (Exception e) {
                    output = "<div class=\"error\"><span class=\"error\">Error rendering macro '" + name + "' : "
                            + HtmlUtil.htmlEncode(String.valueOf(e.getMessage())) + "</span></div>";
                }
            }
            text.append(wiki, done, start.start()).append('\uE000').append(outputs.size()).append('\uE001');
            outputs.add(output);
            done = end + name.length() + 2;
        }
        return text.append(wiki.substring(done)).toString();
    }

    /** "first|key=value|..." as macro parameters: a value without a key is parameter "0". */
    private static Map<String, String> parameters(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text != null) {
            for (String param : text.split("\\|")) {
                int equals = param.indexOf('=');
                if (equals > 0) {
                    params.put(param.substring(0, equals).trim(), param.substring(equals + 1).trim());
                } else if (!param.isBlank()) {
                    params.put("0", param.trim());
                }
            }
        }
        return params;
    }

    /** Links to URLs and to pages (of the page's space unless they name one). */
    private static String links(RenderContext context, String html) {
        Matcher link = LINK.matcher(html);
        StringBuilder result = new StringBuilder();
        while (link.find()) {
            String target = link.group(2).trim();
            String href;
            if (target.matches("(?i)(https?|ftp|mailto):.*")) {
                href = target;
            } else {
                String space = target.contains(":") ? target.substring(0, target.indexOf(':'))
                        : context instanceof PageContext ? ((PageContext) context).getSpaceKey() : null;
                target = target.substring(target.indexOf(':') + 1);
                href = "/display/" + space + "/" + HtmlUtil.urlEncode(target);
                if (target.contains("^")) {
                    String title = target.substring(0, target.indexOf('^'));
                    Page page = title.isEmpty() && context instanceof PageContext ? (Page) ((PageContext) context).getEntity() : HostStore.page(space, title);
                    target = target.substring(target.indexOf('^') + 1);
                    href = "/download/attachments/" + (page == null ? 0 : page.getId()) + "/" + HtmlUtil.urlEncode(target);
                }
            }
            String alias = link.group(1) == null ? target : link.group(1);
            link.appendReplacement(result, Matcher.quoteReplacement("<a href=\"" + href + "\">" + alias + "</a>"));
        }
        link.appendTail(result);
        return result.toString();
    }
}
