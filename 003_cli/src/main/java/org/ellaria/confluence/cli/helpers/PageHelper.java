/*
 * Carries out page and blog-post operations for the Confluence command-line client: looking
 * content up, creating or updating it through the REST content endpoint, editing its body,
 * converting wiki or Markdown text to storage format, selecting page lists by CQL, labels or
 * hierarchy, copying, removing, reading history and moving pages. Most public methods read command
 * options through the client, call the client's content, label, space and request helpers, and
 * return a message string for the user. Store and copy methods write keys such as pageId, pageUrl,
 * blogId and blogUrl into the client's shared replace map, so later find-replace steps in the same
 * run can use them. Request helpers are set up with type, body and content type before each
 * request is made, and the response is read from the same helper afterwards.
 */
package org.ellaria.confluence.cli.helpers;

import com.vladsch.flexmark.Extension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.profiles.pegdown.PegdownOptionsAdapter;
import com.vladsch.flexmark.util.options.MutableDataHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.ParameterClientException;
import org.ellaria.common.cli.CliClient.RemoteDisallowedException;
import org.ellaria.common.cli.CliClient.RemoteInternalServerErrorException;
import org.ellaria.common.cli.CliClient.RemoteInvalidRequestException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.JsoupUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.markdown.ConfluenceWikiLinkRenderer;
import org.ellaria.confluence.cli.objects.ContentIdentifier;
import org.ellaria.confluence.cli.objects.CopyParameters;
import org.ellaria.confluence.cli.objects.RemoteContent;
import org.ellaria.confluence.cli.objects.RemoteLongTask;
import org.ellaria.confluence.cli.objects.RemotePage;
import org.ellaria.confluence.cli.objects.RemotePageHistory;
import org.ellaria.confluence.cli.objects.RemoteSpace;
import org.ellaria.confluence.cli.requesthelpers.PseudoRequestHelper;

/**
 * Uses the inherited client field for command options, console output, replace-map state and the
 * request helpers; it keeps no state of its own between calls.
 */
public class PageHelper extends ConfluenceHelper
{
    public PageHelper(ConfluenceClient client)
    {
        super(client);
    }

    /**
     * Builds a page-typed identifier from the command parameters and asks for both a retry on
     * not-found and an exception, so callers can treat the result as present.
     */
    public RemotePage getExistingPage() throws ClientException, RemoteRestException
    {
        return getPage(client.getContentIdentifierFromParameters(RemoteContent.ContentType.PAGE), true, true);
    }

    /**
     * Takes space, title, id and posting date from the options, so one lookup covers pages and
     * blog posts addressed by id, by title or by space, title and date.
     */
    public RemoteContent getExistingPageOrBlog() throws ClientException, RemoteRestException
    {
        ContentIdentifier cid = new ContentIdentifier(client.getString("space"), client.getString("title"),
                client.getLongOrNull("id"), client.getPostingDateParameter());

        return getExistingPageOrBlog(cid);
    }

    public RemoteContent getExistingPageOrBlog(ContentIdentifier cid) throws ClientException, RemoteRestException
    {
        RemoteContent content = client.getContentHelper().getContent(cid, true, true);

        // The content helper can return comments, attachments or other types for an id, so
        // anything other than a page or blog post is rejected here and never reaches the caller.
        if (!content.getType().equals(RemoteContent.ContentType.PAGE) &&
                !content.getType().equals(RemoteContent.ContentType.BLOGPOST))
        {
            throw new ClientException("Content found was not a page or blog. Type found was a " +
                    content.getType() + ".");
        }

        return content;
    }

    /**
     * Passes a null id so only space, title and posting date locate the content, even when an id
     * option is present; unlike the overload above, the type of the result is not checked.
     */
    public RemoteContent getExistingPageOrBlogNoId() throws ClientException, RemoteRestException
    {
        ContentIdentifier cid = new ContentIdentifier(client.getString("space"), client.getString("title"), null,
                client.getPostingDateParameter());
        return client.getContentHelper().getContent(cid, true, true);
    }

    public RemotePage getExistingPage(long pageId) throws ClientException, RemoteRestException
    {
        return getExistingPage(new ContentIdentifier(null, null, pageId));
    }

    public RemotePage getExistingPage(ContentIdentifier cid) throws ClientException, RemoteRestException
    {
        return getPage(cid, null, true, true);
    }

    /**
     * Parent names may be a title or a numeric id. With title "12345", id becomes 12345 and the
     * title lookup runs without throwing; if it finds nothing, the id is set and a second lookup
     * with throwing follows. With title "Home", id is null, so the first lookup throws on failure
     * and the second lookup is only reached when the first returns something.
     */
    public RemotePage getExistingParent(ContentIdentifier cid) throws ClientException, RemoteRestException
    {
        Long id = CliUtils.getLong(cid.getTitle(), null);
        RemotePage page = getPage(cid, null, false, (id == null));

        //If no page is found, and it was specified as a NUMERIC string, treat the provided value as a pageId
        if (page == null)
        {
            // Sets the id on the caller's identifier object, so the caller sees the id afterwards.
            cid.setId(id);
            page = getPage(cid, null, false, true);
        }

        return page;
    }

    public RemotePage getPage(ContentIdentifier cid, boolean retryOnNotFound, boolean throwException)
            throws ClientException, RemoteRestException
    {
        return getPage(cid, null, retryOnNotFound, throwException);
    }

    public RemotePage getPage(ContentIdentifier cid, String status, boolean retryOnNotFound, boolean throwException)
            throws ClientException, RemoteRestException
    {
        return getPage(cid, status, retryOnNotFound, true, throwException);
    }

    /**
     * Fetches through the content helper with the type restricted to page and the body optionally
     * included; the throw flag is passed down and also decides how a wrong-typed result is
     * reported.
     */
    public RemotePage getPage(ContentIdentifier cid, String status, boolean retryOnNotFound, boolean includeBody,
                                    boolean throwException) throws ClientException, RemoteRestException
    {
        RemoteContent content = client.getContentHelper().getContent(cid, RemoteContent.ContentType.PAGE, status,
                true, includeBody, throwException);

        // Only RemotePage instances are returned; any other non-null content either throws or,
        // when throwing is off, prints a verbose note and yields null like a missing page.
        if (content instanceof RemotePage)
        {
            return (RemotePage)content;
        }
        else if (content != null)
        {
            String message = "Content found was not a page. Type found was a " + content.getType() + ".";

            if (throwException)
            {
                throw new ClientException(message);
            }
            else if (client.getVerbose())
            {
                client.getOut().println(message);
            }

            return null;
        }

        return null;
    }

    /**
     * Picks the quoting style that needs fewer escapes: a string holding an apostrophe, such as
     * Bob's notes, is wrapped in double quotes, all others go through the standard quoting.
     */
    protected String quoteStringMinimizeEscapes(String string)
    {
        return string.contains("'") ? CliUtils.doubleQuoteString(string) : CliUtils.quoteString(string);
    }

    /**
     * Honors the status option, asks for an exception on not-found, and formats the page with the
     * client's date formatting before the standard finish adds a heading line with the page id.
     */
    public String getPage(ContentIdentifier cid, int outputFormat) throws ClientException,
            RemoteRestException
    {
        String status = client.getOptionValue("status");
        RemotePage page = getPage(cid, status, true, true);
        StringBuilder builder = new StringBuilder();
        page.appendFormattedOutput(builder, outputFormat, client.getDateFormatHelper());
        return client.standardFinishNew("Data for page with id: " + page.getId(), builder);
    }

