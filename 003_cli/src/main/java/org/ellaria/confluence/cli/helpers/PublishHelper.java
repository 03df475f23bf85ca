/*
 * Builds and stores a page on a remote wiki server, either from supplied markup or from an
 * existing source page, and can copy it to a second server. publishPage runs the steps in order:
 * placeholder substitution, source and target page lookup to get context ids, optional wiki and
 * csv conversion, rendering of publish-marked noformat blocks or of the whole content, expansion
 * of %%wiki:...%% fragments, an error scan, tag fixups and the store. Each rendering step runs on
 * the publish helper of the client that owns the chosen server, so these protected methods are
 * often called on helpers obtained from other clients rather than on this instance.
 */
package org.ellaria.confluence.cli.helpers;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.Constants;
import org.ellaria.common.cli.JsoupUtils;
import org.ellaria.common.cli.helpers.AugmentHelper;
import org.ellaria.common.cli.helpers.CsvHelper;
import org.ellaria.common.cli.objects.OutputCustomizer;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.ContentIdentifier;
import org.ellaria.confluence.cli.objects.RemoteContent;
import org.ellaria.confluence.cli.objects.RemotePage;

/**
 * Lazily built helpers and customizers are cached per instance, so repeated csv conversions on one
 * client reuse the same objects.
 */
public class PublishHelper extends ConfluenceHelper {

    protected CsvHelper             csvHelper;

    protected AugmentHelper         augmentHelper;

    /**
     * Built on first call to getOutputCustomizer from the client properties; used for csv macros
     * whose output is not wiki.
     */
    protected OutputCustomizer      outputCustomizer     = null;

    /**
     * Built on first call to getOutputCustomizerWiki; used for csv macros whose output parameter
     * is wiki, producing wiki text that is converted to storage afterwards.
     */
    protected OutputCustomizer      outputCustomizerWiki = null;

    public PublishHelper(ConfluenceClient client) {
        super(client);
    }

    /**
     * @return the csvHelper
     */
    public CsvHelper getCsvHelper() {
        // Created with a new AugmentHelper for the same client on the first call; later calls
        // return the cached instance.
        if (this.csvHelper == null) {
            this.csvHelper = new CsvHelper(client, new AugmentHelper(client));
        }
        return this.csvHelper;
    }

    public OutputCustomizer getOutputCustomizer() throws CliClient.ClientException {
        if (this.outputCustomizer == null) {
            this.outputCustomizer = new OutputCustomizer(this.client.getProperties(), OutputCustomizer.TYPE.HTML);
        }
        return this.outputCustomizer;
    }

    public OutputCustomizer getOutputCustomizerWiki() throws CliClient.ClientException {
        if (this.outputCustomizerWiki == null) {
            this.outputCustomizerWiki = new OutputCustomizer(this.client.getProperties(), OutputCustomizer.TYPE.WIKI);
        }
        return this.outputCustomizerWiki;
    }

