/*
 * Calls Confluence's JSON-RPC service methods and turns their replies into the CLI's remote
 * objects. Each public method writes its positional arguments as comma-separated JSON values into
 * a StringBuilder, and getPostData wraps them into a JSON array. One of the rpcRequest variants
 * then stores that body on the inherited helper, posts to the method path and reads the reply back
 * from the same helper, so set-data, request and read must happen in that order. A reply that
 * carries an error message becomes a RemoteRestException. Otherwise the reply is read as a JSON
 * object, a JSON array, a "true" test or raw text. Some methods also ask the client's user and
 * space helpers for extra lookups.
 */
package org.ellaria.confluence.cli.requesthelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.ServerInfo;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.RemoteContent;
import org.ellaria.confluence.cli.objects.RemoteContentPermission;
import org.ellaria.confluence.cli.objects.RemoteContentPermissionSet;
import org.ellaria.confluence.cli.objects.RemoteLabelRpc;
import org.ellaria.confluence.cli.objects.RemotePage;
import org.ellaria.confluence.cli.objects.RemotePageHistory;
import org.ellaria.confluence.cli.objects.RemotePermission;
import org.ellaria.confluence.cli.objects.RemoteSpace;
import org.ellaria.confluence.cli.objects.RemoteUser;
import org.ellaria.confluence.cli.objects.RemoteWatch;
import org.ellaria.confluence.cli.objects.UserGroupEntity;

public class RpcRequestHelper extends DefaultRequestHelper {
	final boolean localDebug = false;
	protected final ConfluenceClient client;
	protected ServerInfo serverInfo;

	public static final String DEFAULT_SERVICE = "/rpc/json-rpc/confluenceservice-v2";
	public static final String PDF_SERVICE = "/rpc/json-rpc/pdfexport";
	
	/**
	 * Prefix removed from server error messages before they are rethrown, so the user sees only
	 * the text that follows it.
	 */
	protected static final String MESSAGE_REMOVE = "The application was unable to serve your request: com.atlassian.confluence.rpc.RemoteException:"; 

	/**
	 * Every call made through this helper is sent as POST with the arguments in the body; the
	 * service path is the base that each request path such as "/getUser" is sent against.
	 */
	public RpcRequestHelper(ConfluenceClient client, String service) {
		super(client, service);
		this.client = client;
		this.setRequestType(RequestType.POST);
	}

	/**
	 * Uses the default RPC service endpoint.
	 */
	public RpcRequestHelper(ConfluenceClient client) {
		this(client, DEFAULT_SERVICE);
	}

	/**
	 * Returns the parsed JSON object, or null when the body does not parse as an object (for
	 * example a bare array or a boolean). An RPC error in the reply is thrown instead of returned.
	 */
	public JSONObject rpcRequest(String request, String postData)
			throws ClientException, RemoteRestException {
		this.setPostData(postData);
		makeRequest(request);
		return getJsonWithErrorHandling();
	}

	/**
	 * Used for methods whose reply is a JSON array; a null array here means the body parsed as a
	 * plain, non-error JSON object, which is reported as a ClientException rather than handed
	 * back.
	 */
	protected JSONArray rpcRequestForJsonArray(String request, String postData)
			throws ClientException, RemoteRestException  {
		this.setPostData(postData);
		makeRequest(request);
		JSONArray arr = getJsonArrayWithErrorHandling();
		if (arr == null) {
			throw new ClientException(
					"Confluence did not return data on an RPC request. This is incorrect behavior. Contact your Confluence administrator.");
		}
		return arr;
	}

	/**
	 * The error check runs first so an error reply throws instead of reading as false; after that,
	 * only a body that trims to exactly "true" gives true.
	 */
	protected boolean rpcRequestForBoolean(String request, String postData)
			throws ClientException, RemoteRestException {
		this.setPostData(postData);
		makeRequest(request);
		getJsonWithErrorHandling(); // throws if the response carries an RPC error
		return getResponseData().trim().equals("true");
	}