    /**
     * Stores a page or blog post from command options and returns the user message. Flow: look up
     * existing content, refuse or skip when it exists without replace, resolve the parent,
     * assemble the body, store through the lower-level overload, publish ids and URLs to the
     * replace map, add labels, then build a created, updated or unchanged message and optionally
     * render the page.
     */
    public String storePage(ContentIdentifier cid, boolean allowReplace, boolean doContinue)
            throws ClientException, RemoteRestException
    {
        // Lookup with neither retry nor exception, so a null result simply means the content will
        // be created.
        RemoteContent page = client.getContentHelper().getContent(cid, false, false);
        boolean existingPage = page != null;
        // Existing content that is not current does not count as a conflict, so it can be stored
        // over even without the replace option.
        boolean existingPageAndCurrent =  existingPage && page.isCurrent();

        String noun = cid.getNoun();
        String message = null;

        // With continue, the conflict message gets " Ignore." and is returned without storing;
        // without continue it becomes an exception.
        if (existingPageAndCurrent && !allowReplace)
        {
            message = cid.getMessageFragment(noun) + " already exists. Specify --replace if you " +
                    "want to replace the " + noun.toLowerCase() + ".";

            if (!doContinue)
            {
                throw new ClientException(message);
            }

            message += " Ignore.";
        }

        if (message == null)
        {
            String parent = client.getString("parent");
            RemotePage remoteParent = null;

            //Don't need a parent with a blog post
            if (!cid.representsBlog() && StringUtils.isNotBlank(parent))
            {
                ContentIdentifier parentCid = new ContentIdentifier(cid.getSpace(), parent);
                remoteParent = getExistingParent(parentCid);
                parent = parentCid.getTitle();
            }

            StringBuilder content = new StringBuilder();
            // Body parts are joined in a fixed order: content option, then file, then content2.
            // Each part goes through find-replace; the two text options also get special
            // double-quote substitution and newline conversion first.
            boolean contentProvided = client.getJsapResult().userSpecified("content");

            if (contentProvided)
            {
                content.append(client.findReplace(CliUtils.convertNewLine(client.getJsapResult().getString("content")
                        .replaceAll(client.getSpecialDoubleQuote(), "\""))));
            }

            if (client.getJsapResult().userSpecified("file"))
            {
                content.append(client.findReplace(client.getFileAsString(client.getFileParameter(), client.getString("encoding"))));
                contentProvided = true;
            }

            if (client.getJsapResult().userSpecified("content2"))
            {
                content.append(client.findReplace(CliUtils.convertNewLine(client.getJsapResult().getString("content2")
                        .replaceAll(client.getSpecialDoubleQuote(), "\""))));
                contentProvided = true;
            }

            // Status and body are captured before storing so the result can be compared afterwards
            // to detect an unchanged page.
            String originalStatus = existingPage ? page.getStatus() : null;
            String originalContent = existingPage ? page.getContent() : null;

            // When no part was given, null is passed so an existing page keeps its current body,
            // since the lower overload only sets content when it is non-null.
            page = storePage(page, cid, remoteParent, contentProvided ? content.toString() : null,
                    allowReplace, client.shouldConvertContentFromWiki(),
                    client.getJsapResult().userSpecified("markdown"));

            // The key prefix follows the stored type: pages publish pageId and pageUrl, blog posts
            // publish blogId and blogUrl.
            if (page.isPage())
            {
                client.getReplaceMap().put("pageId", page.getIdString());
                client.getReplaceMap().put("pageUrl", page.getUrl());
            }
            else if (page.isBlog())
            {
                client.getReplaceMap().put("blogId", page.getIdString());
                client.getReplaceMap().put("blogUrl", page.getUrl());
            }

            client.getLabelHelper().addLabelsToContent(page.getIdString(), client.getLabelsParameter());
            String labelsMessage = client.getContentHelper().getLabelsMessage();

            // Counts as unchanged only when the page existed before, its status is the same and
            // its old body equals the stored body; a new page is never reported as unchanged.
            boolean contentNotChanged = existingPage && originalStatus.equals(page.getStatus()) &&
                    originalContent != null && originalContent.equals(page.getContent());

            if (contentNotChanged)
            {
                message = "Content has not changed. " + noun + " is ";
            }
            else
            {
                // "created as" is used only when nothing current existed and the store was not
                // turned into an update by the retry path in the protected storePage overload.
                message = noun + " " + ((!existingPageAndCurrent && !page.isPageUpdated()) ? "created as " : "updated as ");
            }

            message += CliUtils.quoteString(page.getTitle()) + " in space " +
                            page.getSpace().getKey() + client.getContentHelper().getChildMessage(parent) +
                            labelsMessage + ". " + noun + " has id " + page.getId() + ".";

            if (cid.representsBlog())
            {
                message += " Posting date was " + page.getPostingDate(client.getDateFormatHelper()) + ".";
            }

            // The message is printed before rendering so it is visible even if the render request
            // fails; the server prefix is stripped so the pseudo request helper gets a
            // server-relative path.
            if (client.hasOption("render"))
            {
                client.getOut().println(message);
                PseudoRequestHelper helper = client.getPseudoRequestHelper();
                helper.makeRequest(page.getUrl().replace(client.getServer(), ""));
                message += " " + noun + " rendered after it was stored.";
            }
        }

        return message;
    }

    /**
     * Creates a RemoteContent from the identifier when none exists, converts any new body, sets
     * the parent and stores it with the comment and minor-edit options. It then publishes the id
     * and URL under blog or page keys.
     */
    public RemoteContent storePage(RemoteContent page, ContentIdentifier cid, RemotePage parent,
            String content, boolean allowReplace, boolean convertContentFromWiki, boolean markdown)
                    throws ClientException, RemoteRestException
    {
        boolean createPage = page == null;

        if (createPage)
        {
            page = new RemoteContent(cid);

            // A space key on the identifier that differs from the content's space, ignoring case,
            // or a missing space object, causes a fresh space lookup so the JSON gets the right
            // key.
            if (page.getSpace() == null || (cid.getSpace() != null &&
                    !cid.getSpace().equalsIgnoreCase(page.getSpace().getKey())))
            {
                page.setSpace(client.getSpaceHelper().getRemoteSpace(cid.getSpace()));
            }

            page.setTitle(cid.getTitle());
        }

        if (content != null)
        {
            // Conversion runs here, on the way to storage, so callers pass raw wiki, Markdown or
            // storage text according to the two flags.
            page.setContent(getContentWithWikiHandling(content, convertContentFromWiki, markdown, null));
        }

        page.setParent(parent);
        String comment = client.getString("comment");
        boolean minorEdit = client.getJsapResult().userSpecified("minor");

        // First attempt, so retry is false; the protected overload sets it to true only on its
        // single recursive retry.
        page = storePage(page, comment, minorEdit, false, allowReplace);
        String noun = RemoteContent.ContentType.BLOGPOST.equals(page.getType()) ? "blog" : "page";
        client.getReplaceMap().put(noun + "Id", Long.toString(page.getId()));
        client.getReplaceMap().put(noun + "Url", page.getUrl());
        return page;
    }

    /**
     * Builds the REST content JSON and POSTs it to /content for new content or PUTs it to
     * /content/{id} for existing content. A failed create with replace allowed is retried once as
     * an update of the content found by title.
     */
    protected RemoteContent storePage(RemoteContent page, String comment, boolean minorEdit, boolean retry,
              boolean allowReplace) throws ClientException, RemoteRestException
    {
        boolean isBlog = RemoteContent.ContentType.BLOGPOST == page.getType();
        // A blog post without a posting date gets one from the client's posting-date helper, since
        // the JSON below always sends a created date for blogs.
        if (isBlog && StringUtils.isBlank(page.getPostingDate()))
        {
            page.setPostingDate(client.getPostingDate(0, 0, 0, true, true));
        }

        JSONObject json = new JSONObject();
        json.put("type", isBlog ? RemoteContent.ContentType.BLOGPOST.toStringForJson() :
                RemoteContent.ContentType.PAGE.toStringForJson());
        json.put("space", JsonUtils.getElementJson("key", page.getSpace().getKey()));
        json.put("title", page.getTitle());

        if (isBlog)
        {
            json.put("history", JsonUtils.getElementJson("createdDate", page.getPostingDateJson()));
        }

        // The ancestors array is always sent; it stays empty unless a parent with a positive id is
        // set, so a store without a parent sends no ancestor.
        JSONArray ancestorsJson = new JSONArray();
        json.put("ancestors", ancestorsJson);

        if (page.hasParent() && page.getParentId() > 0)
        {
            JSONObject parentJson = new JSONObject();
            parentJson.put("type", RemoteContent.ContentType.PAGE.toStringForJson());
            parentJson.put("id", page.getParentId());
            ancestorsJson.add(parentJson);
        }

        // The body is always sent in storage representation and the status is always current;
        // getContentOrBlank means content with no body is sent as an empty string rather than
        // null.
        json.put("status", "current");
        JSONObject bodyJson = new JSONObject();
        json.put("body", bodyJson);
        JSONObject storageJson = new JSONObject();
        bodyJson.put("storage", storageJson);
        storageJson.put("value", page.getContentOrBlank());
        storageJson.put("representation", "storage");

        String request = "/content";

        if (page.hasId())
        {
            request += "/" + page.getId();

            //Updating existing content requires the next version number
            JSONObject versionJson = new JSONObject();
            json.put("version", versionJson);
            // The server expects the next version number: a page at version 4 is sent as 5, and
            // content without version data is sent as 1.
            versionJson.put("number", page.getVersion() == null ? 1 : page.getVersion().getNumber() + 1);
            versionJson.put("message", comment);
            versionJson.put("minorEdit", minorEdit);
        }

        // Kept because the retry path replaces the page object with one fetched from the server
        // and must put the intended body back on it.
        String originalContent = page.getContent();
        DefaultRequestHelper.RequestType requestType = page.hasId() ? DefaultRequestHelper.RequestType.PUT :
                DefaultRequestHelper.RequestType.POST;

        DefaultRequestHelper helper = client.getRequestHelper();

        try
        {
            helper.setRequestType(requestType);
            helper.setPostData(json);
            helper.makeStandardRequest(request);
            page = new RemotePage(helper.getResponseJsonLegacy());
        }
        catch (RemoteDisallowedException exception)
        {
            // Only disallowed responses whose text mentions PermissionException are reworded into
            // a permission message; all others are thrown unchanged.
            String message = exception.getMessage();

            if (message.contains("PermissionException"))
            {
                throw new ClientException("Update failed for" + page.getMessageFragmentForPageOrBlog("",
                        client.getDateFormatHelper()) + " due to a permission problem.");
            }
            else
            {
                throw exception;
            }
        }
        catch (RemoteInvalidRequestException exception)
        {
            // Retry only on the first attempt, only when creating, and only with replace allowed;
            // the retry flag stops the recursive call from retrying again.
            if (!retry && allowReplace && !page.hasId())
            {
                if (client.getVerbose())
                {
                    if (client.getDebug())
                    {
                        client.getOut().println("Expected exception for wrong case on page tile: " + exception);
                    }
                    client.getOut().println("Retry on store page");
                }

                // Looks the content up by space, title and posting date, reusing the already
                // resolved space object so no second space lookup is needed.
                ContentIdentifier cid = new ContentIdentifier(page.getSpace().getKey(), page.getTitle(), null, page.getPostingDate());
                cid.setRemoteSpace(page.getSpace());
                page = client.getContentHelper().getContent(cid, true, false);

                if (page == null)
                {
                    // Nothing found, so the same request is sent again; the helper still holds the
                    // POST type and the JSON set above.
                    helper.makeStandardRequest(request);
                    page = new RemotePage(helper.getResponseJsonLegacy());
                }
                else
                {
                    // Found, so the original body is restored and the content is stored as an
                    // update; marking it updated makes the caller report "updated as" rather than
                    // "created as".
                    page.setContent(originalContent);
                    page = storePage(page, comment, minorEdit, true, allowReplace);
                    page.setPageUpdated(true);
                }

                return page;
            }

            throw exception;
        }

        // If the parsed response object carries no id, the id is read directly from the raw
        // response JSON.
        if (!page.hasId())
        {
            Long id = JsonUtils.getLongOrNull(helper.getResponseJsonLegacy(), "id");

            if (id != null)
            {
                page.setId(id);
            }
        }

        return page;
    }

