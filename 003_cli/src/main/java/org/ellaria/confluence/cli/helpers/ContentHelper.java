/*
 * Looks up, lists, removes, renames, renders and converts Confluence content through the client's
 * REST request helpers, with an RPC helper used when removing a page version on server. Most
 * callers pass a ContentIdentifier into the central getContent method. That method resolves @home,
 * queries by id or by space and title, and can fall back to a CQL title search. It stores the
 * result back on the identifier. The list methods page through REST results in fixed blocks, apply
 * optional title and body patterns, and hand CSV text to client.standardFinishNew. The destructive
 * methods share the client's single request helper, so each one sets the request type before it
 * calls makeStandardRequest.
 */
package org.ellaria.confluence.cli.helpers;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.ParameterClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.ContentIdentifier;
import org.ellaria.confluence.cli.objects.RemoteBlog;
import org.ellaria.confluence.cli.objects.RemoteContent;
import org.ellaria.confluence.cli.objects.RemoteContentHistory;
import org.ellaria.confluence.cli.objects.RemotePage;
import org.ellaria.confluence.cli.objects.RemoteSpace;
import org.ellaria.confluence.cli.objects.SelectionCriteria;
import org.ellaria.confluence.cli.requesthelpers.RequestHelper;

public class ContentHelper extends ConfluenceHelper {

	/**
	 * @param client
	 */
	public ContentHelper(ConfluenceClient client) {
		// All lookups and requests go through the client passed here, which the superclass keeps
		// as the client field.
		super(client);
	}
	
	/**
	 * Gets and displays the content based on the contentId.
	 * 
	 * @param cid
	 * @param outputFormat
	 * @return 
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public String getContent(ContentIdentifier cid, int outputFormat) throws ClientException, RemoteRestException {
		// A blank status option makes getContent require current content. Any other value is
		// passed to the server as the status filter.
		String status = client.getOptionValue("status");
		// The lookup uses the type from the identifier, includes the body, may fall back to search
		// and throws when nothing is found, so content is never null below.
		RemoteContent content = getContent(cid, null, status, true, true, true);
		
		StringBuilder out = new StringBuilder();
		content.appendFormattedOutput(out, outputFormat, client.getDateFormatHelper());
		
		return client.standardFinishNew("Data for content with id " + content.getId(), out);
	}
	
	/**
	 * Builds the identifier from the space, title, id and posting date options and looks it up
	 * with search fallback. It throws rather than returning null when nothing matches.
	 */
	public RemoteContent getExistingContent() throws RemoteRestException, ClientException {
		ContentIdentifier cid = new ContentIdentifier(client.getString("space"), client.getString("title")
				, client.getLongOrNull("id"), client.getPostingDateParameter());
		return client.getContentHelper().getContent(cid, true, true);
	}

	/**
	 * The identifier carries only the id, so getContent queries by id, turns off search and skips
	 * the space lookup.
	 */
	public RemoteContent getExistingContent(long id) throws RemoteRestException, ClientException {
		ContentIdentifier cid = new ContentIdentifier(null, null, Long.valueOf(id));
		return client.getContentHelper().getContent(cid, true, true);
	}

	/**
	 * Only a 404 response code is treated as not found. Any other REST failure is rethrown to the
	 * caller.
	 */
	public boolean verifyContent(long id) throws RemoteRestException, ClientException {
		boolean found;
		RequestHelper requestHelper = client.getRequestHelper();
		try {
			requestHelper.setRequestType(DefaultRequestHelper.RequestType.GET);
			requestHelper.makeStandardRequest(RemoteContent.getRequest(id));
			found = true;
		} catch (RemoteRestException e) {
			if (requestHelper.getResponseCode() == 404)
				found = false;
			else
				throw e;
		}

		return found;
	}

	/**
	 * The lookup includes the body, so getContent returns the stored source text that is passed on
	 * as the result.
	 */
	public String getSource(ContentIdentifier cid) throws ClientException, RemoteRestException {
		RemoteContent content = client.getContentHelper().getContent(cid, true, true);
		return client.standardFinishNew("Source", content.getContent());
	}
	
	/**
	 * Uses the client's shared request helper. The overload below leaves that helper set to
	 * DELETE.
	 */
	public void removeContent(long id) throws ClientException, RemoteRestException {
		removeContent(client.getRequestHelper(), id);
	}
	
	/**
	 * Remove the content based on the id.
	 * 
	 * @param id
	 * @throws ClientException 
	 * @throws RemoteRestException 
	 */
	public void removeContent(DefaultRequestHelper rh, Long id) throws ClientException, RemoteRestException {
		// A null id makes this a no-op with no request sent.
		if (id != null) {
			rh.setRequestType(DefaultRequestHelper.RequestType.DELETE);
			rh.makeStandardRequest(RemoteContent.getRequest(id.longValue()));
		}
	}

	/**
	 * Delegates with the client's shared request helper. The version number is put into the
	 * request path by RemoteContent.getRequestForVersion.
	 */
	public void removeContentVersion(long id, int version) throws ClientException, RemoteRestException {
		removeContentVersion(client.getRequestHelper(), id, version);
	}
	
	/**
	 * Remove the content version based on the id and version number.
	 * 
	 * @param id
	 * @throws ClientException 
	 * @throws RemoteRestException 
	 */
	public void removeContentVersion(DefaultRequestHelper rh, Long id, int version) throws ClientException, RemoteRestException {
		// As with removeContent, a null id sends nothing. Range checks on version are done by the
		// RemoteContent overload, not here.
		if (id != null) {
			rh.setRequestType(DefaultRequestHelper.RequestType.DELETE);
			String request = RemoteContent.getRequestForVersion(id.longValue(), version);
			rh.makeStandardRequest(request);
		}
	}
	
	/**
	 * Remove the trashed content based on the id.
	 * 
	 * @param id
	 * @throws ClientException 
	 * @throws RemoteRestException 
	 */
	public void removeTrashedContent(DefaultRequestHelper rh, Long id) throws ClientException, RemoteRestException {
		// Same DELETE request as removeContent, with the status=trashed query string added to the
		// path.
		if (id != null) {
			rh.setRequestType(DefaultRequestHelper.RequestType.DELETE);
			rh.makeStandardRequest(RemoteContent.getRequest(id.longValue()) + "?status=trashed");
		}
	}
	