	/**
	 * Returns the raw body text, which may still include JSON quotes; the export methods strip
	 * those themselves.
	 */
	protected String rpcRequestForString(String request, String postData)
			throws ClientException, RemoteRestException {
		this.setPostData(postData);
		makeRequest(request);
		getJsonWithErrorHandling(); // throws if the response carries an RPC error
		return getResponseData();
	}

	/**
	 * Turns argument text such as "\"KEY\",5" into "[\"KEY\",5]". An empty builder stays empty, so
	 * a call with no arguments sends an empty body rather than "[]".
	 */
	protected String getPostData(StringBuilder sb) {
		if (sb.length() > 0) {
			sb.insert(0, "[");
			sb.append("]");
		}
		return sb.toString();
	}
	
	
	/**
	 * The error message is read from the nested path error.message; the known server prefix is
	 * removed and the rest trimmed, so "prefix Space not found" becomes "Space not found".
	 */
	protected JSONObject getJsonWithErrorHandling() throws ClientException, RemoteRestException {
		JSONObject json=null;
		json = JsonUtils.getJsonOrNull(getResponseData());
		if( json != null ) {
			String message = JsonUtils.getStringOrNull(json, "error", "message");
			if( message != null ) {
				message = message.replace(MESSAGE_REMOVE, "" ).trim();
				throw new RemoteRestException(message);
			}
		}
		return json;
	}
	
	/**
	 * A body that parses as a JSON object is never treated as an array, so it yields null here.
	 * Only a body that fails to parse as an object is parsed again as an array.
	 */
	protected JSONArray getJsonArrayWithErrorHandling() throws ClientException, RemoteRestException {
		JSONObject json = this.getJsonWithErrorHandling();
		return json != null ? null : JsonUtils.getJsonArray(getResponseData());
	}
	

	/**
	 * Sends the space object and then the key again as a second argument. After creation, the full
	 * space is fetched again through the space helper, using the key from the reply, so the caller
	 * gets a fully populated RemoteSpace.
	 */
	public RemoteSpace addPersonalSpace(String key, String name, String description) throws ClientException, RemoteRestException {
		String request = "/addPersonalSpace";
		JSONObject json = new JSONObject();
		json.put("key", key);
		json.put("name", name);
		json.put("description", description);

		StringBuilder sb = new StringBuilder();
		sb.append(json.toString());
		sb.append(',');
		sb.append(CliUtils.doubleQuoteString(key));

		JSONObject retValue = rpcRequest(request, getPostData(sb));
		return client.getSpaceHelper().getRemoteSpace(JsonUtils.getString(retValue, "key"));
	}

	/**
	 * Picks one of four method names. "/addPermissionToSpace" becomes "/removePermissionFromSpace"
	 * on removal, and "/addAnonymousPermissionToSpace" becomes
	 * "/removeAnonymousPermissionFromSpace". The anonymous forms take only the permission and the
	 * key, with no entity name between them.
	 */
	public boolean addOrRemovePermissionToSpace(String key, String permission,
			UserGroupEntity entity, boolean isAdd) throws ClientException, RemoteRestException {
		String request;
		if (entity.isAnonymous()) {
			request = "/addAnonymousPermissionToSpace";
		} else {
			request = "/addPermissionToSpace";
		}
		// String.replace changes every match, which works here because each name holds "add" and
		// "To" only once; a new name with repeats would be changed more than once.
		if (!isAdd) {
			request = request.replace("add", "remove");
			request = request.replace("To", "From");
		}
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(permission));
		sb.append(',');
		if (!entity.isAnonymous()) {
			sb.append(CliUtils.doubleQuoteString(entity.getName()));
			sb.append(',');
		}
		sb.append(CliUtils.doubleQuoteString(key));