    /**
     * Loads the existing page or blog, builds new text from the options around the current body,
     * and stores it only when the text differs.
     */
    public String modifyPage(ContentIdentifier cid) throws ClientException, RemoteRestException
    {
        RemoteContent page = getExistingPageOrBlog(cid);
        String noun = cid.getNoun();

        if (page.getContent() == null)
        {
            throw new ClientException("Unexpected error. " + noun + " content is not available.");
        }

        String newContent = modifyContent(page.getContent());

        if (!newContent.equals(page.getContent()))
        {
            page.setContent(newContent);
            // Conversion flags are false here because modifyContent has already converted each
            // added part.
            page = storePage(page, cid, null, newContent, true, false, false);

            return noun + " " + CliUtils.quoteString(cid.getTitle()) + " in space " +
                    page.getSpace().getKey() + " modified. " + noun + " has id " + page.getId() + ".";
        }
        else
        {
            return "Content has not changed. " + noun + " is " + CliUtils.quoteString(page.getTitle()) +
                    " in space " + page.getSpace().getKey() + ". " + noun + " has id " + page.getId();
        }
    }

    /**
     * Joins the new parts and the existing body in this order: content, file unless append is set,
     * existing body, file when append is set, then content2. For example, content "A", existing
     * "B" and content2 "C" give "ABC". Each added part is converted and then find-replaced.
     */
    protected String modifyContent(String existingContent) throws ClientException, RemoteRestException
    {
        StringBuilder content = new StringBuilder();
        boolean markdown = client.getJsapResult().userSpecified("markdown");

        if (client.getJsapResult().userSpecified("content"))
        {
            content.append(client.findReplace(getContentWithWikiHandling(CliUtils.convertNewLine(
                            client.getJsapResult().getString("content")),
                            client.shouldConvertContentFromWiki(), markdown, null)));
        }

        if (!client.getJsapResult().userSpecified("append") && client.getJsapResult().userSpecified("file"))
        {
            content.append(client.findReplace(getContentWithWikiHandling(client.getFileAsString(client.getFileParameter(), client.getString("encoding")),
                    client.shouldConvertContentFromWiki(), markdown, null)));
        }

        if (client.getDebug())
        {
            client.getOut().println("content before: " + existingContent);
        }

        // Find-replace is applied to the existing body as well, so a modify with only find and
        // replace options still edits the page.
        content.append(client.findReplace(existingContent));

        if (client.getDebug())
        {
            client.getOut().println("content after find replace: " + content.toString());
        }

        if (client.getJsapResult().userSpecified("append") && client.getJsapResult().userSpecified("file"))
        {
            content.append(client.findReplace(getContentWithWikiHandling(client.getFileAsString(client.getFileParameter(), client.getString("encoding")),
                    client.shouldConvertContentFromWiki(), markdown, null)));
        }

        if (client.getJsapResult().userSpecified("content2"))
        {
            content.append(client.findReplace(getContentWithWikiHandling(CliUtils.convertNewLine(
                    client.getJsapResult().getString("content2")),
                    client.shouldConvertContentFromWiki(), markdown, null)));
        }

        // Ampersand replacement runs on the joined text as a last step, after every part has been
        // added.
        return client.replaceAmpersand(content.toString());
    }

    /**
     * Markdown takes precedence: wiki conversion runs only when it is requested and Markdown is
     * not; with neither, the text is treated as storage format and only ampersands are replaced.
     */
    public String getContentWithWikiHandling(String content, boolean convertContentFromWiki, boolean markdown,
             Long contentId) throws ClientException, RemoteRestException
    {
        if (convertContentFromWiki && !markdown)
        {
            if (client.getVerbose())
            {
                client.getOut().println("Convert content from wiki");
            }

            content = convertWikiToStorageFormatService(content, contentId);
        }
        else if (markdown)
        {
            content = getConvertedMarkdownContent(content);
        }
        else
        {
            content = client.replaceAmpersand(content);
        }

        return content;
    }

    /**
     * Renders Markdown to HTML with flexmark's pegdown profile, using the Confluence wiki link
     * renderer, then cleans the output into storage-format XML.
     */
    protected String getConvertedMarkdownContent(String content)
    {
        boolean allowHtml = true;
        boolean hardwrap = true;
        boolean headerLinks = false;

        //Pegdown extension flags: start with all, then adjust for the options above
        int pegdownExtensions = 65535;

        // With the fixed local settings the value becomes 65535 - 1024 = 64511; hardwrap and
        // allowHtml are both true, so the next two lines leave it unchanged.
        pegdownExtensions -= headerLinks ? 0 : 1024;

        pegdownExtensions -= hardwrap ? 0 : 8;

        pegdownExtensions += allowHtml ? 0 : 196608;

        ConfluenceWikiLinkRenderer linkRenderer = new ConfluenceWikiLinkRenderer();

        MutableDataHolder options = PegdownOptionsAdapter.flexmarkOptions(pegdownExtensions, linkRenderer).toMutable();

        // An empty prefix makes fenced code blocks use the bare language name as their class.
        options.set(HtmlRenderer.FENCED_CODE_LANGUAGE_CLASS_PREFIX, "");
        if (!allowHtml)
        {
            options.set(HtmlRenderer.ESCAPE_HTML, true);
        }

        // The extension list is copied into a new ArrayList and set back, so the option holds a
        // list that can be changed.
        ArrayList<Extension> extensions = new ArrayList<Extension>();

        for (Extension ext : Parser.EXTENSIONS.getFrom(options))
        {
            extensions.add(ext);
        }

        options.set(Parser.EXTENSIONS, extensions);
        Parser parser = Parser.builder(options).build();
        HtmlRenderer renderer = HtmlRenderer.builder(options).build();

        //Escape ampersands and single quotes before rendering
        content = content.replace("&", "&amp;");
        content = content.replace("'", "&rsquo;");

        // Output is passed through two Jsoup cleaning steps in this order: storage-format special
        // cases first, then general XML cleanup.
        String rendered = renderer.render(parser.parse(content));

        rendered = JsoupUtils.cleanStorageFormatCases(rendered);

        rendered = JsoupUtils.cleanXml(rendered);

        if (client.getDebug())
        {
            client.getOut().println("\nmarkdown converted to:\n" + rendered);
        }

        return rendered;
    }

    /**
     * Conversion is done by the server through the content helper, from the wiki representation to
     * storage; the content id is passed along and may be null.
     */
    protected String convertWikiToStorageFormatService(String content, Long contentId)
            throws ClientException, RemoteRestException
    {
        return client.getContentHelper().convertContent(content, "wiki", "storage", contentId);
    }

