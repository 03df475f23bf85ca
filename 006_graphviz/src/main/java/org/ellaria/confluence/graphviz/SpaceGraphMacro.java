/*
 * Draws a Graphviz digraph of the pages in one Confluence space, or of the tree under a chosen
 * start page, optionally limited to pages carrying given labels. execute reads the macro
 * parameters and resolves label names to ids. It then collects the candidate pages and writes DOT
 * text: a node for each visible, included page, a solid edge to each child that is also a
 * candidate, and, if asked, a dashed edge for each outgoing link. The finished DOT source goes to
 * the inherited processDotCommands to be rendered.
 */
package org.ellaria.confluence.graphviz;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.importexport.resource.WritableDownloadResourceManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.links.OutgoingLink;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.pages.thumbnail.ThumbnailManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.graphviz.ao.service.TemplatesService;
import org.ellaria.confluence.graphviz.service.ManageProfileService;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.ScriptUtils;

/**
 * For the specified space: macro showing relationship of page links
 */
public class SpaceGraphMacro extends BaseGraphvizMacro {

    @SuppressWarnings("unused")
    protected final boolean EXEMPT_DEVELOPER_LICENSE = true;

    private static final Logger log = LoggerFactory.getLogger(SpaceGraphMacro.class);

    /**
     * Levels walked below the start page when the "page" parameter is given without "depth".
     */
    protected final int DEPTH_DEFAULT = 3;

    /**
     * Turns the label names from the macro parameters into label ids for includePage.
     */
    @ComponentImport
    protected LabelManager labelManager;

    /**
     * Everything except labelManager is handed to the base class; only labelManager is kept here.
     */
    public SpaceGraphMacro(SettingsManager settingsManager, BootstrapManager bootstrapManager, PageTemplateManager templateManager, SpaceManager spaceManager, PageManager pageManager, PermissionManager permissionManager, AttachmentManager attachmentManager, LocaleManager localeManager, I18NBeanFactory i18NBeanFactory, PluginLicenseManager licenseManager, XhtmlContent xhtmlContent, SubRenderer subRenderer, WritableDownloadResourceManager downloadResourceManager, ThumbnailManager thumbnailManager, LabelManager labelManager, BandanaManager bandanaManager, TemplatesService templatesService, ManageProfileService manageProfileService, UserAccessor userAccessor, @ComponentImport I18nResolver i18nResolver, PluginAccessor pluginAccessor) {
        super(settingsManager, bootstrapManager, templateManager, spaceManager, pageManager, permissionManager, attachmentManager, localeManager, i18NBeanFactory, licenseManager, xhtmlContent, subRenderer, downloadResourceManager, thumbnailManager, bandanaManager, templatesService, manageProfileService, userAccessor, i18nResolver, pluginAccessor);
        this.labelManager = labelManager;
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.NONE;
    }

