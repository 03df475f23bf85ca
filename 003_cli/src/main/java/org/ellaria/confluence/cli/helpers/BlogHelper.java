package org.ellaria.confluence.cli.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.Constants;
import org.ellaria.confluence.cli.objects.ContentIdentifier;
import org.ellaria.confluence.cli.objects.CopyParameters;
import org.ellaria.confluence.cli.objects.RemoteBlog;
import org.ellaria.confluence.cli.objects.RemoteContent;

/**
 * Class for blog-specific processing in client.
 * <p/>
 */
public class BlogHelper extends ConfluenceHelper {

    public BlogHelper(ConfluenceClient clientToSet) {
        super(clientToSet);
    }

    /**
     * Copy an existing blog, either to the same space or to another space, possibly on another server.
     *
     * @param blogCid       identifier of existing blog to use as the source
     * @param newCid        blog identifier to create
     * @param commentPrefix text to add to front of blog text (or null)
     * @param copyParameters copy parameters
     * @return message summarizing copy operation
     * @throws ClientException if an error in current client occurs
     * @throws RemoteRestException    if a remote error occurs
     */
    public String copyBlog(ContentIdentifier blogCid, ContentIdentifier newCid, String commentPrefix,
            CopyParameters copyParameters) throws CliClient.ClientException, CliClient.RemoteRestException {

        // get existing blog
        RemoteContent existingBlog = client.getPageHelper().getExistingPageOrBlog(blogCid);

        // default target space and title from the existing blog
        if (StringUtils.isBlank(newCid.getSpace())) {
            newCid.setRemoteSpace(existingBlog.getSpace());
        }
        if (StringUtils.isBlank(newCid.getTitle())) {
            newCid.setTitle(existingBlog.getTitle());
        }
        // Placeholders are set only after the copy succeeds, so later run lines never see an id
        // for a failed copy.
        RemoteContent remoteBlog = copyBlog(existingBlog, newCid, commentPrefix, copyParameters);
        client.getReplaceMap().put("blogId", remoteBlog.getIdString());
        client.getReplaceMap().put("blogUrl", remoteBlog.getUrl());
        return getCopyBlogMessage(existingBlog, remoteBlog);
    }

    /**
     * Return standard message about feature being completed.
     *
     * @param existingBlog remote blog copied
     * @param remoteBlog   remote blog result
     * @return standard message
     * @throws ClientException if an error in current client occurs
     */
    public String getCopyBlogMessage(RemoteContent existingBlog, RemoteContent remoteBlog)
            throws CliClient.ClientException {
        return "Blog " + CliUtils.quoteString(existingBlog.getTitle()) + " copied to " + CliUtils.quoteString(remoteBlog.getTitle()) +
                " in space " + remoteBlog.getSpace().getKey() + client.getContentHelper().getLabelsMessage() +
                client.getTargetMessageFragment() + ". Blog has id " + remoteBlog.getId() +
                ". Posting date was " + remoteBlog.getPostingDate(client.getDateFormatHelper()) + ".";
    }