    /**
     * Joins content, file text and content2 in that order, skipping blank parts, then converts
     * using wiki when not Markdown. The result is stored under the storageFormat replace key even
     * when it is blank.
     */
    public String convertToStorageFormat(String content, String content2, String fileString, boolean markdown)
             throws RemoteRestException, ClientException
    {
        StringBuilder builder = new StringBuilder();

        if (StringUtils.isNotBlank(content))
        {
            builder.append(client.findReplace(CliUtils.convertNewLine(content)));
        }

        if (StringUtils.isNotBlank(fileString))
        {
            builder.append(client.findReplace(fileString));
        }

        if (StringUtils.isNotBlank(content2))
        {
            builder.append(client.findReplace(CliUtils.convertNewLine(content2)));
        }

        String result = builder.toString();

        // Blank input skips conversion, so no server conversion call is made for empty text.
        if (StringUtils.isNotBlank(result))
        {
            result = getContentWithWikiHandling(result, !markdown, markdown, null);
        }

        client.getReplaceMap().put("storageFormat", result);
        return result;
    }

    /**
     * Looks the page up with an exception on not-found, so a returned id always belongs to an
     * existing page.
     */
    public long getContentId(ContentIdentifier cid) throws ClientException, RemoteRestException
    {
        return getExistingPage(cid).getId();
    }

    /**
     * Writes the sorted page list either as one title per line (output format 1 or lower) or as
     * CSV rows with a header. The header is left out when appending to an existing file.
     */
    public String getPageList(String cql, ContentIdentifier cid, List<String> labelList,
              int limit, Pattern titlePattern, Pattern contentPattern, DateFormatHelper dateFormatHelper,
              int outputFormat)
                throws ClientException, RemoteRestException
    {
        StringBuilder builder = new StringBuilder();
        // Whenever a content pattern is given, 999 is passed as the format to the fetch in place
        // of the requested output format; the requested format still decides how rows are written
        // below.
        List<RemotePage> list = getSortedPageList(cql, cid, labelList,
                contentPattern != null ? 999 : outputFormat, limit, titlePattern, contentPattern);

        if (!client.isExistingFileWithAppend() && outputFormat > 1)
        {
            RemotePage.appendCsvHeader(builder, outputFormat);
            builder.append('\n');
        }

        for (RemotePage entry : list)
        {
            if (outputFormat > 1)
            {
                entry.addCsvForPageList(builder, outputFormat, dateFormatHelper);
            }
            else
            {
                builder.append(entry.getTitle());
                builder.append('\n');
            }
        }

        // The boolean tells the standard finish whether any pages were found.
        return client.standardFinishNew(list.size() + " pages in list",
                list.size() > 0, builder);
    }

    /**
     * Runs the run-from lines once per selected page, after publishing that page's space, title,
     * id and URL to the replace map, and counts each action line as good or bad.
     */
    public String runFromPageList(String cql, ContentIdentifier cid, List<String> labelList,
                           int limit, Pattern titlePattern, Pattern contentPattern)
                throws ClientException, RemoteRestException
    {
        TrackingCounts tracking = new TrackingCounts();
        List<RemotePage> list = getSortedPageList(cql, cid, labelList,
                contentPattern != null ? 999 : -1, limit, titlePattern, contentPattern);

        List<String> lineList = client.getRunFromLineList();
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");

        for (RemotePage entry : list)
        {
            // After the first failure without continue, the remaining pages are skipped; the loop
            // still walks the list but runs nothing more.
            if (!tracking.noBad() && !continueOnError)
                continue;

            client.getReplaceMap().put("space", entry.getSpace().getKey());
            client.getReplaceMap().put("title", entry.getTitle());
            client.getReplaceMap().put("pageId", entry.getIdString());
            client.getReplaceMap().put("pageUrl", entry.getUrl());

            for (String line : lineList)
            {
                // Find-replace runs before the action-line check and again after the common
                // options are added, so values brought in by that update are also replaced.
                line = client.findReplace(line);
                if (client.isActionLine(line, quiet))
                {
                    line = client.updateLineWithCommon(line);

                    if (client.doSingleRunLine(client.findReplace(line), quiet, simulate))
                    {
                        tracking.addGood();
                    }
                    else
                    {
                        tracking.addBad();
                    }
                }
            }
        }

        return client.getRunActionCompletionMessage(tracking, quiet);
    }

    protected List<RemotePage> getSortedPageList(String cql, ContentIdentifier cid, List<String> labelList,
              int outputFormat, int limit, Pattern titlePattern, Pattern contentPattern)
          throws ClientException, RemoteRestException
    {
        Set<RemotePage> set;

        if (StringUtils.isNotBlank(cql))
        {
            set = getPageSet(cql, null, null, outputFormat, limit, titlePattern, contentPattern);
        }
        else if ("@all".equalsIgnoreCase(cid.getSpace()) && StringUtils.isNotBlank(cid.getTitle()))
        {
            set = (Set)new HashSet<RemotePage>();
            List<RemoteSpace> spaceList = client.getSpaceHelper().getSpaceListInternal(true, Integer.MAX_VALUE, null, null);

            for (RemoteSpace entry : spaceList)
            {
                // Each space is asked only for the remaining room: with limit 10 and 4 pages
                // already collected, the next space is queried with limit 6. The inner and outer
                // breaks stop once the set reaches the limit.
                for (RemotePage page : getPageSet(null, new ContentIdentifier(entry.getKey(), null, null),
                        labelList,
                        outputFormat,
                        limit - set.size(),
                                    titlePattern, contentPattern))
                {
                    set.add(page);

                    if (set.size() >= limit)
                    {
                        break;
                    }
                }

                if (set.size() >= limit)
                {
                    break;
                }
            }
        }
        else
        {
            set = getPageSet(null, cid, labelList, outputFormat, limit, titlePattern, contentPattern);
        }

        // Copies the set into a list so it can be sorted; the unchecked casts bridge the raw set
        // and list types.
        List<RemotePage> list = (List)new ArrayList<RemotePage>(set);
        sortPageListByTitle(list);
        return list;
    }

    protected void sortPageListByTitle(List<RemotePage> list)
    {
        // Orders by space first, then by title using String.compareTo, which is case-sensitive, so
        // "Zeta" sorts before "alpha" within one space.
        Collections.sort(list, new Comparator<RemotePage>()
        {
            public int compare(RemotePage p1, RemotePage p2)
            {
                int compareSpace = p1.getSpace().compareTo(p2.getSpace());
                return compareSpace != 0 ? compareSpace : p1.getTitle().compareTo(p2.getTitle());
            }
        });
    }

