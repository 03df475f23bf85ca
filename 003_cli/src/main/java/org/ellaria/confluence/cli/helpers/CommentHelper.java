/*
 * Reads, lists, adds, edits, removes and copies comments on a Confluence page or blog post through
 * the client's shared request helper, and runs scripted actions for each comment. Most operations
 * start from getCommentList, which pages through a container's comments 50 at a time, filters them
 * by regex and caps them at maxCount. The string-returning methods then build a report or message,
 * often through the client's standardFinishNew. Adding a comment posts a JSON body built in
 * addCommentInternal, and copying reuses that path on the target client while mapping old comment
 * ids to new ones so replies keep their parents.
 */
package org.ellaria.confluence.cli.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.ContentIdentifier;
import org.ellaria.confluence.cli.objects.RemoteComment;
import org.ellaria.confluence.cli.objects.RemoteContent;
import org.ellaria.confluence.cli.objects.RemotePage;
import org.ellaria.confluence.cli.requesthelpers.RequestHelper;

/**
 * Handler for Confluence Client to allow comments to be invoked generically.
 */
public class CommentHelper extends ConfluenceHelper
{
	public CommentHelper(final ConfluenceClient client)
	{
		super(client);
	}

	/**
	 * Fetches the comment with its body and passes only its content to standardFinishNew under the
	 * label "Comment source".
	 */
	public String getComment(final long commentId) throws ClientException, RemoteRestException
	{
		final RemoteContent comment = this.getCommentInternal(commentId);
		return this.client.standardFinishNew("Comment source", comment.getContent());
	}

	/**
	 * Looks the id up as content of type COMMENT, so the result carries the body and container
	 * that the get, update and remove paths read.
	 */
	public RemoteContent getCommentInternal(final long commentId) throws ClientException, RemoteRestException
	{
		return this.client.getContentHelper().getContentWithBody(new ContentIdentifier(
				Long.valueOf(commentId)), RemoteContent.ContentType.COMMENT, null, true, true);
	}

	/**
	 * Formats each comment as a header line with the creator and creation time, an optional edit
	 * note, then its content, with a dashed separator line between comments.
	 */
	public String getComments(final RemoteContent remoteContent, final int maxCount, final Pattern regex) throws ClientException,
			RemoteRestException
	{
		final List<RemoteComment> commentList = this.getCommentList(remoteContent, maxCount, regex);

		final StringBuilder comments = new StringBuilder();
		// Empty for the first comment so the report does not start with a separator; it is set
		// only after a comment has been written.
		String sep = "";
		for (final RemoteComment comment : commentList)
		{
			comments.append(sep).append('\n').append(comment.getCreatorAsString()).append(" added a comment on ").append(comment.getCreated(
					this.client.getDateFormatHelper()));
			// Because && binds tighter than ||, the edit note appears when a modified time exists
			// and differs from the created time, or whenever the modifier differs from the
			// creator.
			if (comment.getModified() != null && !comment.getModified().equals(comment.getCreated()) || !comment.getModifierAsString()
					.equals(comment.getCreatorAsString()))
			{
				comments.append(" - edited by ").append(comment.getModifierAsString()).append(" on ").append(comment.getModified(
						this.client.getDateFormatHelper()));
			}
			comments.append('\n').append(comment.getContent());
			sep = "\n- - - - - - - - - - - - - - - - - - - - - - - - - ";
			comments.append('\n');
		}

		final String message = "Data for " + commentList.size() + " comments";
		// The second argument is true only when at least one comment was found.
		return this.client.standardFinishNew(message, commentList.size() > 0, comments);
	}