    /**
     * Copy an existing blog, either to the same space or to another space, possibly on another server.
     * Copies (optionally) attachments, comments and labels.
     *
     * @param existingBlog         existing blog to use as source
     * @param newCid               blog identifier to create in this space
     * @param commentPrefix        text to add to front of blog text (or null)
     * @param copyParameters copy parameters
     * @return remote blog made
     * @throws ClientException if an error occurs
     */
    public RemoteContent copyBlog(RemoteContent existingBlog, ContentIdentifier newCid, String commentPrefix,
            CopyParameters copyParameters) throws CliClient.RemoteRestException, CliClient.ClientException {

        // Stays null when the target is not found, which tells storePage to create instead of
        // update.
        RemoteContent remoteBlog = null;

        ConfluenceClient targetClient = client.getClientForTarget();

        // if undefined, fill in posting date with the existing posting date
        if (Constants.BLOG_UNDEFINED_POSTING_DATE.equals(newCid.getPostingDate())) {
            newCid.setPostingDate(existingBlog.getPostingDate());
        }

        // an exception means the target does not exist, so need to create
        boolean exceptionSeen = false;
        try {
            remoteBlog = targetClient.getContentHelper().getContent(newCid, true, true);
        } catch (CliClient.ClientException clientException) {
            exceptionSeen = true;
        }

        // An existing target is an error unless replace was requested, in which case the found
        // blog is overwritten.
        if (!exceptionSeen && !copyParameters.replace()) {
            throw new CliClient.ClientException("Target blog " + CliUtils.quoteString(newCid.getTitle()) + " in space " +
                    newCid.getSpace() + " already exists. Specify --replace if you want to replace the blog.");
        }

        // The prefix is built from the unmodified source, while find and replace applies only to
        // the body.
        String newContent = client.getCommentHelper().getAugmentedPrefixText(commentPrefix, existingBlog, existingBlog,
                client.getDateFormatHelper()) + client.findReplace(existingBlog.getContent());

        // store the blog
        remoteBlog = targetClient.getPageHelper().storePage(remoteBlog, newCid, null, newContent, copyParameters.replace(),
                false, false);

        // Attachments, comments and labels are each tried on their own, so one failure does not
        // stop the others.
        boolean exceptionSeenLater = false;

        // if attachments are to be copied
        if (copyParameters.copyAttachments()) {
            try {
                String attachmentsMessage = client.getAttachmentHelper().copyAttachments(existingBlog, remoteBlog,
                        copyParameters.copyLabels(), copyParameters.minor(), null);
                // Summary messages begin with the count, so a leading "0" means nothing was copied
                // and is not printed.
                if (!copyParameters.quiet() && !attachmentsMessage.startsWith("0")) {
                    client.getOut().println(attachmentsMessage);
                }
            } catch (Exception exception) {
                // Some exceptions carry no message, so the exception text is printed instead.
                String message = exception.getMessage();
                client.getOut().println("Error copying blog attachments. " + (message == null ? exception.toString() : message));
                exceptionSeenLater = true;
            }
        }

        // if comments to be copied
        if (copyParameters.copyComments()) {
            try {
                String commentsMessage = client.getCommentHelper().copyComments(existingBlog, remoteBlog,
                        client.getString("commentPrefix"), client.getDateFormatHelper());
                if (!copyParameters.quiet() && !commentsMessage.startsWith("0")) {
                    client.getOut().println(commentsMessage);
                }
            } catch (Exception exception) {
                String message = exception.getMessage();
                client.getOut().println("Error copying blog comments. " + (message == null ? exception.toString() : message));
                exceptionSeenLater = true;
            }
        }

        // if labels are to be copied
        if (copyParameters.copyLabels()) {
            try {
                Integer copyLabels = client.getLabelHelper().copyLabelsInternal(existingBlog, remoteBlog);
                // Copied labels are reported only when at least one was copied.
                if (!copyParameters.quiet() && copyLabels > 0) {
                    String message = copyLabels + " labels copied.";
                    client.getOut().println(message);
                }
            } catch (Exception exception) {
                String message = exception.getMessage();
                client.getOut().println("Error copying blog labels. " + (message == null ? exception.toString() : message));
                exceptionSeenLater = true;
            }
        }

        // Raised only after all steps ran, and the new blog remains stored even though an error is
        // reported.
        if (exceptionSeenLater) {
            throw new CliClient.ClientException("Errors occurred after page was copied. See detailed messages above.");
        }

        return remoteBlog;
    }
    /**
     * List blogs in specified space, or null for global.
     *
     * @param spaceKey       space key to match
     * @param labelList      list of labels to match if non-null
     * @param limit          max blogs to list
     * @param titlePattern   string which blog must contain, or null
     * @param excludePattern string which blog must not contain, or null
     * @param dateFormatHelper date formatter to use for time in CSV
     * @param outputFormat   output format, above 1 produces CSV
     * @return blog list separated by newlines
     * @throws org.ellaria.common.cli.CliClient.ClientException if an error occurs
     */
    public String getBlogList(String spaceKey, List<String> labelList, int limit, Pattern titlePattern,
            Pattern excludePattern, DateFormatHelper dateFormatHelper, int outputFormat)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // outputFormat doubles as the batch size for the content query.
        List<RemoteBlog> blogList = getSortedBlogList(spaceKey, labelList, outputFormat, limit, titlePattern, excludePattern);

        StringBuilder blogListString = new StringBuilder();

        // if initial blog list and header was expected, add header
        if (!client.isExistingFileWithAppend() && outputFormat > 1) {
            blogListString.append(RemoteBlog.getCsvHeader(outputFormat)).append('\n');
        }

        for (RemoteBlog remoteBlog : blogList) {
            if (outputFormat > 1) {
                remoteBlog.addCsvForBlogList(blogListString, outputFormat, dateFormatHelper);
            } else {
                // Plain format lists titles only, one per line.
                blogListString.append(remoteBlog.getTitle());
            }
            blogListString.append('\n');
        }