	/**
	 * @param id
	 * @param descendents
	 * @return
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public String removeContent(Long id, boolean descendents) throws ClientException, RemoteRestException {
		// The counts record how many descendents were deleted and how many failed, and they decide
		// whether the parent is removed.
		TrackingCounts tracking = new TrackingCounts();
		// Lookup is by id only, with no search, and throws when the id is not found.
		RemoteContent content = getContent(new ContentIdentifier(id), false, true);
		
		// Only pages have descendents fetched. For blogs and other types the flag is ignored and
		// just the content itself is removed.
		if (descendents && (content instanceof RemotePage)) {
			RemotePage rp = (RemotePage) content;
			List<RemotePage> list = client.getPageHelper().getPageListDescendents(rp.getId(), 0, Integer.MAX_VALUE, null, null);
			for (RemotePage page : list) {
				try {
					// Each descendent is removed one by one. A failure is counted and printed so
					// the remaining descendents are still attempted.
					removeContent(page.getId());
					tracking.addGood();
				} catch (RemoteRestException e) {
					tracking.addBad();
					client.getOut().println(e.getMessage());
				}
			}
		}
		
		// Remove the content itself only after all descendents were removed successfully.
		if (tracking.getBadCount() > 0)
			throw new ClientException(tracking.getBadCount() + " problems removing descendents.");
		else
			removeContent(id);
		
		// With 3 descendents removed for id 42 the message reads "Content with id 42 and 3
		// descendents removed."; with none it omits the descendent part.
		return "Content with id " + id + (tracking.getGoodCount() == 0 ? "" : " and " + tracking.getGoodCount()
		+ " descendents") + " removed.";
	}
	
	/**
	 * @param content
	 * @param version
	 * @return
	 * @throws RemoteRestException 
	 * @throws ClientException 
	 */
	public String removeContentVersion(RemoteContent content, int version) throws RemoteRestException
			, ClientException {
		// Accepts only 1 up to one less than the current version. For a current version 5,
		// versions 1 to 4 pass and 5 or more are rejected.
		if (version <= 0)
			throw new ParameterClientException("Version must be a positive number.");
		if (version >= content.getVersion().getNumber())
			throw new ParameterClientException("Version must less than the current version of the content which is "
					+ content.getVersion().getNumber() + ".");
		
		// Cloud deletes the version through REST for any content type. Server goes through the RPC
		// helper, which handles pages only.
		if (client.isCloud()) {
			removeContentVersion(content.getId(), version);
		} else {
			if (!content.isPage())
				throw new ClientException("Cannot remove content version for " + content.getType());
			boolean success = client.getRpcRequestHelper().removePageVersion(content.getId(), version);
			if (!success)
				throw new ClientException("Unknown error occurred removing version. Use --verbose to get more information.");
		}
		
		return content.getMessageFragmentForPageOrBlog("Version " + version + " removed from history for"
				, client.getDateFormatHelper()) + ".";
	}
	
	/**
	 * Remove the versions of the content that match the selection criteria. The current version is never removed.
	 * 
	 * @param content
	 * @param from
	 * @param limit
	 * @param pattern
	 * @param comment
	 * @param simulate
	 * @return
	 * @throws RemoteRestException
	 * @throws ClientException 
	 */
	public String removeContentVersions(RemoteContent content, String from, Integer limit, Pattern pattern
			, SelectionCriteria.TYPE comment, boolean simulate) throws RemoteRestException
			, ClientException {
		// A null limit means no limit applies. A limit of 0 or less would allow the current
		// version to be selected, so it is rejected here.
		if (limit != null && limit.intValue() < 1)
			throw new ClientException("Limit parameter must be 1 or greater. You cannot remove the current version.");

		// When quiet is set, no CSV report is built and per-version success lines are not printed.
		boolean quiet = client.getJsapResult().userSpecified("quiet");

		// Version list is ordered from latest to earliest.
		List<RemoteContentHistory> list = client.getContentHelper().getContentHistoryList(content, null
				, Integer.MAX_VALUE, null, null);
		
		TrackingCounts tracking = new TrackingCounts();
		// A null builder is the signal used below to skip every CSV row.
		StringBuilder info = quiet ? null : new StringBuilder();

		// The header is left out when output is appended to an existing file, so the file holds a
		// single header.
		if ((info != null) && !client.isExistingFileWithAppend()) {
			SelectionCriteria.appendCsvHeader(info);
			info.append(',');
			RemoteContentHistory.appendCsvHeader(info, 1);
			info.append('\n');
		}
		
		// Set up the selection criteria.
		SelectionCriteria criteria;
		criteria = new SelectionCriteria();
		// The comment type passed in selects how SelectionCriteria combines the date, limit,
		// comment and just1 tests into selected().
		criteria.setJust1Type(comment);
		
		// Index 0 is the current version and is skipped, so it can never be removed.
		for (int i = 1; i < list.size(); i++) {
			RemoteContentHistory rch = list.get(i);

			// Each test is recomputed for every history entry, because the criteria object is
			// reused across the loop.
			criteria.setDate(selectBasedOnDate(rch.getModified(), from));
			criteria.setLimit(selectBasedOnLimit(list, i, limit));
			// A null pattern selects every message. Otherwise the whole message must match, not
			// just part of it.
			criteria.setComment((pattern == null) || pattern.matcher(rch.getMessage()).matches());
			criteria.setJust1(client.getDateFormatHelper().getCalendarFromJsonDate(rch.getModified()));

			if (criteria.selected()) {
				// In simulate mode a selected version is counted as removed but no request is
				// made.
				if (simulate)
					tracking.addGood();
				else {
					try {
						// Goes through the range-checked overload, so an out-of-range version
						// shows up as a counted failure rather than stopping the loop.
						removeContentVersion(rch.getRemoteContent(), rch.getVersion().intValue());
						tracking.addGood();
						if (!quiet)
							client.getOut().println("Version " + rch.getVersion() + " removed with date "
									+ rch.getModified(client.getDateFormatHelper()) + ".");
					} catch (RemoteRestException | ClientException e) {
						tracking.addBad();
						client.getOut().println("Error removing version " + rch.getVersion() + ". " + e.getMessage());
					}
				}
			}

			// Every version after the current one gets a CSV row, whether or not it was selected,
			// with the criteria columns showing why.
			if (info != null) {
				criteria.appendCsv(info);
				info.append(',');
				rch.appendCsv(info, 1, client.getDateFormatHelper());
				info.append('\n');
			}
		}

		String temp = quiet ? "" : (list.size() + " versions in list");
		String message = (simulate ? "Simulate: " : "")
				+ tracking.getGoodCount() + " versions removed from history for content "
				+ CliUtils.quoteString(content.getTitle()) + " from space " + content.getSpace().getKey()
				+ ". " + temp;
		
		// The summary is printed before the exception so the report is not lost when some removals
		// failed.
		message = client.standardFinishNew(message, info != null, info);
		if (tracking.getBadCount() > 0) {
			client.getOut().println(message);
			throw new ClientException(tracking.getBadCount() + " versions could not be removed. "
					+ tracking.getGoodCount() + " versions removed.");
		}

		return message;
	}

	/**
	 * A null limit selects everything. Otherwise the decision goes to
	 * selectRevisionToRemoveByLimit, which subclasses may override.
	 */
	protected boolean selectBasedOnLimit(List<RemoteContentHistory> list, int i, Integer limit) {
		boolean select;
		if (limit == null)
			select = true;
		else
			select = selectRevisionToRemoveByLimit(list, i, limit.intValue());
		
		return select;
	}

