/*
 * Calls a JSON-RPC service over HTTP POST and turns its replies into the command-line client's
 * remote objects, covering spaces, permissions, labels, attachments, users, groups, trash,
 * watches, page history and exports. Each public method builds a positional argument list in a
 * StringBuilder, wraps it into a JSON array with getPostData, and passes it to one of the
 * rpcRequest variants. Those variants share the inherited restRequest and read the stored response
 * body in different ways. Error replies are turned into RemoteRestException by
 * getJsonWithErrorHandling. Binary downloads go through the needBytes flag, which setResponseData
 * reads and clears, so it must be set before the request is sent.
 */
package org.ellaria.confluence.cli.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.ServerInfo;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.RemoteAttachment;
import org.ellaria.confluence.cli.objects.RemoteAttachmentVersion;
import org.ellaria.confluence.cli.objects.RemoteContent;
import org.ellaria.confluence.cli.objects.RemoteContentPermission;
import org.ellaria.confluence.cli.objects.RemoteContentPermissionSet;
import org.ellaria.confluence.cli.objects.RemoteLabel;
import org.ellaria.confluence.cli.objects.RemotePage;
import org.ellaria.confluence.cli.objects.RemotePageHistory;
import org.ellaria.confluence.cli.objects.RemotePermission;
import org.ellaria.confluence.cli.objects.RemoteSpace;
import org.ellaria.confluence.cli.objects.RemoteTrash;
import org.ellaria.confluence.cli.objects.RemoteUser;
import org.ellaria.confluence.cli.objects.RemoteWatch;

/**
 * Extends the shared REST helper so each method name is sent as a path under the service endpoint,
 * with its arguments sent as a JSON array body.
 */
public class RpcRemoteHelper extends DefaultRemoteHelper {

    final boolean localDebug = false;

    /**
     * Raw, still Base64-encoded body captured by setResponseData when needBytes is set;
     * rpcRequestForBytes decodes it.
     */
    protected byte[] responseBytes;
    /**
     * Stored by getAttachmentData before each download.
     */
    public int byteSize = 0;
    /**
     * Switches setResponseData to byte capture for the next response; it is cleared in
     * setResponseData's finally block and again after the request in rpcRequestForBytes.
     */
    public boolean needBytes = false;
    /**
     * Kept in a field of its concrete type so this class can reach the space helper, the release
     * check and getGaldalinRemoteHelper.
     */
    protected final ConfluenceClient client;
    /**
     * Filled once by getServerInfoAlternate and reused afterwards.
     */
    protected ServerInfo serverInfo;

    /**
     * Service path used by the one-argument constructor.
     */
    public static final String DEFAULT_SERVICE = "/rpc/json-rpc/confluenceservice-v2";
    /**
     * Prefix removed from server error messages so only the remote exception text reaches the
     * user.
     */
    protected static final String MESSAGE_REMOVE = "The application was unable to serve your request: com.atlassian.confluence.rpc.RemoteException:";

    public RpcRemoteHelper(ConfluenceClient client, String service) {
        super(client, service);
        this.client = client;
    }

    /**
     * Uses DEFAULT_SERVICE as the service path.
     */
    public RpcRemoteHelper(ConfluenceClient client) {
        this(client, DEFAULT_SERVICE);
    }

    /**
     * Posts the JSON array body and returns the reply parsed as an object, raising
     * RemoteRestException if the reply carries an error message.
     */
    protected JSONObject rpcRequest(String request, String postData) throws ClientException, RemoteRestException {
        restRequest(RequestType.POST, RequestContentType.JSON, request, "", postData);
        return getJsonWithErrorHandling();
    }

    /**
     * Same POST as rpcRequest, but the reply is read as a JSON array for methods whose remote call
     * returns a list.
     */
    protected JSONArray rpcRequestForJsonArray(String request, String postData) throws ClientException, RemoteRestException {
        restRequest(RequestType.POST, RequestContentType.JSON, request, "", postData);
        return getJsonArrayWithErrorHandling();
    }

    /**
     * The parsed object is discarded; the call only raises server errors. The result is true only
     * when the trimmed raw body is exactly true, so any other body, including an empty one, gives
     * false.
     */
    protected boolean rpcRequestForBoolean(String request, String postData) throws ClientException, RemoteRestException {
        restRequest(RequestType.POST, RequestContentType.JSON, request, "", postData);
        getJsonWithErrorHandling();
        return getResponseData().trim().equals("true") ? true : false;
    }