	/**
	 * For a reply, the container is replaced by the parent comment's container, so the reply
	 * always lands on the same page as its parent, whatever remoteContent was passed.
	 */
	public String addComment(RemoteContent remoteContent, final String content, final Long parentId, final boolean convertContentFromWiki,
			final boolean markdown) throws ClientException, RemoteRestException
	{
		if (parentId != null)
		{
			final RemoteContent parentComment = this.client.getContentHelper().getContent(new ContentIdentifier(parentId),
					RemoteContent.ContentType.COMMENT, null, true, true);
			remoteContent = parentComment.getContainer();
		}

		final RemoteComment remoteComment = this.addCommentInternal(remoteContent, content, parentId, convertContentFromWiki, markdown);
		return this.getAddCommentMessage(remoteComment);
	}

	protected String getAddCommentMessage(final RemoteComment remoteComment)
	{
		return "Comment with id " + remoteComment.getId() + " added with url " + remoteComment.getUrl() + ".";
	}

	/**
	 * Builds {type: comment, body: {storage: {value, representation: storage}}, container,
	 * ancestors: [{id, type: comment}]} and posts it, returning the created comment bound to the
	 * given container.
	 */
	public RemoteComment addCommentInternal(final RemoteContent remoteContent, final String content, final Long parentId,
			final boolean convertContentFromWiki, final boolean markdown)
			throws ClientException, RemoteRestException
	{
		// Must come before getContainerJson below, which would otherwise fail on a null container.
		if (remoteContent == null)
		{
			throw new ClientException("Container must be provided to add a commment.");
		}

		final JSONObject commentJson = new JSONObject();
		commentJson.put("type", "comment");

		final JSONObject bodyJson = new JSONObject();
		commentJson.put("body", bodyJson);
		final JSONObject storageContainer = new JSONObject();
		bodyJson.put("storage", storageContainer);
		// The text goes through wiki or markdown conversion as requested, in the context of the
		// container id, before being stored as storage format.
		final String augmentedContent = this.client.getPageHelper().getContentWithWikiHandling(content, convertContentFromWiki, markdown, remoteContent == null
				? null
				: remoteContent.getId());

		storageContainer.put("value", augmentedContent);
		storageContainer.put("representation", "storage");
		commentJson.put("container", remoteContent.getContainerJson());

		// Ancestors are only sent for replies; a top-level comment has just its container.
		if (parentId != null)
		{
			final JSONArray ancestorArray = new JSONArray();
			commentJson.put("ancestors", ancestorArray);
			final JSONObject parentObject = new JSONObject();
			ancestorArray.add(parentObject);
			parentObject.put("id", parentId);
			parentObject.put("type", "comment");
		}

		// The request helper belongs to the client and is shared, so the type and post data must
		// be set here, right before makeStandardRequest, to avoid reusing settings from an earlier
		// call.
		final RequestHelper requestHelper = this.client.getRequestHelper();
		requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
		requestHelper.setPostData(commentJson);
		final String baseRequest = RemoteContent.getRequestBase();
		requestHelper.makeStandardRequest(baseRequest);
		return new RemoteComment(remoteContent, requestHelper.getResponseJsonLegacy());
	}

	public String updateComment(final long commentId, final String newContent, final boolean convertContentFromWiki,
			final boolean markdown) throws RemoteRestException, ClientException
	{
		final RemoteContent toUpdate = this.getCommentInternal(commentId);
		final String body = toUpdate.getContent();

		String updatedBody;
		// Either placeholder means keep the existing body and only apply the client's find/replace
		// to it, rather than supplying new text.
		if (newContent.equals("@commentBody@") || newContent.equals("@contentBody@"))
		{
			updatedBody = this.client.findReplace(body);
		}
		else
		{
			// Wiki conversion here follows the client-wide shouldConvertContentFromWiki setting,
			// while markdown comes from the argument.
			updatedBody = this.client.getPageHelper().getContentWithWikiHandling(newContent, this.client.shouldConvertContentFromWiki(),
					markdown, toUpdate.getContainer().getId());
		}

		final String message;
		// When the result equals the current body, no update request is sent and only a message is
		// returned.
		if (updatedBody.equals(body))
		{
			message = "Content has not changed. Comment has id " + toUpdate.getId() + ".";
		}
		else
		{
			this.client.getContentHelper().updateComment(toUpdate, updatedBody);
			message = "Comment with id " + toUpdate.getId() + " updated.";
		}
		return message;
	}