	/**
	 * A blank from value selects every version. Otherwise a version is selected only when compare,
	 * using the JSON date format, returns a negative value for its modified date against from.
	 */
	protected boolean selectBasedOnDate(String modified, String from) throws ClientException {
		boolean select = StringUtils.isBlank(from);
		if (!select) {
			select = client.getDateFormatHelper().compare(modified, from
					, client.getDateFormatHelper().getJsonDateFormat(), null) < 0;
		}
		return select;
	}
	
	/**
	 * Keeps the first limit entries of the list. With limit 3, indexes 0 (current), 1 and 2 are
	 * kept and index 3 onward are selected.
	 */
	protected boolean selectRevisionToRemoveByLimit(List<RemoteContentHistory> list, int i, int limit) {
		return (i >= limit);
	}
	
	/**
	 * @param page
	 * @param newTitle
	 * @param parent
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public String renameContent(RemoteContent page, String newTitle, String parent) throws ClientException, RemoteRestException {
		// Renames or moves a page in its own space. Both the title and the parent may change in
		// one update.
		String message;
		RemoteContent newContentContent;
		RemotePage newParent;
		boolean parentChanged;
		ContentIdentifier oldCid;
		ContentIdentifier newCid;

		oldCid = null;
		// A blank new title keeps the existing title, so only the parent may change. The find and
		// replace step still runs on it.
		if (StringUtils.isBlank(newTitle))
			newTitle = page.getTitle();
		newTitle = client.findReplace(newTitle);
		// The target stays in the page's current space, so a rename never moves the page between
		// spaces.
		newCid = new ContentIdentifier(page.getSpace().getKey(), newTitle);
		if (StringUtils.isBlank(newCid.getTitle()))
			throw new ClientException("Title after replacement must not be blank.");
		// This checks the target title is free before renaming. When the title is unchanged, it
		// finds the page itself, which does not count.
		newContentContent = getContent(newCid, false, false);
		// Lookup without search or exceptions returns null when the title is free. A match with a
		// different id blocks the rename.
		if (newContentContent != null && !newContentContent.getId().equals(page.getId()))
			throw new ClientException("Page " + CliUtils.quoteString(newCid.getTitle())
			+ " already exists in space " + newCid.getSpace() + ".");
		
		parentChanged = false;
		newParent = null;
		if (StringUtils.isNotBlank(parent)) {
			// The parent is looked up by title in the same space. getExistingPage is expected to
			// fail when that page does not exist.
			oldCid = new ContentIdentifier(newCid.getSpace(), parent);
			newParent = client.getPageHelper().getExistingPage(oldCid);
			// Naming the page's present parent again counts as no parent change.
			parentChanged = !newParent.getId().equals(page.getParentId());
		}

		// Title comparison ignores case, so a change only in letter case is treated as no change
		// and nothing is sent.
		if (!parentChanged && newCid.getSpace().equalsIgnoreCase(page.getSpace().getKey())
				&& newCid.getTitle().equalsIgnoreCase(page.getTitle())) {
			message = "Request ignored. New page is the same as the original and a parent changed"
					+ " has not been requested.";
		} else {
			if (client.getDebug())
				client.getOut().println("Existing page version: " + page.getVersion() + ", Original title: " + page.getTitle());
			
			// The page object still holds the old title here, so the message below can report both
			// the old and the new title.
			updateContent(page, newCid, newParent);
			
			message = "Page " + CliUtils.quoteString(page.getTitle()) + " in space " + page.getSpace().getKey()
					+ " changed to " + CliUtils.quoteString(newCid.getTitle())
					+ client.getContentHelper().getChildMessage(parent) + ".";
		}

		return message;
	}
	
	/**
	 * @param remoteContent
	 * @param newCid
	 * @param newParent
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	protected void updateContent(RemoteContent remoteContent, ContentIdentifier newCid, RemotePage newParent) throws ClientException, RemoteRestException {
		// Sends a PUT that bumps the version number by one. Confluence requires the next version
		// number on updates, and a stale version makes the request fail.
		if (client.getVerbose())
			client.getOut().println("Updating content with title " + CliUtils.quoteString(remoteContent.getTitle())
					+ " at version " + remoteContent.getVersion().getNumber());
		
		JSONObject postData;
		
		postData = new JSONObject();
		postData.put("version", JsonUtils.getElementJson("number", remoteContent.getVersion().getNumber() + 1));
		postData.put("title", newCid.getTitle());
		// The type is always sent as a page, so this update is only meant for page content.
		postData.put("type", RemoteContent.ContentType.PAGE.toStringForJson());
		postData.put("space", JsonUtils.getElementJson("key", newCid.getSpace()));
		// Body and history are not updated.
		if (newParent != null) {
			JSONArray ancestors = new JSONArray();
			ancestors.add(JsonUtils.getElementJson("id", newParent.getId().longValue()));
			postData.put("ancestors", ancestors);
		}

		RequestHelper rh;
		rh = client.getRequestHelper();
		rh.setRequestType(DefaultRequestHelper.RequestType.PUT);
		// The post data and PUT type are set on the shared helper that makeStandardRequest uses,
		// so both must be set before the request.
		rh.setPostData(postData);
		rh.makeStandardRequest(remoteContent.getRequest());
	}
	
	/**
	 * @param remoteContent
	 * @param newContent
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	protected void updateComment(RemoteContent remoteContent, String newContent) throws ClientException
	, RemoteRestException {
		// Replaces the body of a comment with the given storage-format text and bumps its version
		// by one, as updateContent does for pages.
		JSONObject postData;
		postData = new JSONObject();
		postData.put("type", RemoteContent.ContentType.COMMENT.toStringForJson());
		postData.put("version", JsonUtils.getElementJson("number", remoteContent.getVersion().getNumber() + 1));
		
		@SuppressWarnings("unchecked")
		JSONObject storage = new JSONObject();
		storage.put("representation", "storage");
		storage.put("value", newContent);
		
		@SuppressWarnings("unchecked")
		JSONObject body = new JSONObject();
		body.put("storage", storage);
		postData.put("body", body);
		
		RequestHelper rh;
		rh = client.getRequestHelper();
		rh.setRequestType(DefaultRequestHelper.RequestType.PUT);
		rh.setPostData(postData);
		rh.makeStandardRequest(remoteContent.getRequest());
	}
	
	/**
	 * Uses the type held on the identifier and includes the body. Status is null, so only current
	 * content is accepted.
	 */
	public RemoteContent getContent(ContentIdentifier cid, boolean trySearch, boolean throwEx) throws ClientException, RemoteRestException {
		return getContentWithBody(cid, cid.getType(), null, trySearch, throwEx);
	}
	
