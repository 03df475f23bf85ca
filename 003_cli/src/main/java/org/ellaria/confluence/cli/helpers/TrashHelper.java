package org.ellaria.confluence.cli.helpers;

import java.util.List;
import java.util.regex.Pattern;

import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.ContentIdentifier;
import org.ellaria.confluence.cli.objects.RemoteContent;

/**
 * Cleans up space trash.
 */
public class TrashHelper extends ConfluenceHelper {
	/**
	 * Constructor.
	 * 
	 * @param client
	 *            Client.
	 */
	public TrashHelper(ConfluenceClient client) {
		super(client);
	}

	/**
	 * Removes trash.
	 * 
	 * @param cid
	 *            Identifier for a space, title in space or space/title.
	 * @return Message.
	 * @throws ClientException
	 *             on error.
	 * @throws RemoteRestException
	 *             on error.
	 */
	public String removeTrash(ContentIdentifier cid) throws ClientException, RemoteRestException {
		// Checks the space before any branch, so an unknown space fails before anything is
		// removed.
		client.getContentHelper().validateSpace(cid);
		String conditionedMessage = "";
		Integer numberRemoved = null;
		// Space only: every trashed entry in the space is removed and counted.
		if (cid.representsSpace()) {
			numberRemoved = removeTrash(cid.getSpace(), null);
		} else if (cid.byId()) {
			// By id a single entry is removed with no count, so the count note is left out of the
			// message.
			client.getContentHelper().removeTrashedContent(client.getRequestHelper(), cid.getId());
			conditionedMessage = " with id " + cid.getId();
		} else {
			// Title is used as a pattern that ignores case, including non-ASCII letters, so it may
			// match more than one entry.
			numberRemoved = removeTrash(cid.getSpace(),
					Pattern.compile(cid.getTitle(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
			conditionedMessage = " with title " + CliUtils.quoteString(cid.getTitle()) + "";
		}

		String message = "Trash" + conditionedMessage + " removed from space " + cid.getSpace() + ".";

		if (numberRemoved != null) {
			message = message + " " + numberRemoved + " entries removed.";
		}

		return message;
	}

	/**
	 * Removes trash entries of a space matching pattern.
	 * 
	 * @param spaceKey
	 *            Space key.
	 * @param pattern
	 *            Pattern to filter trash entries. Null for all.
	 * @return Number of trash entries removed.
	 * @throws ClientException
	 *             on error
	 * @throws RemoteRestException
	 *             on error
	 */
	protected int removeTrash(String spaceKey, Pattern pattern) throws ClientException, RemoteRestException {
		// The whole trash list is read first with no upper limit, then each entry is removed one
		// at a time.
		List<RemoteContent> list = client.getContentHelper().getSpaceContentList(spaceKey,
				"trashed", 1, Integer.MAX_VALUE, pattern, null);

		DefaultRequestHelper helper = client.getRequestHelper();

		for (RemoteContent content : list) {
			if (client.getVerbose()) {
				client.getOut().println("Remove trash with title " + CliUtils.quoteString(content.getTitle()));
			}
			client.getContentHelper().removeTrashedContent(helper, content.getId());
		}
		// The count is the number of entries found; a failing removal throws before this is
		// returned.
		return list.size();
	}

	/**
	 * Get a list of trashed content.
	 * 
	 * @param cid
	 *            Identifier for space.
	 * @param maxInList
	 *            Maximum number of entries to return.
	 * @param matchPattern
	 *            Pattern used to match.
	 * @return Message.
	 * @throws ClientException
	 *             on error.
	 * @throws RemoteRestException
	 *             on error.
	 */
	public String getTrashList(ContentIdentifier cid, int maxInList, Pattern matchPattern)
			throws ClientException, RemoteRestException {
		List<RemoteContent> trashList = getTrashList(cid.getSpace(), maxInList, matchPattern);
		StringBuilder builder = new StringBuilder();
		if (!client.isExistingFileWithAppend()) {
			RemoteContent.appendCsvHeader(builder);
			builder.append("\n");
		}
		for (RemoteContent content : trashList) {
			content.appendCsv(builder, client.getDateFormatHelper());
			builder.append("\n");
		}
		String message = trashList.size() + " entries in list";
		// Passes whether any entries were found along with the CSV text.
		return client.standardFinishNew(message, trashList.size() > 0, builder);
	}

	/**
	 * Returns trash list for space using matchPattern.
	 * 
	 * @param space
	 *            Space key.
	 * @param maxInList
	 *            Maximum number of entries to return.
	 * @param matchPattern
	 *            Pattern used to match.
	 * @return List of trash.
	 * @throws ClientException
	 *             on error.
	 * @throws RemoteRestException
	 *             on error.
	 */
	public List<RemoteContent> getTrashList(String space, int maxInList, Pattern matchPattern)
			throws ClientException, RemoteRestException {
		return client.getContentHelper().getSpaceContentList(space, "trashed", 1, maxInList,
				matchPattern, null);
	}

	/**
	 * Gets list and runs commands from each item in list. In the commands the $contentId, $space and $title macros will
	 * be replaced by the matching values of the current content in iteration.
	 * 
	 * @param cid
	 *            Identifier for space.
	 * @param maxInList
	 *            Maximum to return in search.
	 * @param matchPattern
	 *            Optional match pattern to filter input. Ignored if null.
	 * @return Message.
	 * @throws ClientException
	 *             on error.
	 * @throws RemoteRestException
	 *             on error.
	 */
	public String runFromTrashList(ContentIdentifier cid, int maxInList, Pattern matchPattern)
			throws ClientException, RemoteRestException {
		TrackingCounts counts = new TrackingCounts();
		List<String> commandList = client.getRunFromLineList();
		boolean quietMode = client.getJsapResult().userSpecified("quiet");
		boolean debugMode = client.getJsapResult().userSpecified("simulate");
		boolean keepGoing = client.getJsapResult().userSpecified("continue");

		List<RemoteContent> list = getTrashList(cid.getSpace(), maxInList, matchPattern);

		for (RemoteContent content : list) {
			// After the first failure the rest of the entries are skipped unless continue was
			// given.
			if (!counts.noBad() && !keepGoing) {
				continue;
			}

			// Set before each entry's commands so $space, $title and $contentId refer to the
			// current entry.
			client.getReplaceMap().put("space", content.getSpace().getKey());
			client.getReplaceMap().put("title", content.getTitle());
			client.getReplaceMap().put("contentId", content.getIdString());

			for (String line : commandList) {
				line = client.findReplace(line);
				if (client.isActionLine(line, quietMode)) {
					line = client.updateLineWithCommon(line);

					// Replacement is done again after updateLineWithCommon, which may add text
					// holding macros.
					if (client.doSingleRunLine(client.findReplace(line), quietMode, debugMode)) {
						counts.addGood();
					} else {
						counts.addBad();
					}
				}
			}
		}

		return client.getRunActionCompletionMessage(counts, quietMode);
	}
}