		return rpcRequestForBoolean(request, getPostData(sb));
	}

	public boolean removeAllPermissionsForGroup(String group)
			throws ClientException, RemoteRestException {
		String request = "/removeAllPermissionsForGroup";
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(group));

		return rpcRequestForBoolean(request, getPostData(sb));
	}

	/**
	 * A blank username selects space-wide permissions with the key as the only argument. Otherwise
	 * the per-user method gets key then username. Entries in the reply that are not strings are
	 * dropped.
	 */
	public List<String> getPermissions(String key, String username)
			throws ClientException, RemoteRestException {
		String request = StringUtils.isBlank(username) ? "/getPermissions" : "/getPermissionsForUser";
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(key));
		if (StringUtils.isNotBlank(username)) {
			sb.append(',');
			sb.append(CliUtils.doubleQuoteString(username));
		}

		JSONArray retValue = rpcRequestForJsonArray(request, getPostData(sb));
		List<String> formattedValue = new ArrayList<String>();
		for (Object object : retValue) {
			if (object instanceof String)
				formattedValue.add((String) object);
		}
		return formattedValue;
	}

	/**
	 * Each reply object names its holder in "lockedBy". The user helper decides whether that name
	 * is a group; if not, it is wrapped as a user. "lockType" is copied across unchanged.
	 */
	public List<RemotePermission> getPagePermissions(RemoteContent remoteContent)
			throws ClientException, RemoteRestException {
		String request = "/getPagePermissions";
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(remoteContent.getIdString()));

		List<RemotePermission> remotePermissions = new ArrayList<RemotePermission>();
		JSONArray json = rpcRequestForJsonArray(request, getPostData(sb));
		
		for( Object object : json) {
			if( object instanceof JSONObject ) {
				String name = JsonUtils.getStringOrNull((JSONObject) object, "lockedBy");
				RemotePermission rp;
				final boolean isGroup = client.getUserHelper().hasGroup(name);
				if( isGroup ) {
					rp = new RemotePermission(remoteContent, new UserGroupEntity(name) );
				} else {
					rp = new RemotePermission(remoteContent, new UserGroupEntity(new RemoteUser(name)));
				}
				rp.setLockType(JsonUtils.getStringOrNull((JSONObject) object, "lockType") );
				remotePermissions.add(rp);
			}
		}	
		return remotePermissions;
	}
	

	public List<String> getSpaceLevelPermissions() throws ClientException,
			RemoteRestException {
		String request = "/getSpaceLevelPermissions";

		List<String> formattedValue = new ArrayList<String>();
		// This method takes no arguments, so a null body is posted.
		JSONArray retValue = rpcRequestForJsonArray(request, null);
		for (Object object : retValue) {
			if (object instanceof String)
				formattedValue.add((String) object);
		}
		return formattedValue;
	}

	/**
	 * Retrieve the ContentPermission for a Page / Blog post
	 */
	public RemoteContentPermissionSet getContentPermissionSet(
			long contentId, String permission) throws ClientException,
			RemoteRestException {
		String request = "/getContentPermissionSet";

		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(Long.toString(contentId)));
		sb.append(',');
		sb.append(CliUtils.doubleQuoteString(permission));

		List<RemoteContentPermission> contentPermissionList = new ArrayList<RemoteContentPermission>();
		JSONObject json = rpcRequest(request, getPostData(sb));
		// The "contentPermissions" value is read as a string and parsed again as a JSON array,
		// rather than being used as a nested array directly.
		JSONArray arr = JsonUtils.getJsonArray(JsonUtils.getString(json,"contentPermissions"));

		for (Object object : arr) {
			if (object instanceof JSONObject) {
				String group = JsonUtils.getStringOrNull((JSONObject) object, "groupName");
				RemoteContentPermission cp;
				// An entry with a groupName is kept as a group permission. Any other entry is
				// treated as a user by its "userName", which can be null if the reply lacks it.
				if (group != null) {
					cp = new RemoteContentPermission(permission, group);
				}
				else {
					String name = JsonUtils.getStringOrNull((JSONObject) object, "userName");
					RemoteUser remoteUser = new RemoteUser(name);
					cp = new RemoteContentPermission(permission, remoteUser);
				}	
				contentPermissionList.add(cp);
			}
		}
		// The collected list is copied into an array because the permission set stores its entries
		// as an array.
		RemoteContentPermission[] cpList = new RemoteContentPermission[contentPermissionList.size()];
		cpList = contentPermissionList.toArray(cpList);
		RemoteContentPermissionSet contentPermissionSet = new RemoteContentPermissionSet();
		contentPermissionSet.setContentPermissions(cpList);

		return contentPermissionSet;
	}
	
	/**
	 * Set the contentPermissionSet on the server
	 */
	public boolean setContentPermissions(
			long contentId, String permission, RemoteContentPermission[] contentPermissionList) throws ClientException, RemoteRestException {
		return setContentPermissions(contentId, permission, contentPermissionList, false);
	}

	/**
	 * Set the contentPermissionSet on the server
	 */
	public boolean setContentPermissions(
			long contentId, String permission, RemoteContentPermission[] contentPermissionList, boolean onlyGroups) throws ClientException, RemoteRestException {
		String request = "/setContentPermissions";

		JSONArray arr = new JSONArray();
		for (RemoteContentPermission cp : contentPermissionList) {
			// With onlyGroups set, entries for users are skipped. Each sent object still carries
			// both groupName and userName, one of which may be null.
			if( onlyGroups && !cp.isGroup() ) continue;
			JSONObject json = new JSONObject();
			json.put("type", cp.getPermission() );
			json.put("groupName", cp.getEntity().getGroup());
			json.put("userName", cp.getUserName());
			arr.add(json);
		}
		
		// Arguments go out in the order content id (as a quoted string), permission type, then the
		// array of permission objects.
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(Long.toString(contentId)));
		sb.append(',');
		sb.append(CliUtils.doubleQuoteString(permission));
		sb.append(',');
		sb.append(arr.toString());
		
		return rpcRequestForBoolean(request, getPostData(sb));
	}
	
	/**
	 * Returns a specific Label query based on input.
	 * Accepts blank strings.
	 */
	public List<String> getLabelList( String methodName, String label, String space, int limit ) throws ClientException, RemoteRestException {
		List<String> labels = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		if( StringUtils.isNotBlank(label)) {
			sb.append(CliUtils.doubleQuoteString(label));
			sb.append(',');
		}
		if( StringUtils.isNotBlank(space)) {
			sb.append(CliUtils.doubleQuoteString(space));
			sb.append(',');
		}
		sb.append( limit );
		JSONArray arr = rpcRequestForJsonArray("/"+methodName, getPostData(sb));
		for( Object object : arr) {
			if( object instanceof JSONObject) {
				RemoteLabelRpc label2 = new RemoteLabelRpc((JSONObject)object);
				labels.add(label2.getName());
			}
		}
		return labels;
	}
	
	
	/**
	 * The first argument is a user object with name, fullname and email, followed by the password.
	 * A third value true is added only when notify is set, so without notify the server gets two
	 * arguments.
	 */
	public void addUser( RemoteUser user, String password, boolean notify) throws ClientException, RemoteRestException {
		String request = "/addUser";
		JSONObject json = new JSONObject();
		json.put("name", user.getName());
		json.put("fullname", user.getDisplayName());
		json.put("email", user.getEmail());

		StringBuilder sb = new StringBuilder();
		sb.append(json.toString());
		sb.append(',');
		sb.append(CliUtils.doubleQuoteString(password));
		if( notify ) {
			sb.append(',');
			sb.append("true");
		}
		rpcRequest(request, getPostData(sb));
	}

	public boolean removeUser( String username) throws ClientException, RemoteRestException {
		String request = "/removeUser";
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(username));
		return rpcRequestForBoolean(request, getPostData(sb));
	}

	/**
	 * Only name, full name and email are sent, so other user fields are not changed by this call.
	 */
	public boolean editUser( RemoteUser user) throws ClientException, RemoteRestException {
		String request = "/editUser";
		JSONObject json = new JSONObject();
		json.put("name", user.getName());
		json.put("fullname", user.getDisplayName());
		json.put("email", user.getEmail());

		StringBuilder sb = new StringBuilder();
		sb.append( json.toString());
		return rpcRequestForBoolean(request, getPostData(sb));
	}
	
	/**
	 * The user is built from the inherited legacy JSON view of the reply; rpcRequest is still
	 * called first so that an error reply throws.
	 */
	public RemoteUser getUser( String username ) throws ClientException, RemoteRestException {
		String request = "/getUser";
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(username));
		rpcRequest(request, getPostData(sb));
		return new RemoteUser(getResponseJsonLegacy());
	}
	
	/**
	 * Returns the list of users found on the server. All can be enabled or
	 * disabled users. Set all = false to return only active users.
	 */
	public List<RemoteUser> getUserList(final boolean all, int limit,
			Pattern matchPattern) throws ClientException, RemoteRestException {
		List<RemoteUser> users = new ArrayList<RemoteUser>();
		String request = "/getActiveUsers";
		StringBuilder sb = new StringBuilder();
		sb.append(all ? "true" : "false");
		JSONArray arr = rpcRequestForJsonArray(request, getPostData(sb));
		for (Object object : arr) {
			if (!(object instanceof String))
				continue;
			String name = (String) object;
			if (matchPattern != null) {
				Matcher m = matchPattern.matcher(name);
				if (!m.matches())
					continue;
			}
			RemoteUser user = new RemoteUser(name);
			users.add(user);
			if( users.size() >= limit ) {
				break;
			}
		}
		return users;
	}

	/**
	 * Add an image as a user's profile picture.
	 */
	public boolean addProfilePicture(String name, String fileName,
			String mimeType, byte[] data) throws ClientException,
			RemoteRestException {
		String request = "/addProfilePicture";
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(name));
		sb.append(',');
		sb.append(CliUtils.doubleQuoteString(fileName));
		sb.append(',');
		sb.append(CliUtils.doubleQuoteString(mimeType));
		sb.append(',');
		// The image bytes are sent as a Base64 string in quotes, after name, file name and MIME
		// type.
		final String data64 = Base64.encodeBase64String(data);
		sb.append(CliUtils.doubleQuoteString(data64));
		return rpcRequestForBoolean(request, getPostData(sb));
	}

	/**
	 * Add a group to Confluence user directory
	 */
	public void addGroup(String name) throws ClientException,
			RemoteRestException {
		final String request = "/addGroup";
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(name));
		rpcRequest(request, getPostData(sb));
	}

	/**
	 * Remove a group from the Confluence user directory.
	 */
	public void removeGroup(String name, String defaultGroupName)
			throws ClientException, RemoteRestException {
		final String request = "/removeGroup";
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(name));
		sb.append(',');
		sb.append(CliUtils.doubleQuoteString(defaultGroupName));
		rpcRequest(request, getPostData(sb));
	}

	/**
	 * Add user to a group.
	 */
	public void addUserToGroup(String name, String groupname)
			throws ClientException, RemoteRestException {
		final String request = "/addUserToGroup";
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(name));
		sb.append(',');
		sb.append(CliUtils.doubleQuoteString(groupname));
		rpcRequest(request, getPostData(sb));
	}

	/**
	 * Remove user from a group.
	 */
	public void removeUserFromGroup(String name, String groupName)
			throws ClientException, RemoteRestException {
		final String request = "/removeUserFromGroup";
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(name));
		sb.append(',');
		sb.append(CliUtils.doubleQuoteString(groupName));
		rpcRequest(request, getPostData(sb));
	}


	/**
	 * Adds or removes a watch on a particular Space.
	 */
	public boolean addOrRemoveWatchForSpace(String spaceKey, boolean isAdd)
			throws ClientException, RemoteRestException {
		String request;
		final String TYPE_ADD = "/watchSpace";
		final String TYPE_REMOVE = "/removeSpaceWatch";
		request = isAdd ? TYPE_ADD : TYPE_REMOVE;
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(spaceKey));
		return rpcRequestForBoolean(request, getPostData(sb));
	}

	/**
	 * Adds or removes a watch on a particular page, optionally for a given user.
	 */
	public boolean addOrRemoveWatchForPage(long id, final String remoteEntityName, boolean isAdd)
			throws ClientException, RemoteRestException {
		String request;
		final String TYPE_ADD = "/watchPage";
		final String TYPE_REMOVE = "/removePageWatch";
		request = isAdd ? TYPE_ADD : TYPE_REMOVE;
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(Long.toString(id)));
		if (StringUtils.isNotBlank(remoteEntityName)) {
			request = request + "ForUser";
			sb.append(',');
			sb.append(CliUtils.doubleQuoteString(remoteEntityName));
		}
		return rpcRequestForBoolean(request, getPostData(sb));
	}

	/**
	 * Returns the watchers of a space.
	 */
	public List<RemoteWatch> getWatchListForSpace(String key, int limit, Pattern matchPattern) throws ClientException, RemoteRestException {
		String request = "/getWatchersForSpace";
		List<RemoteWatch> watchers = new ArrayList<RemoteWatch>();
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(key));

		JSONArray arr = rpcRequestForJsonArray(request, getPostData(sb));
		for (Object object : arr) {
			if (!(object instanceof JSONObject))
				continue;
			RemoteWatch watch = getWatch( (JSONObject) object );
			watch.setSpace(key);
			if( matchPattern != null ) {
				Matcher m = matchPattern.matcher(watch.getName());
				if( !m.matches() ) continue; 
			}
			watchers.add(watch);
			if( watchers.size() >= limit) break;
		}
		return watchers;
	}
	
	/**
	 * Returns the watchers of a page.
	 */
	public List<RemoteWatch> getWatchListForPage(RemoteContent content, int limit, Pattern matchPattern)
			throws ClientException, RemoteRestException {
		String request = "/getWatchersForPage";

		List<RemoteWatch> watchers = new ArrayList<RemoteWatch>();
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(Long.toString(content.getId())));
		JSONArray arr = rpcRequestForJsonArray(request, getPostData(sb));

		for (Object object : arr) {
			if (!(object instanceof JSONObject)) continue;
			RemoteWatch userWatch = getWatch( (JSONObject) object );
			userWatch.setContent(content);
			if( matchPattern != null ) {
				Matcher m = matchPattern.matcher(userWatch.getName());
				if( !m.matches() ) continue; 
			}
			watchers.add(userWatch);
			if( watchers.size() >= limit) break;
		}
		return watchers;
	}
	
	
	/**
	 * Details come from the user helper's lookup by name when it finds the user. Otherwise they
	 * fall back to the reply's fullname and email, with an empty user key and type "unknown".
	 */
	protected RemoteWatch getWatch( JSONObject json ) throws ClientException, RemoteRestException {
		String uName = JsonUtils.getString(json, "name");
		RemoteWatch watch = new RemoteWatch(uName);
		RemoteUser remoteUser = client.getUserHelper().getUserInternal(uName, false, false);
		watch.setUserKey(remoteUser == null ? "" : remoteUser.getUserKey());
		watch.setDisplayName( remoteUser == null ? JsonUtils.getString(json, "fullname") : remoteUser.getDisplayName()  );
		watch.setEmail( remoteUser == null ? JsonUtils.getString(json, "email") : remoteUser.getEmail() );
		watch.setType( remoteUser == null ? "unknown" : remoteUser.getType() );
		return watch;
	}

	/**
	 * Each history entry is built from the page and its JSON object; entries that are not objects
	 * are skipped.
	 */
	public List<RemotePageHistory> getPageHistoryList(RemotePage remotePage)
			throws ClientException, RemoteRestException {
		final String request = "/getPageHistory";
		List<RemotePageHistory> formattedValue = new ArrayList<RemotePageHistory>();
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(remotePage.getIdString()));
		JSONArray arr = rpcRequestForJsonArray(request, getPostData(sb));
		for (Object object : arr) {
			if (!(object instanceof JSONObject))
				continue;
			RemotePageHistory pageHistory = new RemotePageHistory(remotePage, (JSONObject) object);
			formattedValue.add(pageHistory);
		}
		return formattedValue;
	}

	/**
	 * Removes one version of the page. Both the page id and the version number are sent as quoted
	 * strings, for example ["123","4"].
	 */
	public boolean removePageVersion(long id, int val)
			throws ClientException, RemoteRestException {
		final String request = "/removePageVersionByVersion";
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(Long.toString(id)));
		sb.append(',');
		sb.append(CliUtils.doubleQuoteString(Integer.toString(val)));
		return rpcRequestForBoolean(request, getPostData(sb));
	}

	public boolean removePageVersionById(long id)
			throws ClientException, RemoteRestException {
		final String request = "/removePageVersionById";
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(Long.toString(id)));
		return rpcRequestForBoolean(request, getPostData(sb));
	}

	/**
	 * The comment object carries its own id, its container's id as pageId, and the new content;
	 * the reply is used only to detect errors.
	 */
	public void editComment(RemoteContent remoteComment, String newContent)
			throws ClientException, RemoteRestException {
		final String request = "/editComment";
		JSONObject json = new JSONObject();
		json.put("id", remoteComment.getId());
		json.put("pageId", remoteComment.getContainer().getId());
		json.put("content", newContent);

		StringBuilder sb = new StringBuilder();
		sb.append(json.toString());
		rpcRequest(request, getPostData(sb));
	}

	/**
	 * Arguments are space key, page id, an empty string third argument, and a parameters object.
	 * That object is {"style": "clean"} when isClean is set and {} otherwise. The rendered text is
	 * returned as the raw reply.
	 */
	public String renderContent(String key, long id, boolean isClean) throws ClientException, RemoteRestException {
		String request = "/renderContent";
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(key));
		sb.append(',');
		sb.append(CliUtils.doubleQuoteString(Long.toString(id)));
		sb.append(',');
		sb.append(CliUtils.doubleQuoteString(""));
		sb.append(',');
		sb.append(isClean ? "{\"style\": \"clean\"}" : "{}");
		return rpcRequestForString(request, getPostData(sb));
	}

	/**
	 * Page id and reference id are sent as quoted strings, followed by the position text
	 * unchanged.
	 */
	public boolean movePage(long id, long referenceId, String position)
			throws ClientException, RemoteRestException {
		String request = "/movePage";
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(Long.toString(id)));
		sb.append(',');
		sb.append(CliUtils.doubleQuoteString(Long.toString(referenceId)));
		sb.append(',');
		sb.append(CliUtils.doubleQuoteString(position));
		return rpcRequestForBoolean(request, getPostData(sb));
	}
	
	/**
	 * Moves a given page to a spot at the top-level of the Space.
	 */
	public boolean movePageToTopLevel(long id, String key) throws ClientException, RemoteRestException {
		String request = "/movePageToTopLevel";
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(Long.toString(id)));
		sb.append(',');
		sb.append(CliUtils.doubleQuoteString(key));
		return rpcRequestForBoolean(request, getPostData(sb));
	}


	/**
	 * Exports a Confluence space with the following parameters exportType -
	 * defines the export type, exportAll - don't omit any of the information
	 */
	public String exportSpace(String key, String exportType, boolean exportAll)
			throws ClientException, RemoteRestException {
		String request = "/exportSpace";
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(key));
		sb.append(',');
		sb.append(CliUtils.doubleQuoteString(exportType));
		sb.append(',');
		sb.append(CliUtils.doubleQuoteString(exportAll ? "true" : "false"));
		
		String data = rpcRequestForString(request, getPostData(sb));
		data = CliUtils.stripQuotes(data, '"');
		return data;
	}

	/**
	 * Exports the site through the RPC interface.
	 */
	public String exportSite( final boolean exportAttachments) throws ClientException, RemoteRestException  {
		String request = "/exportSite";
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(exportAttachments ? "true" : "false"));
		String data = rpcRequestForString(request, getPostData(sb));
		data = CliUtils.stripQuotes(data, '"');
		return data;
	}

	
	/**
	 * Exports a space as PDF through the PDF export RPC service.
	 */
	public String exportSpaceServerPdf(String key) throws ClientException, RemoteRestException {
		StringBuilder sb = new StringBuilder();
		sb.append(CliUtils.doubleQuoteString(key));
		RpcRequestHelper rpr = new RpcRequestHelper(client, PDF_SERVICE); // separate helper bound to the PDF export service
		String data = rpr.rpcRequestForString("/exportSpace", rpr.getPostData(sb));
		data = CliUtils.stripQuotes(data, '"');
		return data;
	}
	
	/**
	 * Reads an epoch-millisecond number under key into a Calendar in the default time zone; a
	 * missing or non-numeric value gives null.
	 */
	protected Calendar getCalendar(JSONObject json, String key) {
		Long l = JsonUtils.getLongOrNull(json, key);
		if( l != null ) {
			final Calendar ret = Calendar.getInstance();
			ret.setTimeInMillis(l);
			return ret;
		}
		return null;
	}

}