	/**
	 * Given a title and space, find the content.
	 * 
	 * @param cid
	 * @param type
	 * @param trySearch
	 * @param throwEx
	 * @return
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public RemoteContent getContent(ContentIdentifier cid, RemoteContent.ContentType type, boolean trySearch, boolean throwEx) throws ClientException, RemoteRestException {
		// Same as above but with an explicit type, where null matches any type with the title.
		return getContentWithBody(cid, type, null, trySearch, throwEx);
	}
	
	/**
	 * Given a title and space, find the content without the body.
	 * <p>
	 * If contentId is specified, only it will be looked up by id.
	 * 
	 * @param cid
	 * @param type
	 * @param status, default to current
	 * @param trySearch
	 * @param throwEx
	 * @return
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public RemoteContent getContent(ContentIdentifier cid, RemoteContent.ContentType type, String status, boolean trySearch, boolean throwEx) throws ClientException, RemoteRestException {
		// Passes false for includeBody, so the body is not expanded and the content text is not
		// fetched.
		return getContent(cid, type, status, trySearch, false, throwEx);
	}
	
	/**
	 * The same lookup as the method above, but body.storage is added to the expand so the content
	 * text is filled in.
	 */
	public RemoteContent getContentWithBody(ContentIdentifier cid, RemoteContent.ContentType type, String status, boolean trySearch, boolean throwEx) throws ClientException, RemoteRestException {
		return getContent(cid, type, status, trySearch, true, throwEx);
	}
	
	/**
	 * Given a title and space, find the content.
	 * <p>
	 * If contentId is specified, only it will be looked up by id.
	 * 
	 * @param cid
	 * @param type
	 * @param status, default to current
	 * @param trySearch
	 * @param includeBody
	 * @param throwEx
	 * @return
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public RemoteContent getContent(ContentIdentifier cid, RemoteContent.ContentType type, String status
			, boolean trySearch, boolean includeBody, boolean throwEx) throws ClientException
	, RemoteRestException {
		// A lookup by id never falls back to search, because search works by title.
		if (cid.byId())
			trySearch = false;
		// Must run before the space and title are read, because it may rewrite an @home title to
		// the home page title.
		resolveSpecialValues(cid);
		RemoteSpace space = null;	// Might not be specified or needed.
		RemoteContent content = null;
		
		String request = RemoteContent.getRequestBase();
		Map<String, String> parameters = new HashMap<String, String>();
		RequestHelper rh;
		RemoteRestException exception;
		JSONObject response;
		List<RemoteContent> list;
		
		// Blank or "current" status means only current content is accepted in the end. Any other
		// status is trusted as given.
		boolean needCurrent = StringUtils.isBlank(status) || status.equals("current");
		String expand = "space.homepage,history,version,ancestors,metadata.labels";
		if (includeBody)
			expand += ",body.storage";
		if (type != null) {				// null to find the first thing with the title.
			parameters.put("type", type.toString());
			// For blog posts the posting day is a required filter. A "*" posting date is replaced
			// by the value from client.getPostingDate.
			if (type.equals(RemoteContent.ContentType.BLOGPOST)) {
				if ("*".equals(cid.getPostingDate()))
					cid.setPostingDate(client.getPostingDate(0, 0, 0, true, true));
				parameters.put("postingDay", cid.getPostingDate());
			}
			// Comments also expand their container so the parent content is available.
			if (type.equals(RemoteContent.ContentType.COMMENT))
				expand += ",container";
		}
		parameters.put("expand", expand);

		// Start with current and try the looser states if nothing is found.
		boolean lessThanCurrent = needCurrent && !cid.byId();
		parameters.put("status", (needCurrent) ? "current" : status);

		// To lookup up based on the contentId, append it to the request.
		if (cid.byId()) {
			// By id the id goes in the path, and the space and title parameters are not sent.
			// needCurrent is cleared, so content of any status is accepted.
			request += "/" + cid.getId();
			needCurrent = false;
		} else {
			// Reuses a space already stored on the identifier, which saves a request when the
			// caller has resolved it.
			space = cid.getRemoteSpace();
			if (space == null)
				space = client.getSpaceHelper().getRemoteSpace(cid.getSpace());
			parameters.put("spaceKey", space.getKey());
			parameters.put("title", cid.getTitle());
		}

		exception = null;
		rh = client.getRequestHelper();
		try {
			rh.setParameters(parameters);
			rh.makeStandardRequest(request);
			// A response that is not JSON is turned into a ClientException here, so it is not
			// caught by the RemoteRestException handler below.
			response = getVerifiedJsonFromResponse(rh);
			
			if (cid.byId())
				content = getRemoteContent(response);
			else {
				list = getListFromJson(response);
				if (list.isEmpty()) {
					if (lessThanCurrent) {
						// These retries only change the list tested below for the not-found
						// exception. content itself stays null on this path.
						parameters.put("status", "draft");
						rh.setParameters(parameters);
						rh.makeStandardRequest(request);
						response = getVerifiedJsonFromResponse(rh);
						list = getListFromJson(response);
						if (list.isEmpty()) {
							parameters.put("status", "trashed");
							rh.setParameters(parameters);
							rh.makeStandardRequest(request);
							response = getVerifiedJsonFromResponse(rh);
							list = getListFromJson(response);
						}
					}
					// With search enabled the error is held back, so search can be tried first.
					if (list.isEmpty() && !trySearch && throwEx)
						throw new ClientException(getNotFoundMessage(cid, status));
				} else {
					// If the first entry is a draft and there is more than one, use the second.
					content = list.get(0);
					if (list.size() > 1) {
						if (content.getStatus().equals("draft"))
							content = list.get(1);
					}
				}
			}
		} catch (RemoteRestException e) {
			exception = e;
		}
		
		if (content != null) {
			// For example a draft returned by the status filter is dropped here when current
			// content was needed, so it can still be found by search.
			if (needCurrent && !content.getStatus().equals("current")) {
				content = null;
				cid.setRemoteContent(content);
			}
		}
		
		// Search runs when direct lookup gave nothing, including after a REST failure. Its
		// not-found error takes priority over the held exception.
		if (trySearch && content == null) {
			content = getContentBySearch(cid, type, status);
			if (throwEx && content == null)
				throw new ClientException(getNotFoundMessage(cid, status));
		}

		// A held REST error is raised only when the caller asked for exceptions and nothing was
		// found by any route.
		if ((content == null) && throwEx && (exception != null))
			throw exception;

		// The result, or null, is recorded on the identifier so callers can use it later without a
		// new lookup.
		cid.setRemoteContent(content);
		return content;
	}

	/**
	 * @param response
	 * @return
	 * @throws RemoteRestException 
	 */
	protected List<RemoteContent> getListFromJson(JSONObject response) throws RemoteRestException {
		// A limit of 2 is enough for the draft check in getContent, which looks at only the first
		// two results.
		JSONArray array = JsonUtils.getJsonArray(JsonUtils.getString(response, "results"));
		return getContentListFromJsonArray(array, 2, null, null);
	}

