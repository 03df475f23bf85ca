/*
 * Turns the text of a pegdown wiki link into Confluence storage-format link markup. The text can
 * hold optional link text before a pipe, a target that may carry a space key, and an optional
 * attachment name after a caret. Targets containing :// that carry no space key are rendered as
 * ordinary links instead.
 */
package org.ellaria.confluence.cli;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.pegdown.LinkRenderer;
import org.pegdown.ast.WikiLinkNode;
import org.ellaria.common.cli.CliUtils;

/**
 * LinkRenderer for Confluence wiki style links [ThePage], [Some post|ThePage], [Some post|SpaceKey:ThePage]
 */
public class ConfluenceWikiLinkRenderer extends LinkRenderer {

    /**
     * Group 1 is the text before any pipe or caret, group 2 the pipe if present, group 3 the
     * target up to a caret, and group 4 everything after the caret.
     */
    protected static final Pattern CONFLUENCE_WIKI_LINK = Pattern.compile("([^\\|\\^]*)(\\|{0,1})([^\\^]*)\\^{0,1}(.*)");
    protected static final Pattern SPACE_PAGE = Pattern.compile("([^\\:]*)\\:(?!/)(.*)");

    /**
     * Render a link indicated by a wikilink as a link to a Confluence page
     */
    @Override
    public Rendering render(WikiLinkNode node) {

        Matcher matcherConfluenceWikiLink = CONFLUENCE_WIKI_LINK.matcher(node.getText());
        String confluenceLink;
        if (matcherConfluenceWikiLink.find()) {
            String text = matcherConfluenceWikiLink.group(1);
            String page = text;
            String linkText = "";
            if (!StringUtils.isBlank(matcherConfluenceWikiLink.group(2))) {
                linkText = matcherConfluenceWikiLink.group(1);
                page = matcherConfluenceWikiLink.group(3);
            }
            String spaceKey = "";
            String spaceString = ""; 
            if (!StringUtils.isBlank(page)) {
                Matcher matcherSpacePage = SPACE_PAGE.matcher(page);
                if (matcherSpacePage.find()) {
                    spaceKey = matcherSpacePage.group(1).trim();
                    spaceString = "ri:space-key=\"" + spaceKey + "\" ";
                    page = matcherSpacePage.group(2).trim();
                } else {
                    if (page.contains("://")) {
                        return new Rendering(page, matcherConfluenceWikiLink.group(1));
                    }
                }
            }
            String attachmentString = "";
            String attachmentStringEnd = "";
            String spaceStartString = "";
            // A space key with no page links to the space itself: [DOC:] gives <ac:link><ri:space
            // ri:space-key="DOC" /></ac:link>. An attachment clears this space element.
            if (page.equals("") && !spaceKey.equals("")) {
                spaceStartString = "<ri:space ";
            }
            if (!StringUtils.isBlank(matcherConfluenceWikiLink.group(4))) {
                attachmentString = "<ri:attachment ri:filename=\"" + CliUtils.encode(matcherConfluenceWikiLink.group(4)) + "\"> ";
                attachmentStringEnd = "</ri:attachment>";
                spaceStartString = "";
            }
            String pageString = spaceStartString + (StringUtils.isBlank(page) ? "" : "<ri:page ri:content-title=\"" + CliUtils.encode(page) + "\" ");
            String plainTextString = StringUtils.isBlank(linkText) ? "" : "<ac:plain-text-link-body><![CDATA[" + linkText + "]]></ac:plain-text-link-body>";
            confluenceLink = "<ac:link>" + attachmentString + pageString + spaceString + "/>" + attachmentStringEnd + plainTextString + "</ac:link>";
            // The built markup goes in the text slot, with an empty href.
            return new Rendering("", confluenceLink);
        } 
        
        return super.render(node);
    }
}