    /**
     * Gathers pages from CQL, from labels with an optional space, or from the hierarchy around a
     * given page. The page itself is added when it passes the label filter. Descendant results are
     * filtered by title and content pattern and cut to the limit afterwards.
     */
    protected Set<RemotePage> getPageSet(String cql, ContentIdentifier cid, List<String> labelList, int outputFormat,
                       int limit, Pattern titlePattern, Pattern contentPattern)
                throws ClientException, RemoteRestException
    {
        Set<RemotePage> list = null;
        //Set when the list was not filtered by the request itself
        boolean needToFilterAfter = false;

        if (StringUtils.isNotBlank(cql))
        {
            // The regex must match the whole string, so only CQL that is exactly a type=page term,
            // spaces around the equals sign allowed, is left as is; "space=DOC" becomes that query
            // ANDed with type=page.
            if (!cql.matches("type\\s*=\\s*page"))
            {
                cql = client.appendCqlAndTerm(cql, "type=page");
            }

            list = (Set)new HashSet<RemotePage>(
                    getPageList(cql, outputFormat, limit, titlePattern, contentPattern));
        }
        else
        {
            if (labelList != null && labelList.size() > 0)
            {
                // Labels a and b give label in ('a','b'); a space on the identifier is checked and
                // ANDed in.
                cql = "label in (" + CliUtils.listToSeparatedStringSingleQuoted(labelList, ",") + ")";

                if (StringUtils.isNotBlank(cid.getSpace()))
                {
                    client.getContentHelper().validateSpace(cid);
                    cql = client.appendCqlAndTerm(cql, "space=" + CliUtils.quoteString(cid.getSpace()));
                }
            }

            //Determine whether the provided page itself belongs in the result
            boolean includeProvidedPage = true;
            boolean singlePageRequest = false;
            boolean allSpaces = "@all".equalsIgnoreCase(cid.getSpace());
            // The provided page is fetched only when the identifier represents a page and the
            // space is not @all; that lookup asks for an exception on not-found.
            RemotePage page = allSpaces || !cid.representsPage() ? null : getPage(cid, true, true);

            int tempLimit = limit;

            if (page != null)
            {
                // With a label list, the provided page is kept only if it carries one of the
                // labels.
                includeProvidedPage = includeProvidedPage && (labelList == null ||
                       client.getLabelHelper().isContentLabelIncludedInLabelList(page.getIdString(), labelList));

                if (includeProvidedPage)
                {
                    // One slot is kept for the provided page: limit 10 queries for 9 more pages.
                    tempLimit = limit - 1;
                }

                // Option precedence is ancestors, then descendents, then children. When none is
                // set, the request is for the single page, which leaves only the provided page in
                // the result.
                if (client.getJsapResult().userSpecified("ancestors"))
                {
                    cql = client.appendCqlAndTerm(cql, "ancestor=" + page.getId());
                }
                else if (client.getJsapResult().userSpecified("descendents"))
                {
                    list = (Set)new HashSet<RemotePage>(
                            appendDescendentList(new ArrayList<RemotePage>(), page.getId(), true, outputFormat));
                    // Descendants come from repeated child fetches rather than a CQL query, so
                    // title, content and limit filtering has to be done afterwards.
                    needToFilterAfter = true;
                }
                else if (client.getJsapResult().userSpecified("children"))
                {
                    cql = client.appendCqlAndTerm(cql, "parent=" + page.getId());
                }
                else
                {
                    singlePageRequest = true;
                }
            }
            else if (StringUtils.isNotBlank(cid.getSpace()) && !cid.getSpace().equalsIgnoreCase("@all"))
            {
                client.getContentHelper().validateSpace(cid);
                cql = client.appendCqlAndTerm(cql, "space=" + CliUtils.quoteString(cid.getSpace()));
            }

            if (singlePageRequest)
            {
                list = (Set)new HashSet<RemotePage>();
            }
            else if (list == null)
            {
                // No hierarchy list was built, so a CQL query restricted to pages runs with the
                // reduced limit.
                cql = client.appendCqlAndTerm(cql, "type=page");
                list = (Set)new HashSet<RemotePage>(
                        getPageList(cql, outputFormat, tempLimit, titlePattern, contentPattern));
            }
            else if (labelList != null)
            {
                // Descendant lists are filtered by label one page at a time, asking the label
                // helper about each page id.
                HashSet<RemotePage> newList = new HashSet<RemotePage>();

                for (RemotePage entry : list)
                {
                    if (client.getLabelHelper().isContentLabelIncludedInLabelList(entry.getIdString(), labelList))
                    {
                        newList.add(entry);
                    }
                }

                list = newList;
            }

            // Adds the provided page unless the query already returned it, so it is never counted
            // twice.
            if (page != null && includeProvidedPage && !list.contains(page))
            {
                list.add(page);
            }
        }

        // After-filtering runs only for the descendant path and only with a positive limit. Both
        // patterns need a full match, and the loop stops as soon as the kept set reaches the
        // limit.
        if (limit > 0 && needToFilterAfter)
        {
            if (client.getVerbose())
            {
                client.getOut().println("Doing after filtering - initial list size is: " + list.size());
            }

            HashSet<RemotePage> newList = new HashSet<RemotePage>();

            for (RemotePage entry : list)
            {
                if (titlePattern == null || titlePattern.matcher(entry.getTitle()).matches())
                {
                    if (contentPattern == null || contentPattern.matcher(entry.getContent()).matches())
                    {
                        newList.add(entry);
                    }
                }

                if (newList.size() >= limit)
                {
                    break;
                }
            }

            list = newList;
        }

        return list;
    }

    protected List<RemotePage> getPageList(String cql, int outputFormat, int limit, Pattern titlePattern, Pattern contentPattern)
          throws ClientException, RemoteRestException
    {
        // Output format 1 is sent as 0, and any other value, 999 included, is passed on unchanged.
        return getPageList(client.getContentHelper().getContentList(cql, null, outputFormat == 1 ? 0 : outputFormat,
                limit, titlePattern, contentPattern));
    }

    protected List<RemotePage> getPageListDescendents(long pageId, int outputFormat, int limit, Pattern titlePattern,
                            Pattern contentPattern)
          throws ClientException, RemoteRestException
    {
        return getPageList(client.getContentHelper().getContentList(pageId, RemoteContent.ContentType.PAGE,
                outputFormat == 1 ? 0 : outputFormat, limit, titlePattern, contentPattern));
    }

    //Convert from general content to pages by dropping other content types.
    protected List<RemotePage> getPageList(List<RemoteContent> contentList)
            throws ClientException, RemoteRestException
    {
        List<RemotePage> list = new ArrayList<RemotePage>();

        for (RemoteContent entry : contentList)
        {
            if (entry instanceof RemotePage)
            {
                list.add((RemotePage)entry);
            }
        }

        return list;
    }

    /**
     * Depth-first: each child is added and then, when descending, its own subtree follows right
     * after it. Every page therefore appears after its parent, and pages are fetched with no
     * limit.
     */
    protected List<RemotePage> appendDescendentList(List<RemotePage> list, long pageId, boolean doDescendents,
                                     int outputFormat) throws ClientException, RemoteRestException
    {
        for (RemotePage entry : getPageListDescendents(pageId, outputFormat, Integer.MAX_VALUE, null, null))
        {
            list.add(entry);

            if (doDescendents)
            {
                list = appendDescendentList(list, entry.getId(), true, outputFormat);
            }
        }

        return list;
    }

    /**
     * Copies a page, its children or its descendants to a space and title, possibly on a separate
     * target server. With doOriginal false, only the descendants are copied, under an existing
     * parent. Failures are counted in the tracking object and either rethrown or printed,
     * depending on the continue setting.
     */
    public String copyPage(TrackingCounts tracking, RemotePage page, ContentIdentifier newCid, String parent,
                        String replaceTitle, boolean doChildren, boolean doDescendents, boolean doOriginal,
                        CopyParameters copyParameters) throws ClientException, RemoteRestException
    {
        ConfluenceClient targetClient = client.getClientForTarget();
        // A separate target client object means another server; comparing references is enough
        // here because the same client is returned when no target is configured.
        boolean doingTargetServer = (targetClient != client);

        // A blank target space or title defaults to the source page's own space or title.
        if (StringUtils.isBlank(newCid.getSpace()))
        {
            newCid.setSpace(page.getSpace().getKey());
        }

        if (StringUtils.isBlank(newCid.getTitle()))
        {
            newCid.setTitle(page.getTitle());
        }

        String newTitleModel = newCid.getTitle();
        // The title model is captured before special values are resolved, so @title@ placeholders
        // stay available for every generated title below.
        boolean areReplacingTitle = newTitleModel.contains("@title@");

        targetClient.getContentHelper().resolveSpecialValues(newCid);
        targetClient.getContentHelper().validateSpace(newCid);

        RemoteContent newPage = null;

        if (!doOriginal)
        {
            // With no parent given, the target parent defaults to a page with the source page's
            // title in the target space; that page must already exist, and it becomes newPage.
            if (parent == null)
            {
                parent = page.getTitle();
            }

            ContentIdentifier newParentCid =
                    new ContentIdentifier(newCid.getSpace(), parent);
            newPage = targetClient.getPageHelper().getExistingParent(newParentCid);
            newCid.setTitle(parent);
        }

        // On the same server, a target with the same space and title, ignoring case, would
        // overwrite the source page, so it is refused.
        if (newCid.getSpace().equals(page.getSpace().getKey()) &&
                newCid.getTitle().equalsIgnoreCase(page.getTitle()) && !doingTargetServer)
        {
            throw new ClientException("Specify " +
                    (doOriginal ? "newTitle" : "parent") + " or newSpace parameters that differs from the source page.");
        }

        List<RemotePage> descendentList = null;

        if (doChildren || doDescendents)
        {
            // Children copied into the same space without @title@ would keep their titles and
            // clash with the originals, so they are skipped with a warning.
            if (!doingTargetServer && !areReplacingTitle && newCid.getSpace().equalsIgnoreCase(page.getSpace().getKey()))
            {
                if (doChildren || doDescendents)
                {
                    client.getOut().println("Warning: request to copy children or descendents ignored as they would not have a unique name in the space. Consider using @title@ replacement.");
                }
            }
            else
            {
                descendentList = appendDescendentList(new ArrayList<RemotePage>(), page.getId(), doDescendents, 999);
            }
        }

        int descendentCount = (descendentList == null) ? 0 : descendentList.size();
        // Logs the top-level copy when verbose, or when not quiet and extra work follows:
        // descendants, comments, labels or permissions.
        boolean logInitialCopyMessage = client.getVerbose() || (!copyParameters.quiet() &&
                (descendentCount > 0 || copyParameters.copyComments()
                        || copyParameters.copyLabels() || copyParameters.copyPermissions()
                        || copyParameters.mergePermissions()));

        boolean hadError = false;

        if (doOriginal)
        {
            // With model "Copy of @title@" and source "Plan", the new title is "Copy of Plan",
            // then find-replace is applied if enabled for titles.
            String generatedTitle = generateTitle(newTitleModel, page.getTitle());
            generatedTitle = applyFindReplace(generatedTitle, copyParameters.applyFindReplaceOnTitles());
            newCid.setTitle(generatedTitle);

            try
            {
                newPage = copyPage(page, newCid, parent, replaceTitle, copyParameters, logInitialCopyMessage);
                parent = newPage.getParentTitle();
            }
            catch (RemoteRestException | ClientException exception)
            {
                TrackingCounts.addBad(tracking);

                if (!copyParameters.doContinue())
                {
                    throw exception;
                }

                client.getOut().println(exception);
                hadError = true;
            }
        }

        // Descendants are copied only if the top-level copy did not fail. They come parent-first
        // from appendDescendentList, so each parent is created before its children.
        if (!hadError && descendentList != null)
        {
            for (RemotePage entry : descendentList)
            {
                String title = entry.getTitle();
                String newParent = entry.getParentTitle();
                String generatedTitle = generateTitle(newTitleModel, newParent);
                generatedTitle = applyFindReplace(generatedTitle, copyParameters.applyFindReplaceOnTitles());

                if (entry.getParentId().equals(page.getId()))
                {
                    // Direct children of the source are placed under the new top-level page;
                    // deeper entries keep the parent title from the source.
                    newParent = newPage.getTitle();
                }

                // With model "Copy of @title@", child "Notes" under parent "Plan" maps to "Copy of
                // Notes" with parent "Copy of Plan"; without @title@, the titles are reused.
                String mappedNewTitle = areReplacingTitle ? generateTitle(newTitleModel, title) : title;
                mappedNewTitle = applyFindReplace(mappedNewTitle, copyParameters.applyFindReplaceOnTitles());

                String mappedReplaceTitle = (areReplacingTitle && !replaceTitle.equals("")) ?
                        generateTitle(newTitleModel, replaceTitle) : replaceTitle;
                mappedReplaceTitle = applyFindReplace(mappedReplaceTitle, copyParameters.applyFindReplaceOnTitles());

                String mappedParentTitle = areReplacingTitle ? generatedTitle : newParent;
                mappedParentTitle = applyFindReplace(mappedParentTitle, copyParameters.applyFindReplaceOnTitles());

                if (client.getDebug())
                {
                    client.getOut().println("\ntitle: " + title + ", mapped parent: " + mappedParentTitle +
                            ", mapped new: " + mappedNewTitle + ", newParent: " + newParent);
                }

                ContentIdentifier toCid = new ContentIdentifier(newCid.getSpace(), mappedNewTitle);

                try
                {
                    copyPage(entry, toCid, mappedParentTitle, mappedReplaceTitle, copyParameters,
                            !copyParameters.quiet());
                    TrackingCounts.addGood(tracking);
                }
                catch (RemoteRestException | ClientException exception)
                {
                    TrackingCounts.addBad(tracking);

                    if (!copyParameters.doContinue())
                    {
                       throw exception;
                    }

                    client.getOut().println(exception);
                }
            }
        }

        // newPage stays null only when copying the original failed and continue was requested.
        if (newPage == null)
        {
            // Reached when the top-level copy failed with continue set; the message still returns
            // so the run can go on.
            return "Page " + CliUtils.quoteString(page.getTitle()) + " was not copied.";
        }

        client.getReplaceMap().put("pageId", newPage.getIdString());
        client.getReplaceMap().put("pageUrl", newPage.getUrl());

        String childrenMessage = doDescendents ? "descendents" : "children";
        String message;

        if (doOriginal)
        {
            // A zero count leaves out the " with N children" part, for example "Page 'Plan' copied
            // to 'Copy of Plan'".
            String childCountMessage = (descendentCount == 0) ? "" : (" with " + descendentCount + " " + childrenMessage);
            message = "Page " + CliUtils.quoteString(page.getTitle()) + childCountMessage + " copied to " +
                CliUtils.quoteString(newPage.getTitle()) + " in space " +
                newCid.getSpace() + client.getContentHelper().getChildMessage(newPage.getParentTitle()) +
                client.getContentHelper().getLabelsMessage() +
                    client.getTargetMessageFragment() + ". Page has id " +  newPage.getId() + ".";
        }
        else
        {
            message = descendentCount + " " + childrenMessage + " of page " + CliUtils.quoteString(page.getTitle()) +
                " copied as " +
                childrenMessage + " of " + CliUtils.quoteString(newPage.getTitle()) +
                " in space " + newCid.getSpace() +
                client.getContentHelper().getLabelsMessage() + client.getTargetMessageFragment() + ".";
        }

        return message;
    }