    /**
     * Returns a message naming the stored page, its space, server and id. A blank sourceContent
     * means the body is read from the source page, and a blank newSpace defaults to space. Throws
     * when the target page exists and replace is false.
     */
    public String publishPage(final String space, final String title, String sourceContent, String newSpace, final String newTitle, final String parent,
        final boolean replace, boolean convertContentFromWiki) throws CliClient.ClientException, CliClient.RemoteRestException {

        final boolean doingContent = StringUtils.isNotBlank(sourceContent);
        final boolean additionalDebugLog = client.hasOption("debug");
        final boolean convertCsvToNative = client.hasOption("convertCsv");
        // With no supplied content, or with searchContent set, only noformat blocks marked
        // publish=true are rendered and the rest of the markup is kept as it is.
        final boolean searchContent = !doingContent || client.hasOption("searchContent");
        final boolean renderOnTarget = client.hasOption("renderOnTarget");
        // Noformat block bodies are treated as wiki markup unless the storage option is given.
        final boolean convertSearchContent = !client.hasOption("storage");
        // The two report modes exclude each other: the beforePageUpdate value throws before
        // anything is stored, and any other value of the option throws after the store.
        final boolean reportContentErrorsBeforeUpdate = client.hasOptionWithValue("reportContentErrors", "beforePageUpdate");
        final boolean reportContentErrorsAfterUpdate = !reportContentErrorsBeforeUpdate && client.hasOption("reportContentErrors");

        // All three clients start as the source client and differ only when a target server is
        // given; renderOnTarget then moves whole-content rendering to the target and leaves block
        // rendering on the source, and otherwise the roles swap.
        ConfluenceClient targetClient = client;
        ConfluenceClient renderClient = client;
        ConfluenceClient blockRenderClient = client;

        if (StringUtils.isNotBlank(client.getTargetServerParameter())) {
            targetClient = client.getClientForTarget();
            if (renderOnTarget) {
                renderClient = targetClient;
            }
            else {
                blockRenderClient = targetClient;
            }
        }

        if (StringUtils.isBlank(newSpace)) {
            newSpace = space;
        }

        // start replace
        if (doingContent) {
            // Placeholder names map to the source and target servers and spaces, and
            // applyReplaceMap substitutes them into the supplied content only.
            final Map<String, String> replaceMap = new HashMap<>();
            replaceMap.put("server", client.getServer());
            replaceMap.put("targetServer", targetClient.getServer());
            replaceMap.put("space", space);
            replaceMap.put("newSpace", newSpace);
            sourceContent = client.getRunHelper().applyReplaceMap(sourceContent, replaceMap);
            // without a parent client, replace @string@ with \@string\@
            if (client.getParentClient() == null) {
                // Each doubled backslash pair in the replacement yields one literal backslash, and
                // only letters and digits may sit between the two @ signs, so text such as @a b@
                // is not escaped.
                sourceContent = sourceContent.replaceAll("@([a-zA-Z0-9]+?)@", "\\\\@$1\\\\@");
            }
        }
        // stop replace

        final ContentIdentifier sourceCid = new ContentIdentifier(space, title);
        final ContentIdentifier newCid = new ContentIdentifier(newSpace, newTitle);

        // A null result means the target page does not exist yet, which selects creation instead
        // of an update and decides how the target context is found.
        RemoteContent newPage = targetClient.getPageHelper().getPage(newCid, null, false, false, false);
        boolean createPage = newPage == null;

        if ((!replace) && (!createPage)) {
            throw new CliClient.ClientException("Page " + CliUtils.quoteString(newTitle) + " in space " + CliUtils.quoteString(newSpace) + " already exists. Specify --replace if you want to replace the page.");
        }

        // Context ids name the page the server uses as context when converting or rendering; null
        // is passed through when no page is found.
        Long sourceContextId = null;
        Long targetContextId = null;
        final Long renderContextId;
        final Long blockContextId;

        // get context id for format processing
        if (StringUtils.isNotBlank(title) && !title.equalsIgnoreCase("@home") && StringUtils.isNotBlank(space)) {
            final RemotePage sourcePage = client.getPageHelper().getPage(sourceCid, false, !doingContent);
            // Without supplied content the page body becomes the source and is not converted from
            // wiki; with supplied content the page only provides its id as context.
            if (!doingContent) {
                sourceContent = sourcePage.getContent();
                convertContentFromWiki = false;
            }
            else if (sourcePage != null) {
                sourceContextId = sourcePage.getId();
            }
        }
        else if (additionalDebugLog) {
            client.getOut().println("\n*** Source:\n" + sourceContent + "\n");
        }

        // fall back to the source space home page
        if (sourceContextId == null && StringUtils.isNotBlank(space) && client.getSpaceHelper().getRemoteSpace(space) != null
            && client.getSpaceHelper().getRemoteSpace(space).getHomePage() != null) {
            // Reached whenever no source page id was recorded, including when the body was read
            // from the page, because that branch never sets the id.
            sourceContextId = client.getSpaceHelper().getRemoteSpace(space).getHomePage().getId();
        }

        // get target context
        if (createPage) {
            // A page being created has no id yet, so the target space home page supplies the
            // context; the target space must exist, since its lookup result is dereferenced
            // directly.
            final RemotePage targetHomePage = targetClient.getSpaceHelper().getRemoteSpace(newSpace).getHomePage();
            targetContextId = targetHomePage == null ? null : targetHomePage.getId();
        }
        else {
            targetContextId = newPage.getId();
        }

        // Each context id pairs with the client doing that work: with renderOnTarget, blocks
        // render on the source client with the source context and full rendering uses the target;
        // otherwise the pairs swap.
        if (renderOnTarget) {
            blockContextId = sourceContextId;
        }
        else {
            blockContextId = targetContextId;
        }

        renderContextId = renderOnTarget ? targetContextId : sourceContextId;

        if (client.getVerbose() || additionalDebugLog) {
            client.getOut().println("\nsource server:  " + client.getServer());
            client.getOut().println("target server:  " + targetClient.getServer());
            client.getOut().println("render server:  " + renderClient.getServer());
            client.getOut().println("block  server:  " + blockRenderClient.getServer());
            client.getOut().println("source context: " + sourceContextId);
            client.getOut().println("target context: " + targetContextId);
            client.getOut().println("render context: " + renderContextId);
            client.getOut().println("block  context: " + blockContextId);
        }

        String content;

        if (convertContentFromWiki) {
            if (additionalDebugLog) {
                client.getOut().println("\n*** Wiki:\n" + sourceContent + "\n");
            }
            // Wiki is converted to storage on the render client, so csv expansion and the later
            // rendering steps all work on storage markup.
            sourceContent = renderClient.getContentHelper().convertContent(CliUtils.convertNewLine(sourceContent), "wiki", "storage", renderContextId);
            if (additionalDebugLog) {
                client.getOut().println("\nStorage format from wiki using " + renderClient.getServer() + ":\n" + sourceContent + "\n");
            }
        }

        // Csv macros are expanded before any rendering; when searchContent is off, this converted
        // storage text becomes the content without a further whole-content render.
        if (convertCsvToNative) {
            sourceContent = renderClient.getPublishHelper().convertCsvToNative(sourceContent, renderContextId, additionalDebugLog);
        }

        if (searchContent) {
            // render only the noformat blocks marked for publishing
            content = blockRenderClient.getPublishHelper().renderReplaceNoFormat(sourceContent, blockContextId, convertSearchContent, additionalDebugLog);
        }
        else {
            if (convertCsvToNative) {
                // already converted above
                content = sourceContent;
            }
            else {
                // render the whole content
                content = renderClient.getPublishHelper().renderContent(sourceContent, renderContextId, false, additionalDebugLog);
            }
        }

        // convert %%wiki%%
        content = targetClient.getPublishHelper().renderWikiMarkup(content, targetContextId, additionalDebugLog);

        if (additionalDebugLog) {
            client.getOut().println("\n*** Final page content:\n" + content + "\n");
        }

        // Runs on the final markup before the fixups; it throws here in beforePageUpdate mode, and
        // otherwise its message is held until after the store.
        String contentErrorMessage = handleContentError(content, reportContentErrorsBeforeUpdate);

        content = doContentFixups(content);

        // The parent is looked up by title in the target space, not in the source space.
        RemotePage remoteParent = StringUtils.isBlank(parent) ? null : targetClient.getPageHelper().getExistingPage(new ContentIdentifier(newSpace, parent));

        try {
            // When the server rejects the content, it is cleaned with Jsoup and stored once more;
            // if that also fails, the first exception is rethrown so the caller sees the server's
            // original complaint.
            newPage = targetClient.getPageHelper().storePage(newPage, newCid, remoteParent, content, replace, false, false);
        }
        catch (final CliClient.RemoteRestException exception) {
            // report this error since it could be be "real"
            if (client.getVerbose()) {
                client.getOut().println("Attempt to fix a likely problem with content: " + exception.getMessage());
            }

            // try cleaning the xml and republish
            content = JsoupUtils.cleanXml(content);

            try {
                newPage = targetClient.getPageHelper().storePage(newPage, newCid, remoteParent, content, replace, false, false);
            }
            catch (final CliClient.RemoteRestException jsoupException) {
                if (client.getVerbose()) {
                    client.getOut().println("Attempt to fix failed with: " + jsoupException.getMessage());
                }
                // throw the initial exception
                throw exception;
            }
        }

        final String message = "Page " + CliUtils.quoteString(newPage.getTitle()) + " published to space " + newSpace + " on " + targetClient.getServer() + ". Page has id "
            + newPage.getId() + ".";

        // The page is already stored at this point, so the success message is printed before the
        // error is raised.
        if (contentErrorMessage != null && reportContentErrorsAfterUpdate) {
            client.getOut().println(message);
            throw new CliClient.ClientException(contentErrorMessage);
        }

        return message;
    }