	/**
	 * @param rh
	 * @return
	 * @throws ClientException
	 */
	protected JSONObject getVerifiedJsonFromResponse(RequestHelper rh) throws ClientException {
		// Returns null rather than throwing when the response is not JSON, which is why the null
		// check follows.
		JSONObject response = rh.getResponseJsonOrNull();
	
		if (response == null) {
			// Raw responses under 20000 characters are printed to help diagnose the failure.
			// Larger ones are skipped to keep the output readable.
			if (rh.getResponseData().length() < 20000)
				client.getOut().println(rh.getResponseData());
			CliUtils.debugStackTrace();
			throw new ClientException("Confluence responded with invalid data on a REST request."
					+ " Retry. If the problem persists use --verbose on the action and open a support request."
					+ " Request was " + rh.getRequestUrl() + " with parameters " + rh.getParameters()
					+ ".");
		}
	
		return response;
	}

	public String getContentHistoryList(RemoteContent content, int outputFormat, int limit, Pattern pattern
			, Pattern pattern2) throws ClientException, RemoteRestException {
		StringBuilder info = new StringBuilder();

		// The header is left out when appending to an existing file, so the file holds a single
		// header.
		if (!client.isExistingFileWithAppend()) {
			RemoteContentHistory.appendCsvHeader(info, outputFormat);
			info.append('\n');
		}

		String expand;
		
		// The body is only needed for the detailed output format or for matching pattern2.
		if (outputFormat <= 1 && pattern2 == null)
			expand = null;
		else
			expand = "content.body.storage";
		
		// Entries come back already filtered by both patterns and cut at limit, so each one is
		// written as a CSV row.
		List<RemoteContentHistory> list = getContentHistoryList(content, expand, limit, pattern, pattern2);
		for (RemoteContentHistory e : list) {
			e.appendCsv(info, outputFormat, client.getDateFormatHelper());
			info.append('\n');
		}
		
		return client.standardFinishNew(list.size() + " history entries in list", info);
	}

	protected List<RemoteContentHistory> getContentHistoryList(RemoteContent content, String expand, int limit
			, Pattern pattern, Pattern pattern2) throws ClientException, RemoteRestException {
		// Pages through version history 50 entries at a time until a page comes back empty or
		// limit matches are collected.
		List<RemoteContentHistory> results = new ArrayList<RemoteContentHistory>();
		int blockSize = 50;
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("limit", Integer.toString(blockSize));
		if (StringUtils.isNotBlank(expand))
			parameters.put("expand", expand);

		int start = 0;
		// Cloud uses the standard REST helper. Server uses the pseudo helper with an experimental
		// path prefix, because the version list lives there.
		DefaultRequestHelper rh = client.isCloud() ? client.getRequestHelper() : client.getPseudoRequestHelper();
		JSONArray array;
		JSONObject jo;
		RemoteContentHistory content2;
		
		while (true) {
			parameters.put("start", Integer.toString(start));
			rh.setParameters(parameters);
			rh.setContentType(DefaultRequestHelper.RequestContentType.JSON);
			if (client.isCloud())
				rh.makeStandardRequest(content.getRequestForVersion());
			else
				rh.makeRequest("/rest/experimental" + content.getRequestForVersion());
			JSONObject response = rh.getResponseJson();
			array = JsonUtils.getJsonArray(JsonUtils.getString(response, "results"));
			
			if (array.isEmpty())
				break;
			
			for (Object object : array) {
				if (!(object instanceof JSONObject))
					continue;
				jo = (JSONObject) object;
				content2 = new RemoteContentHistory(content, jo);
				if ((content2 == null))
					continue;
				// The user pattern is tested by RemoteContentHistory.userMatch. Presumably a null
				// pattern matches all, but that is decided inside that class.
				if (!content2.userMatch(pattern))
					continue; 
				// Have to test for null first when using or.
				if (pattern2 != null && (content2.getSource() == null || !pattern2.matcher(content2.getSource()).matches()))
					continue;
				results.add(content2);
				// Breaking here only leaves the inner loop. The check after it ends the paging as
				// well.
				if (results.size() >= limit)
					break;
			}
			
			// The limit is counted against matched entries, not fetched ones. A filtered request
			// may page through the whole history.
			if (results.size() >= limit)
				break;
			
			// The offset goes up by the block size, not by the number of matches, so entries
			// dropped by the patterns are not fetched again.
			start += blockSize;
		}

		return results;
	}
	
	/**
	 * Change some special values to normal values. @home is replaced by the title of the space home page.
	 * 
	 * @param cid
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	protected void resolveSpecialValues(ContentIdentifier cid) throws ClientException, RemoteRestException {
		// Do not resolve in title when by id.
		if (!cid.byId()) {
			// The @home match ignores case. Resolving it needs the space, which validateSpace
			// loads when it is not already set.
			if ("@home".equalsIgnoreCase(cid.getTitle())) {
				client.getContentHelper().validateSpace(cid);
				// With a blank space key no remote space is loaded, and the title is left as
				// @home.
				if (cid.getRemoteSpace() != null) {
					if (cid.getRemoteSpace().getHomePage() == null) {
						// Warning, not error.
						client.getOut().println("Warning. Space " + cid.getRemoteSpace().getKey()
								+ " has no home page. @home cannot be replaced.");
					} else
						cid.setTitle(cid.getRemoteSpace().getHomePage().getTitle());
				}
			}
		}
	}
	
	/**
	 * @param contentIdentifier
	 * @param originalStatus
	 * @return
	 * @throws ClientException
	 */
	protected String getNotFoundMessage(ContentIdentifier contentIdentifier, String originalStatus) throws ClientException {
		// Builds text such as the noun from getNoun followed by "not found for" and the identifier
		// fragment. Blogs add their posting date and other non-pages add their type.
		String temp;
		String message;
		
		temp = contentIdentifier.getNoun();
		message = contentIdentifier.getMessageFragment(temp + " not found for");
		if (!contentIdentifier.representsPage()) {
			if (contentIdentifier.representsBlog())
				message += " with posting date of " + contentIdentifier.getPostingDate(client.getDateFormatHelper());
			else
				message += " of type " + contentIdentifier.getTypeString();
		}
		message += ".";
		// The status is reported only when one was given, so default lookups end after the first
		// sentence.
		if (StringUtils.isNotBlank(originalStatus))
			message += " Requested content status was " + CliUtils.quoteString(originalStatus) + ".";

		return message;
	}