    protected String applyFindReplace(String value, boolean applyFindReplace) throws ClientException
    {
        // Lets title find-replace be switched on or off by one flag from the copy parameters.
        return applyFindReplace ? client.findReplace(value) : value;
    }

    protected String generateTitle(String newTitleModel, String existingTitle) throws ClientException
    {
        // Replaces every @title@ occurrence; a model without the placeholder comes back unchanged.
        return newTitleModel.replace("@title@", existingTitle);
    }

    /**
     * Copies one page to the target: checks for an existing target, resolves the parent, stores
     * the body, adds labels, then copies attachments, comments, labels and permissions as
     * requested. Later steps are attempted even after an earlier one fails, and any such failure
     * leads to an exception at the end.
     */
    public RemoteContent copyPage(RemotePage sourcePage, ContentIdentifier newCid, String parent, String replaceTitle,
            CopyParameters copyParameters, boolean logCreateMessage)
                    throws ClientException, RemoteRestException
    {
        ConfluenceClient targetClient = client.getClientForTarget();
        RemoteContent targetPage = targetClient.getPageHelper().getPage(newCid, false, false);
        boolean createPage = targetPage == null;

        // An existing target is an error unless replace is set, the source is a space home page,
        // or home-page replacement is allowed.
        if (!createPage && !copyParameters.replace() && !sourcePage.isHomePage() && !copyParameters.replaceHomePage())
        {
            throw new ClientException("Target page" + newCid.getMessageFragment("") +
                    " already exists.  Specify --replace if you want to replace the page.");
        }

        // With a replace title, an existing target is removed before the store so it can be
        // replaced on copy.
        if (StringUtils.isNotBlank(replaceTitle) && copyParameters.replace() && !createPage)
        {
            if (client.getVerbose())
            {
                client.getOut().println("Removing page " + CliUtils.quoteString(targetPage.getTitle()) +
                        " so it can be replaced on copy.");
            }

            targetClient.getContentHelper().removeContent(targetPage.getId());
        }

        RemotePage parentPage = null;

        // Parent values: null means no parent; @source reuses the source page's parent object, or
        // looks its title up in the target space; anything else is resolved as a title or numeric
        // id.
        if (parent == null)
        {
            parent = "";
        }
        else if (parent.equalsIgnoreCase("@source"))
        {
            parentPage = sourcePage.getParent();

            if (parentPage == null && sourcePage.hasParent())
            {
                parentPage = targetClient.getPageHelper().getExistingParent(new ContentIdentifier(newCid.getSpace(),
                        sourcePage.getParentTitle()));
            }
        }
        else
        {
            parentPage = targetClient.getPageHelper().getExistingParent(new ContentIdentifier(newCid.getSpace(), parent));
        }

        if (parentPage != null)
        {
            // The resolved page's title replaces the name, so a numeric id given as parent is
            // shown as a title in the messages.
            parent = parentPage.getTitle();
        }

        if (client.getDebug())
        {
            client.getOut().println("About to copy page " + CliUtils.quoteString(sourcePage.getTitle()) + " to " +
                CliUtils.quoteString(newCid.getTitle()) + " in " + newCid.getSpace() + (parent.equals("") ? "." :
                (" with parent " + CliUtils.quoteString(parent) + ".")));
        }

        String content = sourcePage.getContent();

        if (copyParameters.applyFindReplaceOnContent())
        {
            content = client.findReplace(content);
        }

        //A new page referencing attachments is first stored empty, then updated once the attachments are copied
        boolean placeholderWorkaround = createPage && copyParameters.copyAttachments()
                && content.contains("ri:attachment");

        if (client.getDebug())
        {
            client.getOut().println("placeholder workaround: " + placeholderWorkaround + ", create page: " + createPage +
                    ", attachment content: " + content.contains("ri:attachment"));
        }

        if (placeholderWorkaround)
        {
            targetPage = targetClient.getPageHelper().storePage(targetPage, newCid, parentPage, "", true, false, false);
        }
        else
        {
            targetPage = targetClient.getPageHelper().storePage(targetPage, newCid, parentPage, content, true,
                    false, false);
        }

        // @home is not a page title; after storing, the parent is set to the space home page, and
        // the page is reloaded first when its space object does not hold the home page.
        if (parent.equalsIgnoreCase("@home"))
        {
            if (targetPage.getSpace().getHomePage() == null)
            {
               targetPage = targetClient.getPageHelper().getExistingPage(targetPage.getId());
            }

            targetPage.setParent(targetPage.getSpace().getHomePage());
            parent = targetPage.getParentTitle();
        }

        if (logCreateMessage)
        {
            client.getOut().println("Page " + CliUtils.quoteString(sourcePage.getTitle()) + " copied to " +
                CliUtils.quoteString(newCid.getTitle()) + " in " + newCid.getSpace() + (parent.equals("") ? "." :
                    (" with parent " + CliUtils.quoteString(parent) + ".")));
        }

        try
        {
            // Label failures only print a warning and do not set failed, unlike the copy steps
            // below.
            targetClient.getLabelHelper().addLabelsToContent(targetPage.getIdString(), client.getLabelsParameter());
        }
        catch (Exception exception)
        {
            client.getOut().println("Warning: labels could not be added to page. Exception was: " + exception.getMessage());
        }

        boolean failed = false;

        if (copyParameters.copyAttachments())
        {
            try
            {
                String message = client.getAttachmentHelper().copyAttachments(sourcePage, targetPage,
                        client.getJsapResult().userSpecified("copyLabels"),
                        copyParameters.minor(), null);

                // Result messages that start with "0" are not printed, so a copy with nothing to
                // do stays quiet.
                if (!copyParameters.quiet() && !message.startsWith("0"))
                {
                    client.getOut().println(message);
                }
            }
            catch (Exception exception)
            {
                String message = exception.getMessage();
                client.getOut().println("Error copying attachments. " + (message == null ? exception.toString() : message));
                failed = true;
            }

            if (placeholderWorkaround)
            {
                // Second store of the placeholder page with the real body, made after the
                // attachments have been copied and even if that copy failed.
                targetPage = targetClient.getPageHelper().storePage(targetPage, newCid, parentPage, content, true, false, false);
            }
        }

        if (copyParameters.copyComments())
        {
            try
            {
                String message = client.getCommentHelper().copyComments(sourcePage, targetPage,
                        client.getString("commentPrefix"), client.getDateFormatHelper());
                if (!copyParameters.quiet() && !message.startsWith("0"))
                {
                    client.getOut().println(message);
                }
            }
            catch (Exception exception)
            {
                String message = exception.getMessage();
                client.getOut().println("Error copying comments. " + (message == null ? exception.toString() : message));
                failed = true;
            }
        }

        if (copyParameters.copyLabels())
        {
            try
            {
                Integer count = client.getLabelHelper().copyLabelsInternal(sourcePage, targetPage);

                // The label count is unboxed here; only a positive count is printed.
                if (!copyParameters.quiet() && count > 0)
                {
                    String message = count + " labels copied.";
                    client.getOut().println(message);
                }
            }
            catch (Exception exception)
            {
                String message = exception.getMessage();
                client.getOut().println("Error copying labels. " + (message == null ? exception.toString() : message));
                failed = true;
            }
        }

        if (copyParameters.copyPermissions())
        {
            try
            {
                String message = client.getPermissionHelper().copyPagePermissions(sourcePage, targetPage,
                        copyParameters.mergePermissions());

                if (!copyParameters.quiet() && !message.startsWith("0"))
                {
                    client.getOut().println(message);
                }
            }
            catch (Exception exception)
            {
                String message = exception.getMessage();
                client.getOut().println("Error copying permissions. " + (message == null ? exception.toString() : message));
                failed = true;
            }
        }

        if (failed)
        {
            // Thrown after all steps have run, so the target page stays in place with whatever
            // parts were copied.
            throw new ClientException("Errors occurred after page was copied. See detailed messages above.");
        }

        return targetPage;
    }