    /**
     * Scans the markup for div or span elements whose class starts with error or contains
     * aui-message-error, prints one line for each hit, and returns a summary message, or null when
     * nothing matches.
     */
    protected String handleContentError(String content, boolean reportContentErrorsBeforeUpdate) throws CliClient.ClientException {
        // return message to be reported after operation succeeds
        String contentErrorMessage = null;
        // detect if we have any errors: <div class="error
        String regex = "(?s)<(?:(?:div)|(?:span)) [^>]*?(?:(?:class=\"error)|(?:class=\"[^\"]*? aui-message-error)).*?>(.*?)</(?:(?:div)|(?:span))>";
        // Group 1 is the element body up to the next closing div or span; for example, <div
        // class="error">Bad macro</div> yields Bad macro after HTML decoding.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);

        while (matcher.find()) {
            String errorData = CliUtils.htmlDecode(matcher.group(1));
            // check for known errors and format them
            regex = "(?s)<p class=\"title\">(?:<strong>){0,1}(.*?)(?:<.strong>){0,1}<.p>.*<p>(?:<strong>){0,1}(.*?)(?:<.strong>){0,1}<.p>";
            // This pattern is searched in the whole content; when a title paragraph is followed by
            // another paragraph, their texts, with optional strong tags removed, form the message
            // as title - detail.
            pattern = Pattern.compile(regex);
            matcher = pattern.matcher(content);
            if (matcher.find()) {
                errorData = matcher.group(1) + " - " + matcher.group(2);
            }
            contentErrorMessage = "Content error detected: " + errorData;
            client.getOut().println(contentErrorMessage);
        }

        // Each detail has already been printed, so the returned message only points back to those
        // lines.
        if (contentErrorMessage != null) {
            contentErrorMessage = "Errors in content to be published. See messages above.";
            if (reportContentErrorsBeforeUpdate) {
                throw new CliClient.ClientException(contentErrorMessage);
            }
            client.getOut().println("Warning. " + contentErrorMessage);
        }
        
        return contentErrorMessage;
    }