	/**
	 * @param pageIdentifier
	 * @param type
	 * @param originalStatus
	 * @return
	 * @throws ClientException 
	 */
	public RemoteContent getContentBySearch(ContentIdentifier pageIdentifier, RemoteContent.ContentType type
			, String originalStatus) throws ClientException, RemoteRestException {
		// Falls back to a CQL title search when the exact lookup finds nothing, then fetches the
		// first exact title match by id.
		String cql;
		
		RemoteContent result = null;
		// The escaped title goes only into the CQL. The raw title is used for the literal pattern
		// below.
		String originalTitle = escapeSpecialCharactersForCql(pageIdentifier.getTitle());
		
		// Quote the title with the fewest escapes needed.
		cql = "type=" + ((type == null) ? RemoteContent.ContentType.PAGE : type).toStringForJson()
				+ " and space=" + CliUtils.quoteString(pageIdentifier.getSpace())
				+ " and title~" + quoteStringMinimizeEscapes(originalTitle);

		// The literal, case-insensitive pattern must match the whole title, so only titles equal
		// to the requested one except for case are kept. Output format 0 expands just the space.
		List<RemoteContent> list = getContentList(cql, originalStatus, 0, Integer.MAX_VALUE
				, Pattern.compile(pageIdentifier.getTitle(), Pattern.CASE_INSENSITIVE | Pattern.LITERAL)
				, null);

		// More than 1 may have matched.
		if (list.size() >= 1) {
			result = list.get(0);
			
			// The first match is fetched again by id so the body is included. Being by id, this
			// lookup has search turned off and does not throw.
			result = client.getContentHelper().getContentWithBody(new ContentIdentifier(null, null, result.getId())
					, type, originalStatus, false, false);
			// Only a page is returned. A match of any other class is discarded and the method
			// returns null.
			if (!(result instanceof RemotePage))
				result = null;
		}

		return result;
	}

	/**
	 * Escape the characters that are special in a CQL search. Double quotes are doubled. In cloud, a colon
	 * is replaced by ?.
	 * 
	 * @return
	 * @throws RemoteRestException 
	 * @throws ClientException 
	 */
	protected String escapeSpecialCharactersForCql(String s) throws ClientException, RemoteRestException {
		// Walks the title one character at a time. For example a-b "c" becomes a\-b ""c"", with
		// the hyphen backslash escaped and each double quote doubled.
		StringBuilder result = new StringBuilder();
		char ch;
		StringCharacterIterator iterator = new StringCharacterIterator(s);
		
		ch = iterator.current();
		while (ch != CharacterIterator.DONE) {
			switch (ch) {
			case '"':	// Escape the double quote with a double quote.
				result.append("\"\"");
				break;
			// Individual characters to be escaped.
			case '&':
			case '|':
			case '?':
			case '~':
			case '*':
			case '+':
			case '-':
			case '!':
			case '^':
			case '[':
			case ']':
			case '{':
			case '}':
			case '(':
			case ')':
			case '<':
			case '>':
			case '\\':
				// Escape these.
				result.append('\\');
				result.append(ch);
				break;
			// On cloud a colon becomes ?, while server gets the usual backslash escape.
			case ':':
				if (client.isCloud())
					result.append('?');
				else {
					result.append('\\');
					result.append(ch);
				}
				break;
			default:
				result.append(ch);
			}
			
			ch = iterator.next();
		}

		return result.toString();
	}
	
	/**
	 * Quote string with single quotes or double if single present.
	 * 
	 * @param string
	 * @return
	 */
	protected String quoteStringMinimizeEscapes(String string) {
		// Double quotes are used only when the text holds a single quote, so it needs no extra
		// escaping. Otherwise quoteString is used.
		return string.contains("'") ? CliUtils.doubleQuoteString(string) : CliUtils.quoteString(string);
	}
	
	/**
	 * Output format 1 expands space, history, version, ancestors and labels for the CSV rows. A
	 * null status leaves status filtering to the cql itself.
	 */
	public String getContentList(String cql, int limit, Pattern pattern, DateFormatHelper dfh, int outputFormat) throws ClientException, RemoteRestException {
		StringBuilder summaryList = new StringBuilder();
		// Use the status in the cql to drive results instead.
		List<RemoteContent> results = getContentList(cql, null, 1, limit, pattern, null);

		if (!client.isExistingFileWithAppend()) {
			RemoteContent.appendCsvHeader(summaryList);
			summaryList.append('\n');
		}
		for (RemoteContent content : results) {
			content.appendCsv(summaryList, dfh);
			summaryList.append('\n');
		}
		
		// The second argument is true only when at least one item was found.
		return client.standardFinishNew(results.size() + " items in list", results.size() > 0, summaryList);
	}

	/**
	 * Runs the run-file lines once for every content item found by the cql. The item's fields are
	 * placed in the replace map, so lines can use them as variables.
	 */
	public String runFromContentList(String cql, int limit, Pattern pattern) throws ClientException
	, RemoteRestException {
		TrackingCounts tracking = new TrackingCounts();
		// Use the status in the cql to drive results instead.
		List<RemoteContent> list = getContentList(cql, null, 0, limit, pattern, null);
		List<String> lineList = client.getRunFromLineList();
		boolean quiet = client.getJsapResult().userSpecified("quiet");
		boolean simulate = client.getJsapResult().userSpecified("simulate");
		boolean continueOnError = client.getJsapResult().userSpecified("continue");
		
		for (RemoteContent content : list) {
			// After the first failure, and unless continue was requested, the remaining items are
			// skipped. The loop still runs to the end.
			if (!tracking.noBad() && !continueOnError)
				continue;
			// Space values are set only when the result carries a space.
			if (content.getSpace() != null) {
				client.getReplaceMap().put("space", content.getSpace().getKey());
				client.getReplaceMap().put("spaceName", content.getSpace().getName());
			}
			client.getReplaceMap().put("title", content.getTitle());
			client.getReplaceMap().put("id", content.getIdString());
			// id and contentId are synonyms.
			client.getReplaceMap().put("contentId", content.getIdString());
			if (RemoteContent.ContentType.PAGE.equals(content.getType()))
				client.getReplaceMap().put("pageId", content.getIdString());
			else if (RemoteContent.ContentType.BLOGPOST.equals(content.getType()))
				client.getReplaceMap().put("blogId", content.getIdString());
			client.getReplaceMap().put("contentUrl", content.getUrl());
			
			for (String line : lineList) {
				// Replacement runs before isActionLine and again on the updated line, so values
				// brought in by updateLineWithCommon are also replaced.
				line = client.findReplace(line);
				if (client.isActionLine(line, quiet)) {
					line = client.updateLineWithCommon(line);
					if (client.doSingleRunLine(client.findReplace(line), quiet, simulate))
						tracking.addGood();
					else
						tracking.addBad();
				}
			}
		}

		// The completion message is built from the good and bad counts over every line run for
		// every item.
		return client.getRunActionCompletionMessage(tracking, quiet);
	}
	