    public String execute(MacroInfo info) throws MacroExecutionException {
        validateLicense(licenseManager);

        // Only "TB" (any case) gives a top-to-bottom layout; every other value, including none,
        // gives left-to-right.
        String directionString = "rankdir="+
                (info.getMacroParams().getString("direction", "").equalsIgnoreCase("TB") ? "TB; " : "LR; ");

        boolean showOutgoingLinks = ScriptUtils.getBoolean("showoutgoinglinks", false, info);

        // The space key comes from the "space" parameter, then the unnamed parameter "0", then the
        // space of the page being rendered.
        String spaceKey = info.getMacroParams().getString("space", info.getMacroParams().getString("0", info.getConversionContext().getPageContext().getSpaceKey()));
        Space space = getSpace(spaceKey);

        String output = info.getMacroParams().getString("output", "png").toLowerCase();
        boolean isSvg = output.equalsIgnoreCase("svg");
        boolean isPdf = output.equalsIgnoreCase("pdf");
        // If the output is to an attachment
        boolean asAttachment = !"".equals(info.getMacroParams().getString("attachment", ""));
        // Parsed as (!isSvg && !isPdf) || !asAttachment, so links are relative only when SVG or
        // PDF output is written to an attachment.
        boolean absoluteUrl = !isSvg && !isPdf || !asAttachment;
        String urlPrefix = getUrlPrefix(info, true, absoluteUrl);

        // Stays null when no labels are given, which tells includePage not to filter; a non-null
        // list that ends up empty filters out every page.
        List<Long> labelIdList = null;
        // "labels" takes priority over "label"; names are split on whitespace, and names that
        // match no label are dropped.
        String labels = info.getMacroParams().getString("labels", info.getMacroParams().getString("label", "")).trim();
        if (!labels.equals("")) {
            labelIdList = new ArrayList<Long>();
            String[] labelArray = labels.split("\\s+");
            for (String label:labelArray) {
                label = label.trim();
                if (!label.equals("")) {
                    Label theLabel = labelManager.getLabel(LabelParser.parse(label));
                    if (theLabel != null) {
                        labelIdList.add(theLabel.getId());
                        log.debug("label: "+label+", theLabel: "+theLabel.getName());
                    }
                    log.debug("label: "+label+", theLabel: "+theLabel);
                }
            }
        }

        List<Page> pages;
        String startPage = info.getMacroParams().getString("page", null);
        if (startPage != null) {
            int depth = info.getMacroParams().getInteger("depth", DEPTH_DEFAULT);
            pages = new ArrayList<Page>();
            Page page = getPageWithSpecialValueHandling(startPage, info.getConversionContext().getPageContext(), spaceKey);
            // A positive depth walks that many levels below the start page; zero or less takes all
            // descendants instead.
            if (depth > 0) {
                pages.add(page);
                addChildrenToList(page, pages, depth);
            }
            else {
                pages = pageManager.getDescendents(page);
                pages.add(page);
            }
        }
        else {
            // With no start page, the candidates are the pages returned for the whole space.
            pages = pageManager.getPages(space, true);
        }

        StringBuilder dotCommand = new StringBuilder();
        for (Page page:pages) {
            if (isViewPermitted(page) && includePage(page, labelIdList)) {
                addPage(dotCommand, page, "", urlPrefix);
                List<Page> children = page.getChildren();
                for (Iterator<Page> j = children.iterator(); j.hasNext();) {
                    Page child = j.next();
                    // A child edge is drawn only if the child is itself a candidate. With depth 1,
                    // for example, the grandchildren are not in the list, so they get no edges.
                    if (pages.contains(child) && isViewPermitted(child) && includePage(child, labelIdList)) {
                        dotCommand.append("\"").append(escapeString(page.getTitle())).append("\" -> ").append("\"").append(escapeString(child.getTitle())).append("\";\n");
                    }
                }
                if (showOutgoingLinks) {
                    List<OutgoingLink> outgoingLinks = page.getOutgoingLinks();
                    for (Iterator<OutgoingLink> j = outgoingLinks.iterator(); j.hasNext();) {
                        OutgoingLink link = j.next();
                        String prefix = "";
                        String destSpaceKey = link.getDestinationSpaceKey();
                        Space destSpace = spaceManager.getSpace(destSpaceKey);
                        if (destSpace != null) {
                            // A link into another space gets a "SpaceName: " prefix so its node
                            // cannot clash with a same-titled page here; links within the space
                            // get no prefix.
                            if (!(link.getDestinationSpaceKey().equals(spaceKey))) {
                                prefix = destSpace.getName()+": ";
                            }
                            String destPageTitle = link.getDestinationPageTitle();
                            Page destinationPage = pageManager.getPage(destSpaceKey, destPageTitle);
                            if (destinationPage != null && isViewPermitted(destinationPage) && includePage(destinationPage, labelIdList)) {
                                // pages from other spaces get their own node
                                if (!prefix.equals("")) {
                                    // Same-space targets get no node here. An edge to one that is
                                    // not a candidate makes dot create a plain node with no URL.
                                    addPage(dotCommand, destinationPage, prefix, urlPrefix);
                                }
                                dotCommand.append("\"").append(escapeString(page.getTitle())).append("\" -> ").append("\"").append(prefix).append(escapeString(destinationPage.getTitle())).append("\" [style=dashed];\n");
                            }
                        }
                    }
                }
            }
        }

        // The node attributes from getConfluenceNodeAttributes are appended after pack and the
        // small arrow size.
        String defaults = "pack = \"true\"; edge [arrowsize=0.4]; "+getConfluenceNodeAttributes(info, 8);

        return processDotCommands(info, "digraph { "+directionString+defaults+ "\n"+dotCommand.toString()+"\n}", 1, 1);
    }

    /**
     * A null label list lets every page through. Otherwise a page passes if any of its labels has
     * an id in the list, and the loop stops at the first match.
     */
    private boolean includePage(Page page, List<Long> labelIdList) {
        boolean result = labelIdList == null;
        if (!result) {
            List<Label> pageLabels = page.getLabels();
            for (Label label:pageLabels) {
                result = labelIdList.contains(label.getId());
                if (result) {
                    break;
                }
            }
            log.debug("result: "+result+", labelIdList: "+labelIdList);
            return result;
        }
        return result;
    }

    /**
     * The node id is the escaped title plus any space prefix, and the tooltip repeats it. The
     * label breaks at spaces, so "Release Notes" is shown as "Release\nNotes", which dot draws on
     * two lines.
     */
    private void addPage(StringBuilder builder, Page page, String prefix, String urlPrefix) {
        String nodeName = prefix+escapeString(page.getTitle());
        // runs of spaces become line breaks in the node label
        String label = nodeName.replaceAll(" +", "\\\\n");
        builder.append("\"").append(nodeName)
        .append("\" [URL=\"").append(getUrl(page, urlPrefix))
        .append("\", label=\"")
        .append(label)
        .append("\" tooltip=\"").append(nodeName)
        .append("\"];\n");
    }

    /**
     * Backslashes are doubled before quotes are escaped. If the order were reversed, the backslash
     * added for a quote would be doubled too: a"b must become a\"b, not a\\"b.
     */
    private String escapeString(String string) {
        return StringUtils.replace(StringUtils.replace(string, "\\", "\\\\"), "\"", "\\\"");
    }

    /**
     * Links by page id, so renamed pages still resolve; for example, id 123 gives the prefix
     * followed by /pages/viewpage.action?pageId=123.
     */
    private String getUrl(Page page, String urlPrefix) {
        return urlPrefix+"/pages/viewpage.action?pageId="+page.getId();
    }

    /**
     * Adds descendants depth-first while depth stays positive. Depth 3 reaches children,
     * grandchildren and great-grandchildren; depth 1 adds only direct children.
     */
    private void addChildrenToList(Page page, List<Page> pages, int depth) {
        if (page != null && depth > 0) {
            log.debug("for page: {}, depth: {}", page.getTitle(), depth);
            List<Page> children = page.getChildren();
            for (Page child:children) {
                pages.add(child);
                addChildrenToList(child, pages, depth-1);
            }
        }
    }

}