	public String removeComment(final long commentId, final boolean recursive) throws ClientException, RemoteRestException
	{
		// The comment is fetched first because the recursive branch needs its container.
		final RemoteContent comment = this.getCommentInternal(commentId);

		if (recursive)
		{
			// Removes this comment and every comment whose parent id equals it; comments nested
			// deeper are not matched by that test.
			return this.removeComments(comment.getContainer(), Long.valueOf(commentId));
		}
		this.client.getContentHelper().removeContent(commentId);
		return "Comment " + commentId + " removed.";
	}

	public String removeComments(final ContentIdentifier contentIdentifier) throws ClientException, RemoteRestException
	{
		final RemoteContent remoteContent = this.client.getContentHelper().getContent(contentIdentifier, true, true);
		return this.removeComments(remoteContent, null);
	}

	/**
	 * Lists every comment, then removes all of them, or only the given comment and its direct
	 * replies when parentCommentId is set. A RemoteRestException is printed and counted so the
	 * loop can go on; any other ClientException stops the loop. For example, 5 removed and 1
	 * failed throws "5 comments removed from content with id N. 1 comments could not be removed."
	 */
	public String removeComments(final RemoteContent remoteContent, final Long parentCommentId) throws RemoteRestException, ClientException
	{
		final List<RemoteComment> commentList = this.getCommentList(remoteContent, Integer.MAX_VALUE, null);
		final TrackingCounts tracking = new TrackingCounts();
		for (final RemoteComment comment : commentList)
		{
			try
			{
				if (parentCommentId != null)
				{
					if (parentCommentId.equals(comment.getParentId()) || parentCommentId.equals(comment.getId()))
					{
						this.removeComment(comment.getId(), false);
						tracking.addGood();
					}
				}
				else
				{
					this.removeComment(comment.getId(), false);
					tracking.addGood();
				}
			}
			catch (final RemoteRestException e)
			{
				this.client.getOut().println("Error removing comment with id " + comment.getId() + ". " + e.getMessage());
				tracking.addBad();
			}
		}
		final String message = tracking.getGoodCount() + " comments removed from content with id " + remoteContent.getId() + ". ";
		if (tracking.getBadCount() > 0)
		{
			throw new ClientException(message + tracking.getBadCount() + " comments could not be removed.");
		}
		return message;
	}

	public String copyComments(final RemoteContent pageToCopy, final RemoteContent newPage, final String prefix,
			final DateFormatHelper dateFormatHelper)
			throws ClientException, RemoteRestException
	{
		// Any failure makes this throw, with the failure count placed in front of the success
		// message.
		final TrackingCounts tracking = this.copyCommentsInternal(pageToCopy, newPage, prefix, dateFormatHelper);
		final String type = pageToCopy.isBlog() ? "blog" : "page";
		String message = tracking.getGoodCount() + " comments copied from " + type + " " + CliUtils.quoteString(pageToCopy
				.getTitle()) + " to " + CliUtils.quoteString(newPage.getTitle()) + " in space " + newPage.getSpace()
						.getKey() + this.client.getTargetMessageFragment() + ".";
		if (tracking.getBadCount() > 0)
		{
			message = tracking.getBadCount() + " comments failed to be copied. " + message;
			throw new ClientException(message);
		}
		return message;
	}