    /**
     * Returns the raw body after the error check, so a string result keeps its JSON quotes;
     * exportSpace and exportSite strip them.
     */
    protected String rpcRequestForString(String request, String postData) throws ClientException, RemoteRestException {
        restRequest(RequestType.POST, RequestContentType.JSON, request, "", postData);
        getJsonWithErrorHandling();
        return getResponseData();
    }

    /**
     * needBytes must be true before restRequest so that setResponseData keeps the raw bytes
     * instead of a string. The body is then Base64-decoded into the file content.
     */
    protected byte[] rpcRequestForBytes(String request, String postData) throws ClientException, RemoteRestException {
        needBytes = true;
        restRequest(RequestType.POST, RequestContentType.JSON, request, "", postData);
        getJsonWithErrorHandling();
        needBytes = false;
        return Base64.decodeBase64(responseBytes);
    }

    @Override
    protected void setResponseData(InputStream inputStream) throws ClientException {
        // In byte mode responseData is set to an empty string, so the later error check in
        // rpcRequestForBytes has no JSON to parse and cannot raise a remote error from this body.
        if(needBytes) {
            responseData = "";
            try {
                responseBytes = IOUtils.toByteArray(inputStream);
            } catch (IOException e) {
                throw new ClientException("Unexpected error getting data. Error: " + e.toString());
            } finally {
                // Clearing the flag here keeps the next request in string mode even when reading
                // the stream fails.
                needBytes = false;

            }
        } else {
            responseData = streamToString(inputStream);
        }
    }

    // Wraps the comma separated parameters into a JSON array
    protected String getPostData(StringBuilder postParams) {
        // An empty builder is returned unchanged, not as []; for example, the text "a",3 becomes
        // ["a",3]. The builder passed in is modified in place.
        if(postParams.length() > 0) {
            postParams.insert(0, "[");
            postParams.append("]");
        }
        return postParams.toString();
    }


    /**
     * An error is recognised by a message string nested at error.message; that text, with
     * MESSAGE_REMOVE removed and trimmed, becomes the RemoteRestException message. Any other
     * reply, including one that is not an object, is returned as the parsed object or null.
     */
    protected JSONObject getJsonWithErrorHandling() throws ClientException, RemoteRestException {
        JSONObject json = null;
        json = JsonUtils.getJsonOrNull(getResponseData());
        if (json != null) {
            String error = JsonUtils.getStringOrNull(json, "error", "message");
            if (error != null) {
                error = error.replace(MESSAGE_REMOVE, "").trim();
                throw new RemoteRestException(error);
            }
        }
        return json;
    }
    
    /**
     * The error check runs first. If the body parses as a JSON object, even one without an error,
     * the method returns null; otherwise the body is parsed as a JSON array.
     */
    protected JSONArray getJsonArrayWithErrorHandling() throws ClientException, RemoteRestException {
        JSONObject json = getJsonWithErrorHandling();
        if (json != null) {
            return null;
        }
        return JsonUtils.getJsonArray(getResponseData());
    }

    @Override
    public ServerInfo getServerInfoAlternate() throws ClientException, RemoteRestException {
        // Lazy cache: the server is asked only on the first call, and later calls return the same
        // object.
        if (serverInfo == null) {
            serverInfo = new ServerInfo();
            String request = "/getServerInfo";
            // Times the getServerInfo round trip, and the elapsed milliseconds are stored as the
            // response time.
            long newTime = System.currentTimeMillis();
            JSONObject json = rpcRequest(request, "");
            newTime = System.currentTimeMillis() - newTime;

            serverInfo.setProduct("Confluence");
            serverInfo.setBaseUrl(JsonUtils.getString(json, "baseUrl"));
            serverInfo.setBuild(JsonUtils.getString(json, "buildId"));
            // Joins three reply fields with dots; majorVersion 5, minorVersion 9 and patchLevel 3
            // give 5.9.3.
            serverInfo.setVersion(JsonUtils.getString(json, "majorVersion") + "."
                    + JsonUtils.getString(json, "minorVersion") + "."
                    + JsonUtils.getString(json, "patchLevel"));
            serverInfo.setConnectorAvailable(false);
            // The cloud flag comes from the client's release check, and the license message
            // depends on that flag, so this order must be kept.
            serverInfo.setCloud(client.validateConfluenceRelease("1000", false, ""));
            serverInfo.setLicenseMessage("Not available" + (serverInfo.isCloud() ? " for this Cloud instance." : ""));

            serverInfo.setResponseTime(newTime);
            // Shares the same ServerInfo with the other remote helper so both report the same
            // details.
            client.getGaldalinRemoteHelper().setServerInfo(serverInfo);
        }
        return serverInfo;
    }