    //Copies the page hierarchy below the target page using POST /rest/page-hierarchy/copy
    public String copyPageHierarchy(RemotePage page, ContentIdentifier newCid, CopyParameters copyParameters)
            throws ClientException, RemoteRestException
    {
        if (StringUtils.isBlank(newCid.getSpace()))
        {
            newCid.setSpace(page.getSpace().getKey());
        }

        String titlePrefix = client.getOptionValue("titlePrefix");
        String titleFind = client.getOptionValue("titleFind");
        String titleReplace = client.getOptionValue("titleReplace");

        // The destination is looked up with an exception on not-found, so the request always has a
        // real destination page id.
        RemotePage parentPage = getExistingPage(newCid);

        JSONObject json = new JSONObject();
        json.put("originalPageId", page.getId());
        json.put("destinationPageId", parentPage.getId());

        json.put("copyAttachments", copyParameters.copyAttachments());
        json.put("copyPermissions", copyParameters.copyPermissions());
        json.put("copyLabels", copyParameters.copyLabels());

        JSONObject titleOptions = new JSONObject();
        json.put("titleOptions", titleOptions);
        // Missing title options are sent as empty strings rather than left out of the JSON.
        titleOptions.put("prefix", (titlePrefix == null) ? "" : titlePrefix);
        titleOptions.put("search", (titleFind == null) ? "" : titleFind);
        titleOptions.put("replace", (titleReplace == null) ? "" : titleReplace);

        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(json);
        helper.setContentType(DefaultRequestHelper.RequestContentType.JSON);

        try
        {
            helper.makeRequest("/rest/page-hierarchy/copy");
        }
        catch(RemoteInvalidRequestException exception)
        {
            if (client.getVerbose())
            {
                client.getOut().println("Confluence reported: " + exception.getMessage());
            }

            String message;

            // The server text is matched for title.conflict to give a short message; any other
            // invalid-request text is passed on after "Reason:".
            if (exception.getMessage().contains("title.conflict"))
            {
                message = "Copy failed. There was a title conflict.";
            }
            else
            {
                message = "Copy failed. Reason: " + exception.getMessage();
            }

            throw new ClientException(message);
        }
        catch(RemoteInternalServerErrorException exception)
        {
            String message = "Copy failed due to an unexpected exception. Use -v to get more details and report to your administrator.";
            throw new ClientException(message);
        }

        String pageMessage = "";

        boolean waiting = client.hasOption("wait");
        String taskId = JsonUtils.getStringOrNull(helper.getResponseJson(), "taskId");

        // The wait option only matters when the response carries a taskId; waiting polls the task,
        // and its message is parsed as JSON to read the page total.
        if (taskId != null && waiting)
        {
            RemoteLongTask task = client.getSystemHelper().waitForTask(taskId);
            JSONObject status = JsonUtils.getJsonOrNull(task.getMessage());

            if (status != null)
            {
                Integer pageCount = JsonUtils.getIntegerOrNull(status, "totalPageNeedToCopy");

                if (pageCount != null)
                {
                    pageMessage = "Total of " + pageCount + " pages.";
                }

                if (client.getVerbose())
                {
                    client.getOut().println("status: " + status);
                }
            }
        }

        // The wording says "copied" only when waiting was requested; otherwise the copy has just
        // been started on the server.
        String message = waiting ? "Page hierarchy copied to page": "Page hierarchy copy started to page";
        message = newCid.getMessageFragmentNoWith(message) + ". " + pageMessage;
        return message;
    }

    /**
     * Removes a page or blog post, optionally removing its descendants first. A missing item is an
     * error, or a message ending in " Ignore." when continue is set.
     */
    public String removePage(ContentIdentifier cid, boolean descendents, boolean doContinue)
            throws ClientException, RemoteRestException
    {
        String noun = cid.getNoun();
        RemoteContent page = client.getContentHelper().getContent(cid, true, false);
        String message;

        if (page == null)
        {
            // An identifier with no title is reported by id; otherwise the content helper builds
            // the not-found text.
            message = StringUtils.isBlank(cid.getTitle()) ? noun + " not found with id " +
            cid.getIdString() + "." : client.getContentHelper().getNotFoundMessage(cid, null);

            if (!doContinue)
            {
                throw new ClientException(message);
            }

            message += " Ignore.";
        }
        else
        {
            if (descendents)
            {
                // Descendants are removed before the page itself.
                removeDescendentContent(page.getId(), doContinue);
            }

            try
            {
                client.getContentHelper().removeContent(page.getId());
            }
            catch (RemoteRestException exception)
            {
                // Remote failures during removal are reworded as a ClientException that names the
                // content and keeps the server message.
                throw new ClientException(cid.getMessageFragmentNoWith("Error removing " +
                        noun.toLowerCase()) + ". " + exception.getMessage());
            }

            message = cid.getMessageFragmentNoWith("Removed " + noun.toLowerCase());

            if (page.isBlog())
            {
                message += " with posting date of " + page.getPostingDate(client.getDateFormatHelper());
            }

            message += ".";
        }

        return message;
    }

    //Removes all descendent pages
    public void removeDescendentContent(Long id, boolean doContinue) throws ClientException, RemoteRestException
    {
        // The full tree is collected first, parent-first, and each entry is then removed alone,
        // with descendents false, because deeper levels are already in the list.
        List<RemotePage> list = appendDescendentList(new ArrayList<RemotePage>(), id, true, 1);

        for (RemotePage entry : list)
        {
            String message = removePage(new ContentIdentifier(entry.getSpace().getKey(), entry.getTitle(),
                    entry.getId()), false, doContinue);

            if (!client.getJsapResult().userSpecified("quiet"))
            {
                client.getOut().println(message);
            }
        }
    }