    /**
     * Turns HTML-style tags into self-closed ones: <br > becomes <br />, and <img src="a.png">
     * becomes <img src="a.png"/>, while the lookbehind leaves an already closed <img .../>
     * unchanged. Any DOCTYPE declaration is removed first.
     */
    protected String doContentFixups(String content) {
        // for content
        // remove <!DOCTYPE ...>
        content = content.replaceAll("<!DOCTYPE.*?>", "");

        // <br> to <br />
        // <img ...> not closed
        content = content.replaceAll("<br *>", "<br />").replaceAll("(<img [^>]*?)(?<!/)>", "$1/>");
        
        return content;
    }

    /**
     * Replaces each csv macro in storage markup with the table it produces, using this client for
     * the conversion and the contextId page for wiki rendering.
     */
    protected String convertCsvToNative(String content, Long contextId, boolean additionalDebugLog) throws CliClient.ClientException, CliClient.RemoteRestException {
        // replace csv macros with the converted table
        // handle with embedded CDATA
        String regex = "(?s)<ac:structured-macro [^>]*ac:name=\"csv\"[^>]*>(.*?)<ac:plain-text-body><!\\[CDATA\\[(.*?)\\]\\]></ac:plain-text-body>.*?</ac:structured-macro>";
        // Group 1 holds the macro parameters between the opening tag and the body, and group 2
        // holds the CDATA csv text; everything up to the closing macro tag is replaced.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);
        StringBuffer builder = new StringBuffer();
        while (matcher.find()) {
            String macroParameterDefinitionText = matcher.group(1);
            String csvData = matcher.group(2).trim();
            // Parameters are detected by plain substring tests on storage markup, for example
            // <ac:parameter ac:name="output">wiki.
            boolean isWiki = macroParameterDefinitionText.contains("output\">wiki");
            boolean autoNumber = macroParameterDefinitionText.contains("autoNumber\">true");
            if (additionalDebugLog) {
                client.getOut().println("\nFound csv text" + (isWiki ? " as wiki " : "") + ":\n" + csvData);
            }
            // Non-wiki data is HTML-encoded before being placed in the HTML table; wiki output is
            // instead converted by the server below.
            if (!isWiki) {
                csvData = CliUtils.htmlEncode(csvData);
            }
            final StringBuilder csvBuilder = new StringBuilder();
            client.getCsvHelper().convertCsv(csvBuilder, csvData, null,
                isWiki ? getOutputCustomizerWiki() : getOutputCustomizer(),
                Constants.FindReplaceScope.NONE, Constants.OUTPUT_TYPE.HTML);
            String replacement = csvBuilder.toString();
            if (isWiki) {
                if (additionalDebugLog) {
                    client.getOut().println("\nConverted to wiki:\n" + replacement);
                    client.getOut().println("Render wiki using: " + client.getServer() + ", and page: " + contextId);
                }
                // Wiki output is converted to storage before numbering and the anchor fix, so both
                // of those steps work on storage tags.
                replacement = client.getContentHelper().convertContent(replacement, "wiki", "storage", contextId);
            }
            if (autoNumber) {
                replacement = autoNumberContent(replacement, additionalDebugLog);
            }

            replacement = fixAnchorLinkNames(replacement, additionalDebugLog);

            // make the replacement safe for appendReplacement
            replacement = CliUtils.escapeRegexReplacement(replacement);
            if (additionalDebugLog) {
                client.getOut().println("\n*** Replacement from csv using " + client.getServer() + ":\n" + replacement);
            }
            matcher.appendReplacement(builder, replacement);
        }
        matcher.appendTail(builder);
        return builder.toString();
    }
    