	/**
	 * Get the list of content in a space.
	 * 
	 * @param spaceKey
	 * @param status
	 * @param outputFormat
	 * @param limit
	 * @param pattern
	 * @param pattern2
	 * @return
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	protected List<RemoteContent> getSpaceContentList(String spaceKey, String status, int outputFormat
			, int limit, Pattern pattern, Pattern pattern2) throws ClientException, RemoteRestException {
		// Pages through the space content 50 items at a time until an empty page comes back or
		// limit matches are collected.
		List<RemoteContent> results = new ArrayList<RemoteContent>();
		Map<String, String> parameters = new HashMap<String, String>();
		
		parameters.put("spaceKey", spaceKey);
		// The output format decides how much is expanded through getExpandString.
		parameters.put("expand", getExpandString(outputFormat));		
		if (StringUtils.isNotBlank(status))
			parameters.put("status", status);
		int limit2 = 50;
		parameters.put("limit", Integer.toString(limit2));
		
		int start = 0;
		DefaultRequestHelper rh = client.getRequestHelper();		
		JSONArray array;
		
		while (true) {
			parameters.put("start", Integer.toString(start));
			rh.setParameters(parameters);
			rh.makeStandardRequest(RemoteContent.getRequestBase());
			JSONObject response = rh.getResponseJson();
			array = JsonUtils.getJsonArray(JsonUtils.getString(response, "results"));
			if ((array == null) || array.isEmpty())
				break;
			
			// Passes only the remaining room, so one block never adds more than limit minus the
			// items already collected.
			int limit3 = limit - results.size();
			List<RemoteContent> list2 = getContentListFromJsonArray(array, limit3, pattern, pattern2);
			
			results.addAll(list2);
			if (results.size() >= limit)
				break;
			
			// The offset goes up by the block size, whatever the number of matches kept, so each
			// block is fetched once.
			start += limit2;
		}

		return results;
	}
	
	/**
	 * Get the descendents of the content with the id.
	 * 
	 * @param id
	 * @param type
	 * @param outputFormat
	 * @param limit
	 * @param pattern
	 * @param pattern2
	 * @return
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	protected List<RemoteContent> getContentList(long id, RemoteContent.ContentType type, int outputFormat, int limit
			, Pattern pattern, Pattern pattern2) throws ClientException, RemoteRestException {
		// Checked before the request because this list is served from the content index.
		client.ensureContentIndexIsAccurate();
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("expand", getExpandString(outputFormat));

		// The descendents request path is built from the id and type, and the shared paging loop
		// does the rest.
		return getContentList(RemoteContent.getRequestForDescendents(id, type)
				, parameters, limit, pattern, pattern2);
	}
	
	protected List<RemoteContent> getContentList(String cql, String status, int outputFormat, int limit
			, Pattern pattern, Pattern pattern2) throws ClientException, RemoteRestException {
		// CQL search reads from the content index, so the client checks the index first.
		client.ensureContentIndexIsAccurate();

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("cql", cql);	// Run the provided cql in the search.
		
		parameters.put("expand", getExpandString(outputFormat));

		// Only a non-blank status is sent. Callers that pass null let the status in the cql
		// decide.
		if (StringUtils.isNotBlank(status))
			parameters.put("status", status);

		if (client.getVerbose())
			client.getOut().println("\ncql for search: " + cql);

		return getContentList(RemoteContent.getRequestForSearch(), parameters, limit, pattern, pattern2);
	}
	
	/**
	 * Get the expand parameter for the output format. Only the space is expanded for formats less than 1
	 * and the body is added for format 999.
	 * 
	 * @param outputFormat
	 * @return
	 */
	protected String getExpandString(int outputFormat) {
		// Format 0 or below expands only the space, which keeps list requests small. Formats 1 and
		// up add history, version, ancestors and labels. Format 999 also adds the storage body.
		String expand;
		
		if (outputFormat < 1) {
			expand = "space";
		} else {
			expand = "space.homepage,history,version,ancestors,metadata.labels";
			if (outputFormat == 999)
				expand += ",body.storage";
		}

		return expand;
	}

	/**
	 * @param requestPath
	 * @param parameters
	 * @param limit
	 * @param pattern
	 * @param pattern2
	 * @return List of RemoteContent items
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	protected List<RemoteContent> getContentList(String requestPath, Map<String, String> parameters
			, int limit, Pattern pattern, Pattern pattern2) throws ClientException, RemoteRestException {
		List<RemoteContent> results = new ArrayList<RemoteContent>();
		// Cloud fetches 50 results per request and server 20. The offset below moves by the same
		// amount.
		int blockSize = client.isCloud() ? 50 : 20;
		// The caller's map is changed in place, so limit and start stay in it after return.
		parameters.put("limit", Integer.toString(blockSize));
		
		int start = 0;
		RequestHelper rh = client.getRequestHelper();
		
		while (true) {
			parameters.put("start", Integer.toString(start));
			JSONObject response;
			try {
				rh.setParameters(parameters);
				rh.makeStandardRequest(requestPath);
			} catch (RemoteRestException | IllegalArgumentException e) {
				// A 500 response or an IllegalArgumentException on a CQL search is reported as a
				// ClientException that includes the cql. All other failures are rethrown unchanged
				// after an optional verbose note.
				if (rh.getResponseCode() == 500
						|| (e instanceof IllegalArgumentException)) {
					String cql = parameters.get("cql");
					if (cql != null)
						throw new ClientException("Unexpected error running CQL search with cql "
								+ CliUtils.quoteString(cql) + ". Exception: " + e.getMessage());
				}
				if (client.getVerbose())
					client.getOut().println("\nLikely CQL parsing error: " + e.toString());
				throw e;
			}
			
			response = rh.getResponseJsonLegacy();
			
			JSONArray array = JsonUtils.getJsonArray(JsonUtils.getString(response, "results"));
			// A missing or empty results array ends the paging.
			if (array == null || array.isEmpty())
				break;
						
			// Only the remaining room is passed. For limit 25 with 20 collected, at most 5 more
			// are taken from this block.
			int limit2 = limit - results.size();
			List<RemoteContent> list = getContentListFromJsonArray(array, limit2, pattern, pattern2);
			results.addAll(list);

			if (results.size() >= limit)
				break;
			
			start += blockSize;
		}
		
		return results;
	}
	
	protected List<RemoteContent> getContentListFromJsonArray(JSONArray array, int limit, Pattern pattern
			, Pattern pattern2) throws RemoteRestException {
		// Skips entries that are not JSON objects. Title and body patterns must match the whole
		// text, and a missing body fails pattern2.
		List<RemoteContent> list = new ArrayList<RemoteContent>();
		if (array != null) {
			RemoteContent e2;
			JSONObject jo;
			for (Object object : array) {
				if (!(object instanceof JSONObject))
					continue;
				jo = (JSONObject) object;
				e2 = getRemoteContent(jo);
				if (e2 == null)
					continue;
				if (((pattern != null) && !pattern.matcher(e2.getTitle()).matches()))
					continue;
				// Content can be null.
				if ((pattern2 != null) && ((e2.getContent() == null) || !pattern2.matcher(e2.getContent()).matches()))
					continue;
				list.add(e2);
				// Returns as soon as limit items are kept, so later entries in the array are not
				// converted.
				if (list.size() >= limit)
					return list;
			}
		}
		return list;
	}
	
	/**
	 * @param jo
	 * @return
	 */
	public RemoteContent.ContentType getContentType(JSONObject jo) {
		// Returns whatever ContentType.toType gives for the type string. getRemoteContent treats a
		// null result as the generic content class.
		return RemoteContent.ContentType.toType(JsonUtils.getString(jo, "type"));
	}

