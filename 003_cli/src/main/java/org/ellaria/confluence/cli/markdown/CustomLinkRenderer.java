/*
 * Renders flexmark WikiLink nodes written in Confluence style as Confluence storage-format ac:link
 * markup. The factory names the stock WikiLinkNodeRenderer factory as its delegate, so when
 * getLink returns null the handler calls delegateRender and the node renders as an ordinary wiki
 * link. getLink parses the link with two regexes, builds resource-identifier elements for the
 * page, space and attachment, and the handler writes the result raw.
 */
package org.ellaria.confluence.cli.markdown;

import com.vladsch.flexmark.ext.wikilink.WikiLink;
import com.vladsch.flexmark.ext.wikilink.internal.WikiLinkNodeRenderer;
import com.vladsch.flexmark.html.CustomNodeRenderer;
import com.vladsch.flexmark.html.HtmlWriter;
import com.vladsch.flexmark.html.renderer.DelegatingNodeRendererFactory;
import com.vladsch.flexmark.html.renderer.NodeRenderer;
import com.vladsch.flexmark.html.renderer.NodeRendererContext;
import com.vladsch.flexmark.html.renderer.NodeRendererFactory;
import com.vladsch.flexmark.html.renderer.NodeRenderingHandler;
import com.vladsch.flexmark.util.options.DataHolder;
import com.vladsch.flexmark.util.sequence.BasedSequence;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliUtils;

public class CustomLinkRenderer implements NodeRenderer
{
    public static class Factory implements DelegatingNodeRendererFactory
    {
        @Override
        public NodeRenderer create(DataHolder options)
        {
            return new CustomLinkRenderer();
        }

        @Override
        public Set<Class<? extends NodeRendererFactory>> getDelegates()
        {
            Set<Class<? extends NodeRendererFactory>> set = new HashSet<Class<? extends NodeRendererFactory>>();

            set.add(WikiLinkNodeRenderer.Factory.class);

            return set;
        }
    }

    @Override
    public Set<NodeRenderingHandler<?>> getNodeRenderingHandlers()
    {
        HashSet<NodeRenderingHandler<?>> set = new HashSet<NodeRenderingHandler<?>>();

        set.add(new NodeRenderingHandler<WikiLink>(
                WikiLink.class, new CustomNodeRenderer<WikiLink>()
                {
                    @Override
                    public void render(WikiLink node, NodeRendererContext context,
                            HtmlWriter html)
                    {
                        String link = getLink(node);

                        if (link != null)
                        {
                            html.raw(link);
                        }
                        else
                        {
                            context.delegateRender();
                        }
                    }
                }));

        return set;
    }

    /**
     * Returns null for a link whose page part contains :// and has no space prefix, which leaves
     * it to the default renderer. Example: the link DEV:Home^file.png gives page Home in space DEV
     * with attachment file.png, producing <ac:link><ri:attachment ri:filename="file.png"> <ri:page
     * ri:content-title="Home" ri:space-key="DEV" /></ri:attachment></ac:link>.
     */
    protected String getLink(WikiLink node)
    {
        /*
         * Confluence style wiki links look like: [label | space:page ^ attachment]
         * and are converted to Confluence storage format link markup.
         */

        Pattern CONFLUENCE_WIKI_LINK = Pattern
                .compile("([^\\|\\^]*)(\\|{0,1})([^\\^]*)\\^{0,1}(.*)");

        Pattern SPACE_PAGE = Pattern
                .compile("([^\\:]*)\\:(?!/)(.*)");

        BasedSequence linkText = node.getText();
        BasedSequence linkNode = node.getLink();

        Matcher matcher = null;

        // When the node carries separate text, it is rejoined as text|link so the same pattern
        // sees a label; otherwise only the link is parsed.
        if ((linkText != null) && StringUtils.isNotBlank(linkText.toString()))
        {
            String linkNodeStr = linkText + "|" + linkNode.toString();

            matcher = CONFLUENCE_WIKI_LINK.matcher(linkNodeStr);
        }
        else
        {
            matcher = CONFLUENCE_WIKI_LINK.matcher(linkNode);
        }

        String label = "";
        String spaceKey = "";
        String spaceString = "";
        String attachmentString = "";
        String attachmentStringEnd = "";

        String link = null;

        boolean done = false;

        if (matcher.find())
        {
            String page = null;

            // With no | present, the first group is the page; with one, the first group is the
            // label and the third group is the page.
            if (StringUtils.isBlank(matcher.group(2)))
            {
                page = matcher.group(1);
            }
            else
            {
                label = matcher.group(1);
                page = matcher.group(3);
            }

            if (StringUtils.isNotBlank(page))
            {
                Matcher matcherSpacePage = SPACE_PAGE
                        .matcher(page);

                if (matcherSpacePage.lookingAt())
                {
                    spaceKey = matcherSpacePage.group(1).trim();

                    spaceString = "ri:space-key=\"" + spaceKey + "\" ";

                    page = matcherSpacePage.group(2).trim();

                }
                else if (page.contains("://"))
                {
                    // The link contains a scheme prefix, we should treat the
                    // whole page value explicitly as an external link
                    done = true;
                }
            }

            if (!done)
            {
                // A space key with an empty page title links to the space itself: DEV: yields
                // <ac:link><ri:space ri:space-key="DEV" /></ac:link>.
                String spaceStartString = (page.equals("") && !spaceKey.equals(""))
                        ? "<ri:space "
                        : "";

                if (StringUtils.isNotBlank(matcher.group(4)))
                {
                    // We know this has to be an attachment.
                    boolean attachmentOnly = StringUtils.isBlank(page) && spaceKey.equals("");

                    // With neither a page nor a space, the attachment element is closed by the
                    // shared />, giving <ri:attachment ri:filename="a.pdf" />. Otherwise it stays
                    // open and wraps the page or space element.
                    attachmentString = "<ri:attachment ri:filename=\""
                            + htmlEncode(matcher.group(4)) + (attachmentOnly ? "\" " : "\"> ");

                    attachmentStringEnd = attachmentOnly ? "" : "</ri:attachment>";

                    // With a page title, the attachment element replaces the space element as the opening tag.
                    if (StringUtils.isNotBlank(page))
                    {
                        spaceStartString = "";
                    }
                }

                String pageString = spaceStartString
                        + (StringUtils.isBlank(page)
                                ? ""
                                : "<ri:page ri:content-title=\""
                                        + htmlEncode(page) + "\" ");

                // The label goes into CDATA without encoding, while page titles and filenames pass
                // through htmlEncode.
                String plainTextString = StringUtils.isBlank(label)
                        ? ""
                        : "<ac:plain-text-link-body><![CDATA[" + label
                                + "]]></ac:plain-text-link-body>";

                // The page and space attribute strings end inside one element that the single />
                // closes, which is why spaceString is appended after pageString.
                link = "<ac:link>" + attachmentString + pageString + spaceString
                        + "/>" + attachmentStringEnd + plainTextString
                        + "</ac:link>";
            }
        }

        return link;
    }

    protected String htmlEncode(String text)
    {
        return CliUtils.htmlEncode(text);
    }

    protected void log(String text)
    {
    }
}