    /**
     * Writes page history as CSV: the first row describes the current version from the page
     * itself, followed by one row for each older version from the RPC helper.
     */
    public String getPageHistoryListRpc(RemotePage page) throws ClientException, RemoteRestException
    {
        StringBuilder builder = new StringBuilder();

        if (!client.isExistingFileWithAppend())
        {
            builder.append(RemotePageHistory.getCsvHeader());
            builder.append('\n');
        }

        CliUtils.appendDoubleQuoteStringWithComma(builder, page.getSpace().getKey());
        CliUtils.appendDoubleQuoteStringWithComma(builder, page.getTitle());
        // The page id is written twice so the current-version row fills the same number of columns
        // as the history rows.
        CliUtils.appendDoubleQuoteStringWithComma(builder, page.getId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, page.getId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, page.getModifierAsString());
        CliUtils.appendDoubleQuoteStringWithComma(builder, page.getModified(client.getDateFormatHelper()));
        CliUtils.appendDoubleQuoteString(builder, page.getVersion().getNumber());

        builder.append('\n');

        List<RemotePageHistory> list = client.getRpcRequestHelper().getPageHistoryList(page);

        for (RemotePageHistory entry : list)
        {
            entry.addCsv(builder, client.getDateFormatHelper());
            builder.append('\n');
        }

        // The count adds one for the current version: 3 history entries give "4 history entries in
        // list".
        return client.standardFinishNew(1 + list.size() + " history entries in list", builder);
    }

    /**
     * Moves a page inside its space or into another space, using a parent (append under it) or a
     * reference page with position above or below. With neither, the page is moved to the top
     * level of the space.
     */
    public String movePage(RemotePage page, String parent, String newSpace, String reference, String position,
              boolean doContinue) throws ClientException, RemoteRestException
    {
        String space = StringUtils.isBlank(newSpace) ? page.getSpace().getKey() : newSpace;

        // A move into another space is refused when a page with the same title already exists
        // there.
        if (!space.equalsIgnoreCase(page.getSpace().getKey()))
        {
            RemotePage targetPage = client.getPageHelper().getPage(
                    new ContentIdentifier(space, page.getTitle()),
                    null, false, false);

            if (targetPage != null)
            {
                throw new ClientException("Page not moved since page" +
                        targetPage.getMessageFragmentForPageOrBlog("", client.getDateFormatHelper()) +
                        " already exists.");
            }
        }

        if (!parent.equals(""))
        {
            if (!reference.equals(""))
            {
                throw new ParameterClientException("Parent and referencePage cannot both be specified.");
            }

            // A parent is treated as a reference page with position append, so it cannot be
            // combined with referencePage or position.
            reference = parent;

            if (!position.equals(""))
            {
                throw new ParameterClientException("Parent and position cannot both be specified.");
            }
            else
            {
                position = "append";
            }
        }
        else
        {
            if (StringUtils.isBlank(position))
            {
                // A blank position with a reference defaults to below; only above and below are
                // accepted here, ignoring case.
                position = "below";
            }

            if (!position.equalsIgnoreCase("above") && !position.equalsIgnoreCase("below"))
            {
                throw new ClientException("Invalid position value. Valid values are above or below.");
            }
        }

        String message = null;
        RemotePage referencePage = null;

        if (!reference.equals(""))
        {
            //A numeric reference is tried as a page id first
            if (StringUtils.isNumeric(reference))
            {
                long referenceId = CliUtils.getLong(reference, 0L);

                // getLong falls back to 0, so only a positive parsed number is tried as an id.
                if (referenceId > 0)
                {
                    ContentIdentifier referenceCid = new ContentIdentifier(referenceId);

                    // A remote error from the id lookup leaves referencePage null, so the title
                    // lookup below runs next.
                    try
                    {
                        referencePage = getExistingPage(referenceCid);
                    }
                    catch (RemoteRestException exception)
                    {
                    }
                }
            }

            if (referencePage == null)
            {
                ContentIdentifier referenceCid = new ContentIdentifier(space, reference);
                // The title lookup throws only without continue; with continue, a miss gives an
                // "Ignored" message and nothing is moved.
                referencePage = getPage(referenceCid, null, true, !doContinue);

                if (referencePage == null)
                {
                    message = "Page not moved. Parent or reference page was not found. " +
                            "Ignored because continue was requested.";
                }
            }
        }

        if (message == null)
        {
            if (client.getDebug())
            {
                client.getOut().println("reference: " + reference);
                client.getOut().println("position: " + position);
                client.getOut().println("reference page: " + referencePage);
                client.getOut().println("page id: " + page.getId());
            }

            //Without a reference page the page is moved to the top level
            if (referencePage != null)
            {
                message = movePage(page, referencePage, position);
            }
            else
            {
                message = movePageToTopLevel(page, space);
            }

            // Both move helpers return null on success, so any text returned here is turned into
            // an exception.
            if (message != null)
            {
                throw new ClientException(message);
            }

            // The space is named only when it differs from the page's current space, compared
            // case-sensitively here.
            message = "Page " + CliUtils.quoteString(page.getTitle()) + " moved" +
                        (space.equals(page.getSpace().getKey()) ? "." : " to space " + space + ".");
        }

        return message;
    }

    /**
     * Cloud moves go through the GraphQL helper and return its error text; elsewhere the RPC
     * helper's boolean result is turned into a generic error message.
     */
    protected String movePage(RemotePage page, RemotePage referencePage, String position)
            throws ClientException, RemoteRestException
    {
        String errorMessage = null;

        if (client.isCloud())
        {
            errorMessage = movePageCloud(page, referencePage, position);
        }
        else if (!client.getRpcRequestHelper().movePage(page.getId(), referencePage.getId(), position))
        {
            return "Error moving page. Reason unknown.";
        }

        return errorMessage;
    }

    /**
     * Top-level moves are refused on Cloud with an exception and otherwise made through the RPC
     * helper.
     */
    protected String movePageToTopLevel(RemotePage page, String space)
            throws ClientException, RemoteRestException
    {
        String errorMessage = null;

        if (client.isCloud())
        {
            throw new ClientException("Cloud has restricted the ability to move a page to the top level (no parent).");
        }
        else if (!client.getRpcRequestHelper().movePageToTopLevel(page.getId(), space))
        {
            errorMessage = "Error moving page. Reason unknown.";
        }

        return errorMessage;
    }

    /**
     * Builds a GraphQL mutation that moves the page relative to the reference page, posts it as a
     * single-element JSON array with the operation name as the q parameter, and reports failure by
     * scanning the response.
     */
    protected String movePageCloud(RemotePage page, RemotePage referencePage, String position)
            throws ClientException, RemoteRestException
    {
        Map<String, String> parameters = new HashMap<String, String>();
        JSONObject json = new JSONObject();
        JSONObject variableJson = new JSONObject();
        json.put("variables", variableJson);

        variableJson.put("pageId", page.getIdString());

        String operation;
        String query;

        // append places the page under the reference as parent; below maps to the after-sibling
        // mutation; any other value, in practice above, maps to the before-sibling mutation.
        if (position.equalsIgnoreCase("append"))
        {
            operation = "MovePageAppendMutation";
            variableJson.put("parentId", referencePage.getIdString());
            query = "mutation MovePageAppendMutation($pageId: ID!, $parentId: ID!) {movePageAppend(input: " +
                    "{pageId: $pageId, parentId: $parentId}) {page {id __typename} __typename}}";
        }
        else if (position.equalsIgnoreCase("below"))
        {
            operation = "MovePageAfterMutation";
            variableJson.put("siblingId", referencePage.getIdString());
            query = "mutation MovePageAfterMutation($pageId: ID!, $siblingId: ID!) {movePageAfter(input: " +
                    "{pageId: $pageId, siblingId: $siblingId}) {page {id __typename} __typename}}";
        }
        else
        {
            operation = "MovePageBeforeMutation";
            variableJson.put("siblingId", referencePage.getIdString());
            query = "mutation MovePageBeforeMutation($pageId: ID!, $siblingId: ID!) {movePageBefore(input: " +
                    "{pageId: $pageId, siblingId: $siblingId}) {page {id __typename} __typename}}";
        }

        json.put("operationName", operation);
        json.put("query", query);

        parameters.put("q", operation);

        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setParameters(parameters);
        helper.setPostData(JsonUtils.getElementJsonArray(json));
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setContentType(DefaultRequestHelper.RequestContentType.JSON);

        //The /cgraphql endpoint is not under /wiki, so remove it from the request URL.
        helper.makeUrlRequest(helper.getRequestUrl("/cgraphql").replace("/wiki", ""));

        String errorMessage = null;

        // Any occurrence of "error" in the response text counts as a failure, and the full
        // response is included in the message.
        if (helper.getResponseJson().toString().contains("error"))
        {
            errorMessage = "Error moving page " + CliUtils.quoteString(page.getTitle()) + " in space " +
                    page.getSpace().getKey() + ". Server response: " + helper.getResponseJson();
        }
        else if (client.getDebug())
        {
            client.getOut().println("Server response: " + helper.getResponseJson());
        }

        return errorMessage;
    }
}