    /**
     * Replaces each noformat macro that carries publish=true with its CDATA body rendered to view
     * HTML; other noformat macros and the surrounding text are copied unchanged.
     */
    protected String renderReplaceNoFormat(String content, Long contextId, boolean convertContentFromWiki, boolean additionalDebugLog) throws CliClient.ClientException, CliClient.RemoteRestException {
        String regex = "(?s)<ac:structured-macro [^>]*ac:name=\"noformat\"[^>]*>.*?<ac:parameter [^>]*ac:name=\"publish\"[^>]*>true</ac:parameter>.*?<ac:plain-text-body><!\\[CDATA\\[(.*?)\\]\\]></ac:plain-text-body>.*?</ac:structured-macro>";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);
        StringBuffer builder = new StringBuffer();
        while (matcher.find()) {
            String replacement = matcher.group(1);
            if (additionalDebugLog) {
                client.getOut().println("\nFound plain text:\n" + replacement);
            }
            replacement = client.getPublishHelper().renderContent(replacement, contextId, convertContentFromWiki, additionalDebugLog);
            // quoteReplacement keeps any $ and backslashes in the rendered HTML literal when
            // appendReplacement inserts it.
            replacement = Matcher.quoteReplacement(replacement);
            if (additionalDebugLog) {
                client.getOut().println("\n*** Replacement 1 from " + (convertContentFromWiki ? "wiki" : "storage") + " using " + client.getServer() + ":\n" + replacement);
            }
            matcher.appendReplacement(builder, replacement);
        }
        matcher.appendTail(builder);
        return builder.toString();
    }

    /**
     * @param content
     * @param contextId
     * @param additionalDebugLog
     * @return content with %%wiki%% removed and replaced with html
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    protected String renderWikiMarkup(String content, Long contextId, boolean additionalDebugLog) throws CliClient.ClientException, CliClient.RemoteRestException {
        // remove %%wiki%% and replace with html
        String regex = "(?s)%%wiki:(.*?)%%";
        // Each %%wiki:text%% fragment, which may span lines, is converted to storage and spliced
        // back in place of the whole marker, delimiters included.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);
        StringBuffer builder = new StringBuffer();    
        while (matcher.find()) {
            String replacement = matcher.group(1);
            // Encoded vertical bars are restored so the wiki converter sees literal pipes.
            replacement = replacement.replace("&#124;", "|");
            if (additionalDebugLog) {
                client.getOut().println("\n*** Found wiki text:\n" + replacement);
            }
            replacement = client.getContentHelper().convertContent(CliUtils.convertNewLine(replacement), "wiki", "storage", contextId);
            // Strips the paragraph wrapper the server adds; the greedy group runs to the last tag,
            // so <p>a <b>x</b></p> yields a <b>x</b>.
            replacement = replacement.replaceFirst("(?s)<p.*?>(.*)<.*?>", "$1");
            replacement = replacement.replace("<br />", "\n").replace("<br/>", "\n");
            // decode ampersands and html entities
            replacement = CliUtils.htmlDecode(CliUtils.xmlDecodeAmpersand(replacement));
            // make the replacement safe for appendReplacement
            replacement = CliUtils.escapeRegexReplacement(replacement);
            if (additionalDebugLog) {
                client.getOut().println("\n*** Replacement 2 from wiki using " + client.getServer() + ":\n" + replacement);
            }
            matcher.appendReplacement(builder, replacement);
        }            
        matcher.appendTail(builder);
        return builder.toString();
    }

    /**
     * convert content from wiki (if needed)
     * exec macros and perform find replace  
     * @param content
     * @param contextId
     * @param convertContentFromWiki
     * @param additionalDebugLog
     * @return rendered content
     * @throws CliClient.ClientException
     * @throws CliClient.RemoteRestException
     */
    protected String renderContent(String content, Long contextId, boolean convertContentFromWiki, boolean additionalDebugLog) throws CliClient.ClientException, CliClient.RemoteRestException {
        // Find/replace runs on the view HTML, not on the storage source, so its patterns must
        // match the rendered markup.
        if (convertContentFromWiki) {
            content = client.getContentHelper().convertContent(CliUtils.convertNewLine(content), "wiki", "storage", contextId);
            if (additionalDebugLog) {
                client.getOut().println("\n*** Storage from wiki using " + client.getServer() + " and context " + contextId + ":\n" + content);
            }
        }
        String renderedContent = convertStorageToView(content, contextId, additionalDebugLog);
        renderedContent = client.findReplace(renderedContent);
        return renderedContent;
    }

    protected String convertStorageToView(String content, Long contextId, boolean additionalDebugLog) throws CliClient.ClientException, CliClient.RemoteRestException {
        // The server renders macros using the page given by contextId as context; a null id is
        // passed through unchanged.
        String renderedContent = client.getContentHelper().convertContent(content, "storage", "view", contextId);
        if (additionalDebugLog) {                 
            client.getOut().println("\n*** View from storage using " + client.getServer() + " and context " + contextId + ":\n" + renderedContent);
        }
        return renderedContent;
    }

    /**
     * Adds a leading numbering cell to every table row: header rows get a blank cell and data rows
     * get a running number.
     */
    protected String autoNumberContent(String content, boolean additionalDebugLog) {
        StringBuffer builder = new StringBuffer();
        if (additionalDebugLog) {
            client.getOut().println("\nContent before auto number:\n" + content);
        }
        // Group 1 is <tr>, group 2 is the opening of the row's first cell, and group 3 is its tag
        // name; the match ends there, so only the first cell of each row is touched.
        String regex = "(?s)(<tr>).*?(<((?:th)|(?:td)))";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);
        int count = 0;

        while (matcher.find()) {
            boolean isTd = matcher.group(3).equals("td");

            if (isTd) {
                // Only data rows advance the count, so a header row followed by two data rows gets
                // a blank cell, then 1 and 2.
                count++;
            }

            // $1 and $2 put back the row start and the original first cell around the new cell,
            // and $3 reuses th or td as its tag.
            String replacement = "$1\n<$3 class=\"numberingColumn\" style=\"text-align: right; font-weight: bold; background-color: #f0f0f0;\">" + (isTd ? Integer.valueOf(count) : " ")
                + "</$3>\n$2";
            matcher.appendReplacement(builder, replacement);
        }
        matcher.appendTail(builder);
        return builder.toString();
    }

    protected String fixAnchorLinkNames(String content, boolean additionalDebugLog) {
        // drop a leading # from anchor link bodies, e.g. <ac:link-body>#3.1.1</ac:link-body>
        StringBuffer builder = new StringBuffer();

        if (additionalDebugLog) {
            client.getOut().println("\nContent before auto number:\n" + content);
        }

        // Group 1 runs from an anchor link's opening tag through <ac:link-body>, and group 2 is
        // the single character after it, the only one examined.
        String regex = "(?s)(<ac:link ac:anchor=.*?>.*?<ac:link-body>)(.)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);

        while (matcher.find()) {
            // For example, <ac:link ac:anchor="x"><ac:link-body>#3.1.1 becomes <ac:link
            // ac:anchor="x"><ac:link-body>3.1.1; any other first character is written back.
            String replacement = "$1" + (matcher.group(2).equals("#") ? "" : matcher.group(2));
            matcher.appendReplacement(builder, replacement);
        }

        matcher.appendTail(builder);

        if (additionalDebugLog) {
            client.getOut().println("\nContent after anchor name replace: " + builder.toString());
        }

        return builder.toString();
    }

}