	/**
	 * 
	 * @param jo
	 * @return
	 * @throws RemoteRestException
	 */
	protected RemoteContent getRemoteContent(JSONObject jo) throws RemoteRestException {
		// Builds a RemotePage or RemoteBlog for those types and a plain RemoteContent for every
		// other type or an unknown one, so the result is never null.
		RemoteContent e2;
		RemoteContent.ContentType type;
		
		type = getContentType(jo);
		e2 = null;
		if (type != null) {
			switch(type) {
			case PAGE:
				e2 = new RemotePage(jo);
				break;
			case BLOGPOST:
				e2 = new RemoteBlog(jo);
				break;
			default:
			}
		}
		
		if (e2 == null)
			e2 = new RemoteContent(jo);
		return e2;
	}
	
	/**
	 * @param contentIdentifier
	 * @param clean
	 * @param content
	 * @param convertedFromWiki
	 * @return
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public String renderContent(ContentIdentifier contentIdentifier, boolean clean, String content
			, boolean convertedFromWiki) throws ClientException, RemoteRestException {
		// Spaces, pages and blogs render relative to real content. Anything else is converted with
		// no context, in two steps, from storage to view.
		String data;
		
		// Spaces, pages and blogs are rendered in the context of the content.
		if (contentIdentifier.representsSpace() || contentIdentifier.representsPageOrBlog()) {
			// With no supplied text, nothing is converted and renderContentInContext fetches the
			// rendered body from the server.
			if (convertedFromWiki && content != null)
				content = client.getContentHelper().convertContent(CliUtils.convertNewLine(content), "wiki", "storage", null);
			data = renderContentInContext(contentIdentifier, clean, content);
		} else {
			// For rendering with no context, the wiki has to be converted to storage before rendering.
			if (convertedFromWiki)
				content = client.getContentHelper().convertContent(CliUtils.convertNewLine(content), "wiki", "storage", null);
			data = client.getContentHelper().convertContent(content, "storage", "view", null);
		}
		
		// Find and replace runs on the rendered output, after the server has rendered it.
		data = client.findReplace(data);
		
		return client.standardFinishNew("Rendered data", data);
	}

	/**
	 * @param cid
	 * @param clean
	 * @param content
	 * @return
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public String renderContentInContext(ContentIdentifier cid, boolean clean, String content)
			throws ClientException, RemoteRestException {
		// A space renders against its home page. The @home title is resolved by getContent through
		// resolveSpecialValues.
		if (cid.representsSpace())
			cid.setTitle("@home");
		// Search fallback is on and exceptions are thrown, so context is never null below.
		RemoteContent context = getContent(cid, true, true);
		
		// Clean output uses the view representation. Otherwise styled_view is used, which per its
		// name keeps styling.
		String toRepresentation = clean ? "view" : "styled_view";
		
		// Null text renders the stored body of the context content. Supplied text is converted
		// relative to that content.
		if (content == null)				// Get from server
			content = renderContent("body." + toRepresentation, context.getId());
		else
			content = convertContent(content, "storage", toRepresentation, context.getId());

		return content;
	}
	
	/**
	 * @param toExpand body.view or body.styled_view
	 * @param contentId
	 * @return
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public String renderContent(String toExpand, Long contentId) throws ClientException, RemoteRestException {
		// Fetches the content with the given body representation expanded and returns that
		// representation's value text.
		Map<String, String> parameters = new HashMap<String, String>();
		JSONObject object;

		parameters.put("expand", toExpand);		
		RequestHelper rh = client.getRequestHelper();
		rh.setParameters(parameters);

		rh.makeStandardRequest("/content/" + contentId);
		JSONObject response = rh.getResponseJsonLegacy();
		
		object = null;
		// Only body.view and body.styled_view are handled. Any other value throws before the
		// response is read.
		switch (toExpand) {
		case "body.view":
			object = JsonUtils.getJson(JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(response, "body")), "view"));
			break;
		case "body.styled_view":
			object = JsonUtils.getJson(JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(response, "body")), "styled_view"));
			break;
		default:
			throw new ClientException("Please report this CLI error: to representation not supported.");
		}
		
		return JsonUtils.getString(object, "value");
	}
	
	/**
	 * @param content
	 * @param fromRepresentation
	 * @param toRepresentation
	 * @param contentId may be null
	 * @return
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	@SuppressWarnings("unchecked")
	public String convertContent(String content, String fromRepresentation, String toRepresentation, Long contentId)
			throws ClientException, RemoteRestException {
		// Posts the text and its current representation to the convert endpoint. The target
		// representation is given in the path.
		String request = "/contentbody/convert/" + toRepresentation;
		RequestHelper rh;
		JSONObject postData = new JSONObject();

		postData.put("value", content);
		postData.put("representation", fromRepresentation);
		// Identify the content so the conversion is done relative to it.
		if (contentId != null) {
			JSONObject contentJson = new JSONObject();
			contentJson.put("id", contentId);
			postData.put("content", contentJson);
		}

		rh = client.getRequestHelper();
		rh.setRequestType(DefaultRequestHelper.RequestType.POST);
		rh.setPostData(postData);

		rh.makeStandardRequest(request);

		JSONObject response = rh.getResponseJsonLegacy();
		
		// Returns the value field of the response, which holds the converted text.
		return JsonUtils.getString(response, "value");
	}
	
	/**
	 * @param contentIdentifier
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	protected void validateSpace(ContentIdentifier contentIdentifier) throws ClientException, RemoteRestException {
		// Loads the space only when none is set yet and a space key is present. Otherwise the
		// identifier is left as it is.
		if (contentIdentifier.getRemoteSpace() == null)
			if (StringUtils.isNotBlank(contentIdentifier.getSpace()))
				contentIdentifier.setRemoteSpace(client.getSpaceHelper().getRemoteSpace(contentIdentifier.getSpace()));
	}
	
	/**
	 * @param parent
	 * @return
	 */
	public String getChildMessage(String parent) {
		// An empty or null parent gives an empty fragment. A parent Home gives " as child of
		// 'Home'".
		String message = "";
		if (parent != null && !"".equals(parent))
			message += " as child of '" + parent + "'";
		return message;
	}

	/**
	 * Get the labels message.
	 *
	 * @return
	 * @throws ClientException
	 */
	public String getLabelsMessage() throws ClientException {
		// Only an explicit, non-empty labels option adds a fragment. For example, labels a,b gives
		// " with labels: a,b".
		String result = "";
		if (client.getJsapResult().userSpecified("labels")) {
			String currentLabels;
			currentLabels = client.getString("labels");
			if (!"".equals(currentLabels))
				result = " with labels: " + currentLabels;
		}
		return result;
	}

}