        // Success is reported only when at least one blog was listed.
        return client.standardFinishNew(blogList.size() + " blogs in list", blogList.size() > 0, blogListString);
    }

    /**
     * Get sorted list of blogs matching filtering criteria.
     *
     * @param spaceKey       space key to match
     * @param labelList      list of labels to match if non-null
     * @param batchSize      batch size to use
     * @param limit          max blogs to list
     * @param titlePattern   string which blog must contain, or null
     * @param excludePattern string which blog must not contain, or null
     * @return blog list
     * @throws ClientException   if an error occurs
     * @throws RemoteRestException if a remote error occurs
     */
    public List<RemoteBlog> getSortedBlogList(String spaceKey, List<String> labelList, int batchSize, int limit,
            Pattern titlePattern, Pattern excludePattern) throws CliClient.ClientException, CliClient.RemoteRestException {

        String listCql = "type=" + RemoteContent.ContentType.BLOGPOST;
        if (StringUtils.isNotBlank(spaceKey)) {
            // Called only for its check, so an unknown space fails before the query runs.
            client.getSpaceHelper().getRemoteSpace(spaceKey, true);  // validates space
            listCql = client.appendCqlAndTerm(listCql, "space=" + CliUtils.quoteString(spaceKey));
        }

        // Labels joined with "label in" match a blog holding any one of them, not all.
        if (labelList != null && labelList.size() > 0) {
            listCql = client.appendCqlAndTerm(listCql, "label in (" +
                    CliUtils.listToSeparatedStringSingleQuoted(labelList, ",") + ")");
        }

        List<RemoteContent> remoteContentList = client.getContentHelper().getContentList(listCql,
                null, batchSize, limit, titlePattern, excludePattern);

        List<RemoteBlog> blogList;
        // Keeps only RemoteBlog entries, so other content types returned by the query are dropped.
        blogList = getBlogList(remoteContentList);

        // sort by posting date descending, then by created date descending
        Collections.sort(blogList, new Comparator<RemoteBlog>() {
            @Override
            public int compare(RemoteBlog remoteBlog1, RemoteBlog remoteBlog2) {
                int result;
                result = remoteBlog2.getPostingDate().compareTo(remoteBlog1.getPostingDate());
                if (result == 0) {
                    result = remoteBlog2.getCreated().compareTo(remoteBlog1.getCreated());
                }
                return result;
            }
        });

        return blogList;
    }

    /**
     * Get just the blogs in list.
     *
     * @param remoteContentList remote content list
     * @return blog list, possibly empty
     */
    protected List<RemoteBlog> getBlogList(List<RemoteContent> remoteContentList)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        List<RemoteBlog> blogList = new ArrayList<RemoteBlog>();

        for (RemoteContent remoteContent : remoteContentList) {
            if (remoteContent instanceof RemoteBlog) {
                blogList.add((RemoteBlog) remoteContent);
            }
        }
        return blogList;
    }

    /**
     * Run a CliClient runfile against each blog in blog list.
     *
     * @param spaceKey       space key to match
     * @param labelList      list of labels to match if non-null
     * @param limit          max blogs to list
     * @param titlePattern   string which blog must contain, or null
     * @param excludePattern string which blog must not contain, or null
     * @return message summarizing operation
     * @throws ClientException if an error occurs
     */
    public String runFromBlogList(String spaceKey, List<String> labelList, int limit,
            Pattern titlePattern, Pattern excludePattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        TrackingCounts counts = new TrackingCounts();

        // if exclude pattern set then batch size will be 999 to allow filtering -- otherwise -1
        List<RemoteBlog> blogList = getSortedBlogList(spaceKey, labelList, (excludePattern != null ? 999 : -1), limit,
                titlePattern, excludePattern);

        List<String> lineList = client.getRunFromLineList();

        boolean summary = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");

        for (RemoteBlog blog : blogList) {

            // stop processing after an error unless continue was requested
            if (counts.noBad() || continueOnError) {

                // add to replace map
                client.getReplaceMap().put("space", blog.getSpace().getKey());
                client.getReplaceMap().put("title", blog.getTitle());
                client.getReplaceMap().put("blogId", blog.getIdString());
                client.getReplaceMap().put("blogUrl", blog.getUrl());

                for (String line : lineList) {
                    // Replacement runs before the action check so placeholders can form part of
                    // the action itself.
                    line = client.findReplace(line);

                    if (client.isActionLine(line, summary)) {
                        line = client.updateLineWithCommon(line);

                        // Replacement runs again because updateLineWithCommon may add text that
                        // holds placeholders.
                        if (client.doSingleRunLine(client.findReplace(line), summary, simulate)) {
                            counts.addGood();
                        } else {
                            counts.addBad();
                        }
                    }
                }
            }
        }

        return client.getRunActionCompletionMessage(counts, summary);
    }

}