    /**
     * Sends a space object plus the key as a second argument, then makes a second request through
     * the space helper for the key the server returns, so the returned space comes from a fresh
     * lookup.
     */
    public RemoteSpace addPersonalSpace(String key, String name, String description) throws ClientException, RemoteRestException {
        String request = "/addPersonalSpace";
        JSONObject json = new JSONObject();
        json.put("key", key);
        json.put("name", name);
        json.put("description", description);
        StringBuilder data = new StringBuilder();
        data.append(json.toString());
        data.append(',');
        data.append(CliUtils.doubleQuoteString(key));
        json = rpcRequest(request, getPostData(data));
        RemoteSpace space = client.getSpaceHelper().getRemoteSpace(JsonUtils.getString(json, "key"));
        return space;
    }

    /**
     * A blank subject selects the anonymous call and leaves out the subject argument. For removal,
     * the method name is rewritten, so /addPermissionToSpace becomes /removePermissionFromSpace
     * and /addAnonymousPermissionToSpace becomes /removeAnonymousPermissionFromSpace.
     */
    public boolean addOrRemovePermissionToSpace(String spaceKey, String permission, String subject, boolean add) throws ClientException, RemoteRestException {
        boolean isAnonymous = StringUtils.isBlank(subject);
        String request = isAnonymous ? "/addAnonymousPermissionToSpace" : "/addPermissionToSpace";
        if(!add) {
          request = request.replace("add", "remove").replace("To", "From");
        }
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(permission));
        data.append(',');
        if (!isAnonymous) {
          data.append(CliUtils.doubleQuoteString(subject));
          data.append(',');
        }
        // Argument order is permission, optional subject, then space key.
        data.append(CliUtils.doubleQuoteString(spaceKey));
        return rpcRequestForBoolean(request, getPostData(data));
    }

    public boolean removeAllPermissionsForGroup(String group) throws ClientException, RemoteRestException {
        String request = "/removeAllPermissionsForGroup";
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(group));
        return rpcRequestForBoolean(request, getPostData(data));
    }

    /**
     * A blank username asks for the caller's own permissions in the space; otherwise the user is
     * sent as the second argument to the per-user call. Only string entries of the reply are kept.
     */
    public List<String> getPermissions(String space, String username) throws ClientException, RemoteRestException {
        String request = StringUtils.isBlank(username) ? "/getPermissions" : "/getPermissionsForUser";
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(space));
        if (StringUtils.isNotBlank(username)) {
            data.append(',');
            data.append(CliUtils.doubleQuoteString(username));
        }
        JSONArray jsonArray = rpcRequestForJsonArray(request, getPostData(data));
        List<String> list = new ArrayList<String>();
        for (Object obj : jsonArray) {
            if(obj instanceof String) {
                list.add((String)obj);
            }
        }
        return list;
    }

    /**
     * Each object in the reply becomes a permission bound to the given content, holding only its
     * lock owner and lock type; other entries are skipped.
     */
    public List<RemotePermission> getPagePermissions(RemoteContent content) throws ClientException, RemoteRestException {
        String request = "/getPagePermissions";
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(content.getIdString()));
        List<RemotePermission> list = new ArrayList<RemotePermission>();
        JSONArray jsonArray = rpcRequestForJsonArray(request, getPostData(data));
        for (Object obj : jsonArray) {
            if(obj instanceof JSONObject) {
                RemotePermission permission = new RemotePermission(content);
                permission.setLockedBy(JsonUtils.getStringOrNull((JSONObject)obj, "lockedBy"));
                permission.setLockType(JsonUtils.getStringOrNull((JSONObject)obj, "lockType"));
                list.add(permission);
            }
        }
        return list;
    }

    public List<String> getSpaceLevelPermissions() throws ClientException, RemoteRestException {
        String request = "/getSpaceLevelPermissions";
        List<String> list = new ArrayList<String>();
        // This call takes no arguments, so a null body is sent.
        JSONArray jsonArray = rpcRequestForJsonArray(request, null);
        for(Object obj : jsonArray) {
            if(obj instanceof String) {
                list.add((String)obj);
            }
        }
        return list;
    }

    /**
     * The content id is sent as a quoted string. The nested contentPermissions value is read back
     * as a string and parsed again as an array.
     */
    public RemoteContentPermissionSet getContentPermissionSet(long contentId, String permission) throws ClientException, RemoteRestException {
        String request = "/getContentPermissionSet";
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(Long.toString(contentId)));
        data.append(',');
        data.append(CliUtils.doubleQuoteString(permission));
        List<RemoteContentPermission> permissionList = new ArrayList<RemoteContentPermission>();
        JSONObject json = rpcRequest(request,getPostData(data));
        JSONArray jsonArray = JsonUtils.getJsonArray(JsonUtils.getString(json, "contentPermissions"));
        for(Object obj : jsonArray) {
            if(obj instanceof JSONObject) {
                RemoteContentPermission contentPermission = new RemoteContentPermission();
                contentPermission.setGroupName(JsonUtils.getStringOrNull((JSONObject)obj, "groupName"));
                contentPermission.setType(JsonUtils.getStringOrNull((JSONObject)obj, "type"));
                contentPermission.setUserName(JsonUtils.getStringOrNull((JSONObject)obj, "userName"));
                permissionList.add(contentPermission);
            }
        }
        // Copies the collected entries into a presized array because the permission set takes an
        // array.
        RemoteContentPermission[] contentPermissions = new RemoteContentPermission[permissionList.size()];
        contentPermissions = permissionList.toArray(contentPermissions);
        RemoteContentPermissionSet permissionSet = new RemoteContentPermissionSet();
        permissionSet.setContentPermissions(contentPermissions);
        return permissionSet;
    }


    /**
     * Arguments are the quoted id, the quoted permission type, and an unquoted JSON array with one
     * object per entry, holding the group name, type and user name.
     */
    public boolean setContentPermissions(long contentId, String permission, RemoteContentPermission[] permissions) throws ClientException, RemoteRestException {
        String request = "/setContentPermissions";
        JSONArray jsonArray = new JSONArray();
        for(RemoteContentPermission entry : permissions) {
            JSONObject inner = new JSONObject();
            inner.put("groupName", entry.getGroupName());
            inner.put("type", entry.getType());
            inner.put("userName", entry.getUserName());
            jsonArray.add(inner);
        }
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(Long.toString(contentId)));
        data.append(',');
        data.append(CliUtils.doubleQuoteString(permission));
        data.append(',');
        data.append(jsonArray.toString());
        return rpcRequestForBoolean(request, getPostData(data));
    }


    /**
     * The add flag only rewrites the method name: /addLabelByNameToSpace becomes
     * /removeLabelByNameFromSpace. The argument order is label, then space key.
     */
    public boolean addLabelToSpace(String spaceKey, String label, boolean add) throws ClientException, RemoteRestException {
        String request = "/addLabelByNameToSpace";
        if(!add) {
          request = request.replace("add", "remove").replace("To", "From");
        }

        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(label));
        data.append(',');
        data.append(CliUtils.doubleQuoteString(spaceKey));
        return rpcRequestForBoolean(request, getPostData(data));
    }

    /**
     * The remote method name comes from the caller and gets a leading slash. Blank search or
     * entity values are left out, so the argument count varies; the limit is always last and
     * unquoted, so search doc with no entity and limit 10 gives two arguments.
     */
    public List<String> getLabelList(String request, String search, String entity, int limit) throws ClientException, RemoteRestException {
        List<String> list = new ArrayList<String>();
        StringBuilder data = new StringBuilder();

        if(StringUtils.isNotBlank(search)) {
            data.append(CliUtils.doubleQuoteString(search));
            data.append(',');
        }
        if(StringUtils.isNotBlank(entity)) {
            data.append(CliUtils.doubleQuoteString(entity));
            data.append(',');
        }
        data.append(limit);
        JSONArray jsonArray = rpcRequestForJsonArray("/" + request, getPostData(data));
        // Only label names are returned, taken from each object in the reply.
        for(Object obj : jsonArray) {
            if(obj instanceof JSONObject) {
                RemoteLabel label = new RemoteLabel((JSONObject)obj);
                list.add(label.getName());
            }
        }
        return list;
    }

    /**
     * Page id, file name and version are all sent as quoted strings. Only the id, title and
     * created time are copied, with the title and created time going into a new version object.
     */
    public RemoteAttachment getAttachment(String pageId, String filename, String versionNumber) throws ClientException, RemoteRestException {
        String request = "/getAttachment";
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(pageId));
        data.append(',');
        data.append(CliUtils.doubleQuoteString(filename));
        data.append(',');
        data.append(CliUtils.doubleQuoteString(versionNumber));
        JSONObject json = rpcRequest(request, getPostData(data));
        RemoteAttachment attachment = new RemoteAttachment();
        attachment.setAttachmentId(JsonUtils.getLong(json, "id"));
        attachment.setVersion(new RemoteAttachmentVersion());
        attachment.getVersion().setTitle(JsonUtils.getString(json, "title"));
        attachment.getVersion().setCreated(JsonUtils.getLong(json, "created"));
        return attachment;
    }

    /**
     * Unlike getAttachment, the page id and version go unquoted as numbers. The reply is read as
     * Base64 bytes through rpcRequestForBytes.
     */
    public byte[] getAttachmentData(int byteSize, long pageId, String filename, int versionNumber) throws ClientException, RemoteRestException {
        String request = "/getAttachmentData";
        StringBuilder data = new StringBuilder();
        data.append(pageId);
        data.append(',');
        data.append(CliUtils.doubleQuoteString(filename));
        data.append(',');
        data.append(versionNumber);
        this.byteSize = byteSize;
        byte[] bytes = rpcRequestForBytes(request, getPostData(data));
        return bytes;
    }


    /**
     * Sends a user object with name, full name and email, then the password. The third argument
     * true is added only when sendEmail is set, so the call has two or three arguments. The reply
     * is checked for errors and otherwise ignored.
     */
    public void addUser(RemoteUser user, String pw, boolean sendEmail) throws ClientException, RemoteRestException {
        String request = "/addUser";
        JSONObject json = new JSONObject();
        json.put("name", user.getName());
        json.put("fullname", user.getDisplayName());
        json.put("email", user.getEmail());
        StringBuilder data = new StringBuilder();
        data.append(json.toString());
        data.append(',');
        data.append(CliUtils.doubleQuoteString(pw));
        if(sendEmail) {
          data.append(',');
          data.append("true");
        }
        rpcRequest(request, getPostData(data));
    }

    public boolean removeUser(String username) throws ClientException, RemoteRestException {
    	String request = "/removeUser";
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(username));
        return rpcRequestForBoolean(request, getPostData(data));
	}

    /**
     * Sends only the user object, with the same fields as addUser.
     */
    public boolean editUser(RemoteUser user) throws ClientException, RemoteRestException {
    	String request = "/editUser";
        JSONObject json = new JSONObject();
        json.put("name", user.getName());
        json.put("fullname", user.getDisplayName());
        json.put("email", user.getEmail());
        StringBuilder data = new StringBuilder();
        data.append(json.toString());
        return rpcRequestForBoolean(request, getPostData(data));
	}
	
    public RemoteUser getUser(String name) throws ClientException, RemoteRestException {
    	String request = "/getUser";
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(name));
        // The returned object is not used; the user is built from the parsed response held by the
        // parent helper after this request.
        rpcRequest(request, getPostData(data));
        return new RemoteUser(getResponseJson());
	}

	public List<RemoteUser> getUserList(boolean allUsers, int limit, Pattern pattern) throws ClientException,
			RemoteRestException {
		String request = "/getActiveUsers";
        StringBuilder data = new StringBuilder();
        // True asks for all users rather than only active ones, as the boolean is passed straight
        // through.
        data.append(allUsers ? "true" : "false");
        List<RemoteUser> list = new ArrayList<RemoteUser>();
        JSONArray jsonArray = rpcRequestForJsonArray(request, getPostData(data));
        for(Object obj : jsonArray) {
            if(!(obj instanceof String)) {
				continue;
			}
            String name = (String) obj;
            // A null pattern accepts every name. The pattern must match the whole name, because
            // matches() is used.
            if(pattern != null) {    
            	if(!pattern.matcher(name).matches()) {
            		continue;
            	}
            }
            RemoteUser user = new RemoteUser((String)obj);
            list.add(user);
            // The size check runs after each add, so with limit 3 the loop stops right after the
            // third match.
            if(list.size() >= limit) {
				break;
			}
        }
        return list;
	}
	
	public boolean addProfilePicture(String username, String filename, String contentType, byte[] fileBytes) throws ClientException, RemoteRestException {
        String request = "/addProfilePicture";
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(username));
        data.append(',');
        data.append(CliUtils.doubleQuoteString(filename));
        data.append(',');
        data.append(CliUtils.doubleQuoteString(contentType));
        data.append(',');
        // The picture bytes are Base64-encoded and sent as a quoted string after the user name,
        // file name and content type.
        String fileData = Base64.encodeBase64String(fileBytes);
        data.append(CliUtils.doubleQuoteString(fileData));
		return rpcRequestForBoolean(request, getPostData(data));
	}


	public void addGroup(String name) throws ClientException, RemoteRestException {
        String request = "/addGroup";
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(name));
        rpcRequest(request, getPostData(data));		
	}

	/**
	 * The second argument names another group that is sent along with the group being removed.
	 */
	public void removeGroup(String name, String fallback) throws ClientException, RemoteRestException {
        String request = "/removeGroup";
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(name));
        data.append(',');
        data.append(CliUtils.doubleQuoteString(fallback));
        rpcRequest(request, getPostData(data));			
	}

	public void addUserToGroup(String username, String groupName) throws ClientException, RemoteRestException {
		String request = "/addUserToGroup";
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(username));
        data.append(',');
        data.append(CliUtils.doubleQuoteString(groupName));
        rpcRequest(request, getPostData(data));		
    }

	public void removeUserFromGroup(String username, String groupName) throws ClientException, RemoteRestException {
		String request = "/removeUserFromGroup";
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(username));
        data.append(',');
        data.append(CliUtils.doubleQuoteString(groupName));
        rpcRequest(request, getPostData(data));		
	}

	/**
	 * The content id goes unquoted and is appended as written, so a null id is written as the text
	 * null.
	 */
	public boolean purgeFromTrash(String space, Long contentId) throws ClientException, RemoteRestException {
		String request = "/purgeFromTrash";
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(space));
        data.append(',');
        data.append(contentId);
		return rpcRequestForBoolean(request, getPostData(data));
	}
	
    public boolean emptyTrash(String space) throws ClientException, RemoteRestException {
		String request = "/emptyTrash";
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(space));
		return rpcRequestForBoolean(request, getPostData(data));
	}

    /**
     * Pages through the trash 100 entries at a time, sending the space, start offset and page size
     * on each call.
     */
    public List<RemoteTrash> getTrashList(String space, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        String request = "/getTrashContents";
		List<RemoteTrash> list = new ArrayList<RemoteTrash>();
        int start = 0;
        int max = 100;

        // Fetch the trash contents in chunks until exhausted or the limit is reached
        while(true) {
            StringBuilder data = new StringBuilder();
            CliUtils.appendDoubleQuoteStringWithComma(data, space);
            CliUtils.appendDoubleQuoteStringWithComma(data, Integer.valueOf(start));
            CliUtils.appendDoubleQuoteString(data, Integer.valueOf(max));
            JSONObject json = rpcRequest(request, getPostData(data));

            JSONArray jsonArray = JsonUtils.getJsonArray(JsonUtils.getString(json, "content"));

            // Read before the empty check, so a reply without this field fails even when the page
            // is empty.
            int totalAvailable = JsonUtils.getInteger(json, "totalAvailable");

            // An empty page ends the loop.
            if(jsonArray.size() == 0) {
                break;
            }
            for(Object obj : jsonArray) {
                if(!(obj instanceof JSONObject)) {
                    continue;
                }
                RemoteTrash entry = new RemoteTrash((JSONObject)obj);
                entry.setSpace(new RemoteSpace(space));
                if(pattern == null || pattern.matcher(entry.getTitle()).matches()) {
                    list.add(entry);
                }
                // This only leaves the inner loop; the limit check further down ends the paging.
                if(list.size() >= limit) {
                    break;
                }
            }
            // When totalAvailable is below the page size of 100, no further page is requested. For
            // example, with totalAvailable 40 only the request at start 0 is made.
            if(totalAvailable < max) {
                break;
            }

            if(list.size() >= limit) {
                break;
            }

            // Moves to the next page: 0, then 100, then 200.
            start += max;
        }
        return list;
	}
	
	public boolean addOrRemoveWatchForSpace(String space, boolean addWatch) throws ClientException, RemoteRestException {
		String request = addWatch ? "/watchSpace" : "/removeSpaceWatch";
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(space));
		return rpcRequestForBoolean(request, getPostData(data));
	}
	
	/**
	 * Only adding a watch can target another user: a non-blank user turns /watchPage into
	 * /watchPageForUser with the user as second argument. When removing, the user is ignored.
	 */
	public boolean addOrRemoveWatchForPage(long contentId, String user, boolean addWatch) throws ClientException, RemoteRestException {
		String request = addWatch ? "/watchPage" : "/removePageWatch";
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(Long.toString(contentId)));
        if(addWatch && StringUtils.isNotBlank(user)) {
        	request += "ForUser";
        	data.append(',');
        	data.append(CliUtils.doubleQuoteString(user));
        }
		return rpcRequestForBoolean(request, getPostData(data));
	}
	
	/**
	 * Each watcher object is tagged with the space key. The pattern must match the whole watcher
	 * name, and a null pattern keeps every entry. The limit is checked after each entry.
	 */
	public List<RemoteWatch> getWatchListForSpace(String space, int limit, Pattern pattern) throws ClientException,
			RemoteRestException {
		String request = "/getWatchersForSpace";
        List<RemoteWatch> list = new ArrayList<RemoteWatch>();
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(space));
        JSONArray jsonArray = rpcRequestForJsonArray(request, getPostData(data));

        for(Object obj : jsonArray) {
            if(!(obj instanceof JSONObject)) {
                continue;
            }
            RemoteWatch watch = new RemoteWatch((JSONObject)obj);
            watch.setSpace(space);
            if(pattern == null || pattern.matcher(watch.getName()).matches()) {
                list.add(watch);
            }
            if(list.size() >= limit) {
                break;
            }
        }
        return list;
	}
	
    /**
     * Each watch gets the space key, title and id of the given content, which must have a space.
     * Filtering and the limit work as in getWatchListForSpace.
     */
    public List<RemoteWatch> getWatchListForPage(RemoteContent content, int limit, Pattern pattern) throws ClientException, RemoteRestException {
		String request = "/getWatchersForPage";
        List<RemoteWatch> list = new ArrayList<RemoteWatch>();
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(Long.toString(content.getId())));
        JSONArray jsonArray = rpcRequestForJsonArray(request, getPostData(data));

        for(Object obj : jsonArray) {
            if(!(obj instanceof JSONObject)) {
                continue;
            }
            RemoteWatch watch = new RemoteWatch((JSONObject)obj);
            watch.setSpace(content.getSpace().getKey());
            watch.setTitle(content.getTitle());
            watch.setId(content.getId());
            if(pattern == null || pattern.matcher(watch.getName()).matches()) {
                list.add(watch);
            }
            if(list.size() >= limit) {
                break;
            }
        }
        return list;
	}
	
	/**
	 * Every object in the reply becomes a history entry tied to the given page, with no limit or
	 * filter.
	 */
	public List<RemotePageHistory> getPageHistoryList(RemotePage page) throws ClientException, RemoteRestException {
    	String request = "/getPageHistory";
        List<RemotePageHistory> list = new ArrayList<RemotePageHistory>();
    	StringBuilder data = new StringBuilder();
    	data.append(CliUtils.doubleQuoteString(page.getIdString()));
    	JSONArray jsonArray = rpcRequestForJsonArray(request, getPostData(data));
        for(Object obj : jsonArray) {
            if(!(obj instanceof JSONObject)) {
				continue;
			}
            RemotePageHistory pageHistory = new RemotePageHistory(page, (JSONObject)obj);
            list.add(pageHistory);
        }
        return list;
	}

	/**
	 * Removes one version picked by its number on the given content; both values are sent as
	 * quoted strings.
	 */
	public boolean removePageVersion(long contentId, int version) throws ClientException, RemoteRestException {
		String request = "/removePageVersionByVersion";
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(Long.toString(contentId)));
        data.append(',');
        data.append(CliUtils.doubleQuoteString(Integer.toString(version)));
		return rpcRequestForBoolean(request, getPostData(data));
	}

	/**
	 * Removes a version by its own id, sent as a single quoted string.
	 */
	public boolean removePageVersionById(long id) throws ClientException, RemoteRestException {
		String request = "/removePageVersionById";
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(Long.toString(id)));
		return rpcRequestForBoolean(request, getPostData(data));
	}

	/**
	 * Sends one object with the comment id, the id of its container as pageId, and the new text.
	 * The comment must have a container. The reply is only checked for errors.
	 */
	public void editComment(RemoteContent commentToEdit, String newValue) throws ClientException, RemoteRestException {
		String request = "/editComment";
		JSONObject json = new JSONObject();
		json.put("id", commentToEdit.getId());
		json.put("pageId", commentToEdit.getContainer().getId());
		json.put("content", newValue);

		StringBuilder data = new StringBuilder();
        data.append(json.toString());

    	rpcRequest(request, getPostData(data));
	}
	
	/**
	 * The third argument is always an empty string. The fourth is an options object that asks for
	 * the clean style when doClean is set and is empty otherwise. The raw rendered body is
	 * returned.
	 */
	public String renderContent(String spaceKey, long contentId, boolean doClean) throws ClientException, RemoteRestException {
		String request = "/renderContent";
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(spaceKey));
        data.append(',');
        data.append(CliUtils.doubleQuoteString(Long.toString(contentId)));
        data.append(',');
        data.append(CliUtils.doubleQuoteString(""));
        data.append(',');
        data.append(doClean ? "{\"style\": \"clean\"}" : "{}");
        return rpcRequestForString(request, getPostData(data));
	}
	
	/**
	 * Arguments are the page to move, the reference page and the position, all as quoted strings.
	 */
	public boolean movePage(long sourceId, long targetId, String position) throws ClientException, RemoteRestException {
		String request = "/movePage";
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(Long.toString(sourceId)));
        data.append(',');
        data.append(CliUtils.doubleQuoteString(Long.toString(targetId)));
        data.append(',');
        data.append(CliUtils.doubleQuoteString(position));
		return rpcRequestForBoolean(request, getPostData(data));
	}

	public boolean movePageToTopLevel(long pageId, String spaceKey) throws ClientException, RemoteRestException {
		String request = "/movePageToTopLevel";
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(Long.toString(pageId)));
        data.append(',');
        data.append(CliUtils.doubleQuoteString(spaceKey));
		return rpcRequestForBoolean(request, getPostData(data));
	}
	
	/**
	 * The export flag is sent as a quoted true or false. The string result comes back with JSON
	 * quotes, which are stripped before it is returned.
	 */
	public String exportSpace(String spaceKey, String exportType, boolean exportAll) throws ClientException, RemoteRestException {
		String request = "/exportSpace";
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(spaceKey));
        data.append(',');
        data.append(CliUtils.doubleQuoteString(exportType));
        data.append(',');
        data.append(CliUtils.doubleQuoteString(exportAll ? "true" : "false"));
		return CliUtils.stripQuotes(rpcRequestForString(request, getPostData(data)), '"');
	}

	/**
	 * Same quoting and stripping as exportSpace, with the attachments flag as the only argument.
	 */
	public String exportSite(boolean exportAttachments) throws ClientException, RemoteRestException {
		String request = "/exportSite";
        StringBuilder data = new StringBuilder();
        data.append(CliUtils.doubleQuoteString(exportAttachments ? "true" : "false"));
		return CliUtils.stripQuotes(rpcRequestForString(request, getPostData(data)), '"');
	}
    
    /**
     * Treats the value as milliseconds since the epoch and loads it into a Calendar in the default
     * time zone; returns null when the key is absent.
     */
    protected Calendar getCalendar(JSONObject json, String key) {
        Long value = JsonUtils.getLongOrNull(json, key);
        if(value != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(value);
            return calendar;
        }
        return null;
    }
    
    
}