	/**
	 * Posts each source comment, with the expanded prefix, to newPage through the target client's
	 * comment helper, so the copy can go to a different instance.
	 */
	public TrackingCounts copyCommentsInternal(final RemoteContent pageToCopy, final RemoteContent newPage, final String prefix,
			final DateFormatHelper dateFormatHelper)
			throws ClientException, RemoteRestException
	{
		final TrackingCounts tracking = new TrackingCounts();
		final boolean quiet = this.client.getJsapResult().userSpecified("quiet");
		// Maps source comment id to new comment id. The lookup below returns null for top-level
		// comments and for replies whose parent was not copied, either because it failed or
		// because it comes later in the list, so such comments are posted at top level.
		final Map<Long, Long> copiedComments = new HashMap<Long, Long>();
		final List<RemoteComment> commentList = this.getCommentList(pageToCopy, Integer.MAX_VALUE, null);
		for (final RemoteComment comment : commentList)
		{
			// Prefix text is placed in front of the original comment content
			final String actualPrefix = this.getAugmentedPrefixText(prefix, pageToCopy, comment, dateFormatHelper);
			// Conversion is off, so the copied content is not converted from wiki or markdown.
			final String updatedContent = this.client.getPageHelper().getContentWithWikiHandling(actualPrefix + comment.getContent(), false,
					false, pageToCopy.getId());
			try
			{
				final RemoteComment newComment = this.client.getClientForTarget().getCommentHelper().addCommentInternal(newPage,
						updatedContent, copiedComments.get(comment.getParentId()), false, false);
				copiedComments.put(comment.getId(), newComment.getId());
				tracking.addGood();
			}
			catch (final RemoteRestException e)
			{
				tracking.addBad();
				// Quiet only suppresses the printed line; the failure is still counted.
				if (!quiet) this.client.getOut().println("Error copying comment with id " + comment.getId() + ". " + e.getMessage());
			}
		}
		return tracking;
	}

	public String getAugmentedPrefixText(final String prefix, final RemoteContent pageToCopy, final RemoteContent content,
			final DateFormatHelper dateFormatHelper)
	{
		String prefixWh = prefix;
		if (StringUtils.isNotBlank(prefixWh))
		{
			prefixWh = CliUtils.convertNewLine(prefixWh);
			prefixWh = prefixWh.replace("@creator@", content.getCreatorAsString());
			prefixWh = prefixWh.replace("@createdTime@", content.getCreated(dateFormatHelper));
			prefixWh = prefixWh.replace("@title@", pageToCopy.getTitle());
			prefixWh = prefixWh.replace("@space@", pageToCopy.getSpace().getKey());
			prefixWh += '\n';
		}
		return prefixWh;
	}

	/**
	 * Builds CSV rows for the page's comments in the given output format.
	 */
	public String getCommentList(final RemotePage page, final int outputFormat, final DateFormatHelper dateFormatHelper, final int maxCount,
			final Pattern regex)
			throws ClientException, RemoteRestException
	{
		final StringBuilder content = new StringBuilder();
		final List<RemoteComment> commentList = this.getCommentList(page, maxCount, regex);

		// The header is skipped when output is appended to an existing file, so it is not repeated
		// in the middle of the data.
		if (!this.client.isExistingFileWithAppend())
		{
			final String header = RemoteComment.getCsvHeader(outputFormat);
			content.append(header);
			content.append('\n');
		}
		for (final RemoteComment comment : commentList)
		{
			comment.appendCsv(content, outputFormat, dateFormatHelper);
		}
		final String message = commentList.size() + " comments associated with page " + CliUtils.quoteString(page.getTitle()) + " in space " + page
				.getSpace().getKey() + ".";
		return this.client.standardFinishNew(message, commentList.size() > 0, content);
	}

	/**
	 * For each comment, sets the "commentId" replacement and runs every action line from the
	 * client's run list, counting line results.
	 */
	public String runFromCommentList(final RemotePage page, final int maxCount, final Pattern regex) throws ClientException,
			RemoteRestException
	{
		final TrackingCounts tracking = new TrackingCounts();
		final List<String> commandList = this.client.getRunFromLineList();
		final boolean quiet = this.client.getJsapResult().userSpecified("quiet");
		final boolean simulate = this.client.getJsapResult().userSpecified("simulate");
		final boolean continueOnError = this.client.getJsapResult().userSpecified("continue");
		final List<RemoteComment> commentList = this.getCommentList(page, maxCount, regex);

		for (final RemoteComment comment : commentList)
		{
			// After the first failure, the remaining comments are skipped unless "continue" was
			// given; the lines for the current comment still all run.
			if (!tracking.noBad() && !continueOnError)
			{
				continue;
			}

			this.client.getReplaceMap().put("commentId", comment.getIdString());
			for (String action : commandList)
			{
				action = this.client.findReplace(action);

				// Lines that are not action lines are skipped and not counted.
				if (this.client.isActionLine(action, quiet))
				{
					// Update with the common replacement map.
					action = this.client.updateLineWithCommon(action);
				}
				else
				{
					continue;
				}

				// Find/replace is applied again after the common update, so any replacement tokens
				// it added are resolved before the line runs.
				final boolean actionResult = this.client.doSingleRunLine(this.client.findReplace(action), quiet, simulate);
				if (!actionResult)
				{
					tracking.addBad();
				}
				else
				{
					tracking.addGood();
				}
			}
		}

		return this.client.getRunActionCompletionMessage(tracking, quiet);
	}

	/**
	 * Gets comments for the given page as a list.
	 *
	 * @param remoteContent
	 *            the remote content
	 * @param maxCount
	 *            the max count
	 * @param regex
	 *            optional pattern the comment content must match.
	 * @return a list from the get
	 * @throws ClientException
	 *             on client error.
	 * @throws RemoteRestException
	 *             on rest error.
	 */
	public List<RemoteComment> getCommentList(final RemoteContent remoteContent, final int maxCount, final Pattern regex)
			throws ClientException, RemoteRestException
	{
		final List<RemoteComment> comments = new ArrayList<RemoteComment>();
		final String baseRequest = remoteContent.getRequestForComment();

		final Map<String, String> parameters = new HashMap<String, String>();

		// Depth "all" asks for nested replies as well as top-level comments.
		parameters.put("expand", "history,body.storage,version.content.ancestors");
		parameters.put("depth", "all");
		final int limit = 50;
		int size = limit;
		parameters.put("limit", Integer.toString(limit));

		final RequestHelper requestHelper = this.client.getRequestHelper();
		// Paging continues while the server reports a full page. For example, 120 comments give
		// pages of 50, 50 and 20 at starts 0, 50 and 100, and the size of 20 ends the loop.
		for (int start = 0; size == limit; start += limit)
		{
			parameters.put("start", Integer.toString(start));
			requestHelper.setParameters(parameters);
			requestHelper.makeStandardRequest(baseRequest);
			final JSONObject responseJson = requestHelper.getResponseJsonLegacy();
			final JSONArray results = JsonUtils.getJsonArray(JsonUtils.getString(responseJson, "results"));
			size = JsonUtils.getInteger(responseJson, "size");
			// An empty page also ends paging, even if the reported size equalled the limit.
			if (results == null || results.isEmpty())
			{
				break;
			}
			for (final Object object : results)
			{
				if (!(object instanceof JSONObject))
				{
					continue;
				}

				final RemoteComment comment = new RemoteComment(remoteContent, (JSONObject)object);
				if (regex != null)
				{
					// matches() requires the whole comment content to match the pattern, not just
					// a part of it.
					final Matcher matcher = regex.matcher(comment.getContent());
					if (!matcher.matches())
					{
						continue;
					}
				}
				comments.add(comment);
				// The cap is checked after adding and again after the inner loop so both loops
				// stop. Since the check follows the add, a maxCount of 0 still returns one
				// comment.
				if (comments.size() >= maxCount) break;
			}
			if (comments.size() >= maxCount) break;
		}
		return comments;
	}
}
