/*
 * Wraps the server's JSON-RPC service as one typed Java method per remote operation, covering
 * spaces, permissions, labels, attachments, users, groups, trash, watches, page history, rendering
 * and export. Each public method builds a comma-separated list of positional arguments in a
 * StringBuilder. It wraps that list into a JSON array with getPostData, then hands it to one of
 * the rpcRequest variants together with a "/methodName" path. Those variants set the post data,
 * send the POST through the inherited makeRequest, check the response for a remote error, and
 * return JSON, an array, a boolean or raw text. The response is held in inherited state, so each
 * call replaces the previous response, and getUser reads that state back right after its request.
 */
package org.ellaria.confluence.cli.helpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.ServerInfo;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;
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
 * Adds no transport of its own: it only formats argument arrays and interprets responses, relying
 * on DefaultRequestHelper for post data, request execution and response storage.
 */
public class RpcRequestHelper extends DefaultRequestHelper {

    final boolean localDebug = false;

    /**
     * Kept with its concrete type, separate from the one given to the superclass, so that
     * addPersonalSpace can reach getSpaceHelper to re-read the created space.
     */
    protected final ConfluenceClient client;
    protected ServerInfo serverInfo;

    /**
     * Service path passed to the superclass by the one-argument constructor; each method name is
     * appended to it as the request path.
     */
    public static final String DEFAULT_SERVICE = "/rpc/json-rpc/confluenceservice-v2";
    public static final String PDF_SERVICE = "/rpc/json-rpc/pdfexport";

    // Prefix of remote error messages that is stripped before reporting
    protected static final String MESSAGE_REMOVE = "The application was unable to serve your request: com.atlassian.confluence.rpc.RemoteException:";

    /**
     * POST is required because every call carries its arguments as a JSON array in the request
     * body rather than in the URL.
     */
    public RpcRequestHelper(final ConfluenceClient client, final String service) {
        super(client, service);
        this.client = client;
        setRequestType(RequestType.POST);
    }

    /**
     * Targets the default RPC service; pass PDF_SERVICE or another path to the two-argument
     * constructor for a different endpoint.
     */
    public RpcRequestHelper(final ConfluenceClient client) {
        this(client, DEFAULT_SERVICE);
    }

    // Centralized handling for all of the RPC methods
    public JSONObject rpcRequest(final String request, final String postData)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // Post data must be set before makeRequest, because the request sends whatever body is
        // current at that moment; a stale body from an earlier call would otherwise be reused.
        setPostData(postData);
        makeRequest(request);
        return getJsonWithErrorHandling();
    }

    // Variations of the rpcRequest method based upon what the expected return type will be
    protected JSONArray rpcRequestForJsonArray(final String request, final String postData)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // Returns null rather than an array when the server answers with a non-error JSON object.
        setPostData(postData);
        makeRequest(request);
        return getJsonArrayWithErrorHandling();
    }

    // This is a little different from rpcRequest in that we expect a boolean value returned
    protected boolean rpcRequestForBoolean(final String request, final String postData)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        setPostData(postData);
        makeRequest(request);
        // The parsed JSON is discarded here; the call exists only to throw on a remote error
        // before the raw text is read. Any response other than the bare text true, after trimming,
        // gives false, so "false", an empty body or a JSON object all map to false.
        getJsonWithErrorHandling();
        return getResponseData().trim().equals("true") ? true : false;
    }

    // Sometimes the RPC method just returns raw data (i.e. - a render result).  No JSON.
    protected String rpcRequestForString(final String request, final String postData)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        setPostData(postData);
        makeRequest(request);
        // Called only to raise remote errors; the raw response text is returned unchanged, whether
        // or not it is JSON.
        getJsonWithErrorHandling();
        return getResponseData();
    }

    // This just wraps the postData string passed in with array information.
    protected String getPostData(final StringBuilder sb) {
        // Turns positional arguments into a JSON-RPC parameter array, e.g. the builder text
        // "KEY",10 becomes ["KEY",10]. An empty builder is returned as an empty string with no
        // brackets, so a method with no arguments sends no array at all.
        if (sb.length() > 0) {
            sb.insert(0, "[");
            sb.append("]");
        }

        return sb.toString();
    }

    protected JSONObject getJsonWithErrorHandling()
            throws CliClient.ClientException, CliClient.RemoteRestException {
        JSONObject json = null;

        // Validate the json
        json = JsonUtils.getJsonOrNull(getResponseData());
        if (json != null) {
            // This will look like this:
            //    { "id":null,
            //      "result":null,
            //      "error":{
            //        "code":0,
            //        "message":"The application was unable to serve your request: com.atlassian.confluence.rpc.RemoteException:There is no content with id: 1",
            //        "name":"xmlrpc.helma.org"
            //     }
            //   }
            final String message = JsonUtils.getStringOrNull(json, new String[]{"error", "message"});
            if (null != message) {
                // Only the error message is used; code and name are ignored. With the sample
                // above, everything up to and including "RemoteException:" is removed and the
                // caller sees "There is no content with id: 1".
                final String cleaned = message.replace(MESSAGE_REMOVE, "").trim();
                throw new CliClient.RemoteRestException(cleaned);
            }
        }
        // Returns null for non-object responses and the parsed object for successful object
        // responses.
        return json;
    }

    protected JSONArray getJsonArrayWithErrorHandling()
            throws CliClient.ClientException, CliClient.RemoteRestException {
        JSONArray arr = null;

        // Runs first so that an error object throws instead of being treated as a missing array.
        final JSONObject json = getJsonWithErrorHandling();

        // A JSON object response means there is no array
        if (json != null) {
            return arr;
        }

        // Reached only when the response did not parse as a JSON object, so the body is parsed a
        // second time, now as an array.
        arr = JsonUtils.getJsonArray(getResponseData());

        return arr;
    }

    /* Space related methods and associated helpers */
    public RemoteSpace addPersonalSpace(final String key, final String name, final String description)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/addPersonalSpace";

        // The space is described by a JSON object, which goes first in the argument array,
        // followed by the key as a separate quoted string.
        final JSONObject userObject = new JSONObject();
        userObject.put("key", key);
        userObject.put("name", name);
        userObject.put("description", description);

        final StringBuilder sb = new StringBuilder();
        sb.append(userObject.toString());
        sb.append(",");
        sb.append(CliUtils.doubleQuoteString(key));

        final JSONObject json = rpcRequest(request, getPostData(sb));

        // Makes a second round trip: only the key is read from the creation result, and the full
        // space is fetched again through the client's space helper.
        final RemoteSpace remoteSpace = client.getSpaceHelper().getRemoteSpace(JsonUtils.getString(json, "key"));

        return remoteSpace;
    }

    public boolean addOrRemovePermissionToSpace(final String space,
                                                final String permission,
                                                final String userOrGroup,
                                                final boolean add)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // A blank user or group selects the anonymous variant, which takes only permission and
        // space, so the principal argument is also left out below.
        final boolean anon = StringUtils.isBlank(userOrGroup);
        String request = anon ? "/addAnonymousPermissionToSpace" : "/addPermissionToSpace";
        if (!add) {
            // Derives the removal method names, e.g. /addPermissionToSpace becomes
            // /removePermissionFromSpace and /addAnonymousPermissionToSpace becomes
            // /removeAnonymousPermissionFromSpace.
            request = request.replace("add", "remove").replace("To", "From");
        }

        // Argument order is permission, then the optional principal, then the space key last.
        final StringBuilder sb = new StringBuilder();
        sb.append(CliUtils.doubleQuoteString(permission));
        sb.append(",");
        if (!anon) {
            sb.append(CliUtils.doubleQuoteString(userOrGroup));
            sb.append(",");
        }
        sb.append(CliUtils.doubleQuoteString(space));

        return rpcRequestForBoolean(request, getPostData(sb));
    }

    public boolean removeAllPermissionsForGroup(final String group)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/removeAllPermissionsForGroup";

        final StringBuilder sb = new StringBuilder();
        sb.append(CliUtils.doubleQuoteString(group));

        return rpcRequestForBoolean(request, getPostData(sb));
    }

    public List<String> getPermissions(final String space, final String principal)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // Without a principal the space's permissions are requested; with one, the permissions of
        // that user in the space are requested, taking space then principal.
        final String request = StringUtils.isBlank(principal) ? "/getPermissions" : "/getPermissionsForUser";

        final StringBuilder sb = new StringBuilder();
        sb.append(CliUtils.doubleQuoteString(space));
        if (StringUtils.isNotBlank(principal)) {
            sb.append(",");
            sb.append(CliUtils.doubleQuoteString(principal));
        }

        final JSONArray arr = rpcRequestForJsonArray(request, getPostData(sb));

        final List<String> permissionsList = new ArrayList<String>();
        // Entries that are not strings are skipped silently rather than failing the call.
        for (final Object obj : arr) {
            if (obj instanceof String) {
                permissionsList.add((String) obj);
            }
        }

        return permissionsList;
    }

    /* Page permissions with the user holding the lock and the lock type */
    public List<RemotePermission> getPagePermissions(final RemoteContent page)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/getPagePermissions";

        final StringBuilder sb = new StringBuilder();
        // The page id is sent as a quoted string, not as a number.
        sb.append(CliUtils.doubleQuoteString(page.getIdString()));

        final List<RemotePermission> permissionsList = new ArrayList<RemotePermission>();

        final JSONArray arr = rpcRequestForJsonArray(request, getPostData(sb));
        for (final Object obj : arr) {
            if (obj instanceof JSONObject) {
                // Each permission entry is tied back to the page it was requested for, carrying
                // only the lock holder and lock type from the response.
                final RemotePermission perm = new RemotePermission(page);
                perm.setLockedBy(JsonUtils.getStringOrNull((JSONObject) obj, "lockedBy"));
                perm.setLockType(JsonUtils.getStringOrNull((JSONObject) obj, "lockType"));
                permissionsList.add(perm);
            }
        }

        return permissionsList;
    }

    public List<String> getSpaceLevelPermissions()
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/getSpaceLevelPermissions";

        final List<String> arrList = new ArrayList<String>();

        // Takes no arguments, so null post data is sent instead of going through getPostData.
        final JSONArray arr = rpcRequestForJsonArray(request, null);
        for (final Object obj : arr) {
            if (obj instanceof String) {
                arrList.add((String) obj);
            }
        }

        return arrList;
    }

    /* Content permissions of a permission set, each with userName, groupName and type */
    public RemoteContentPermissionSet getContentPermissionSet(final long contentId, final String permissionSet)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/getContentPermissionSet";

        final StringBuilder sb = new StringBuilder();
        // The numeric content id is sent as a quoted string, followed by the permission set name.
        sb.append(CliUtils.doubleQuoteString(Long.toString(contentId)));
        sb.append(",");
        sb.append(CliUtils.doubleQuoteString(permissionSet));


        final List<RemoteContentPermission> permissionsList = new ArrayList<RemoteContentPermission>();

        // The result holds contentPermissions as a JSON string of groupName, type and userName entries
        final JSONObject json = rpcRequest(request, getPostData(sb));
        // The contentPermissions field arrives as a string containing JSON, so it is read as a
        // string and then parsed a second time into an array.
        final JSONArray arr = JsonUtils.getJsonArray(JsonUtils.getString(json, "contentPermissions"));
        for (final Object obj : arr) {
            if (obj instanceof JSONObject) {
                final RemoteContentPermission perm = new RemoteContentPermission();
                perm.setGroupName(JsonUtils.getStringOrNull((JSONObject) obj, "groupName"));
                perm.setType(JsonUtils.getStringOrNull((JSONObject) obj, "type"));
                perm.setUserName(JsonUtils.getStringOrNull((JSONObject) obj, "userName"));
                permissionsList.add(perm);
            }
        }

        // The list is copied into an array of exactly its size because the permission set object
        // holds an array, not a list.
        RemoteContentPermission[] remoteContentPermissions = new RemoteContentPermission[permissionsList.size()];
        remoteContentPermissions = permissionsList.toArray(remoteContentPermissions);
        final RemoteContentPermissionSet contentPermissionSet = new RemoteContentPermissionSet();
        contentPermissionSet.setContentPermissions(remoteContentPermissions);

        return contentPermissionSet;
    }

    /* Sets the content permissions read by getContentPermissionSet */
    public boolean setContentPermissions(final long contentId, final String permissionSet, final RemoteContentPermission[] remoteContentPermissions)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/setContentPermissions";

        final JSONArray permArr = new JSONArray();
        // Each entry is written with the same three keys that getContentPermissionSet reads, so a
        // set read there can be sent back here unchanged; an empty input array sends [] as the
        // third argument.
        for (final RemoteContentPermission entry : remoteContentPermissions) {
            final JSONObject permObject = new JSONObject();
            permObject.put("groupName", entry.getGroupName());
            permObject.put("type", entry.getType());
            permObject.put("userName", entry.getUserName());
            permArr.add(permObject);
        }

        final StringBuilder sb = new StringBuilder();
        sb.append(CliUtils.doubleQuoteString(Long.toString(contentId)));
        sb.append(",");
        sb.append(CliUtils.doubleQuoteString(permissionSet));
        sb.append(",");
        // Appended as raw JSON, not quoted, so the server receives a nested array as the third
        // positional argument.
        sb.append(permArr.toString());

        return rpcRequestForBoolean(request, getPostData(sb));
    }

    /* Label methods and helpers */
    public boolean addLabelToSpace(final String space, final String label, final boolean add)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        String request = "/addLabelByNameToSpace";
        if (!add) {
            // With add false the method becomes /removeLabelByNameFromSpace; both variants take
            // the label first and the space key second.
            request = request.replace("add", "remove").replace("To", "From");
        }

        final StringBuilder sb = new StringBuilder();
        sb.append(CliUtils.doubleQuoteString(label));
        sb.append(",");
        sb.append(CliUtils.doubleQuoteString(space));

        return rpcRequestForBoolean(request, getPostData(sb));
    }

    /**
     * labelOrContent is used directly as the remote method name after a slash, so the caller
     * chooses which label or content listing is called.
     */
    public List<String> getLabelList(final String labelOrContent, final String label, final String space, final int max)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // Example return from rpc
        // { "id":1290307348,
        //   "name":"Test",
        //   "owner":{ "key":"TEST" },
        //   "url":"/display/TEST/Test"
        // }
        final List<String> labelList = new ArrayList<String>();

        final StringBuilder sb = new StringBuilder();

        // Blank label or space arguments are left out entirely rather than sent empty, so the
        // positional arguments shift. For example, label "x", a blank space and max 10 send
        // ["x",10], and all blank send [10].
        if (StringUtils.isNotBlank(label)) {
            sb.append(CliUtils.doubleQuoteString(label));
            sb.append(",");
        }

        if (StringUtils.isNotBlank(space)) {
            sb.append(CliUtils.doubleQuoteString(space));
            sb.append(",");
        }

        // The maximum is always last and is sent as an unquoted number.
        sb.append(max);

        final JSONArray arr = rpcRequestForJsonArray("/" + labelOrContent, getPostData(sb));

        for (final Object obj : arr) {
            if (obj instanceof JSONObject) {
                final RemoteLabel remoteLabel = new RemoteLabel((JSONObject) obj);
                // Only the label name is kept from each returned object; id, owner and url are
                // dropped.
                labelList.add(remoteLabel.getName());
            }
        }

        return labelList;
    }

    /* Attachment related methods and associated helpers */
    public RemoteAttachment getAttachment(final String containerName, final String contentName, final String versionStr)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/getAttachment";

        final StringBuilder sb = new StringBuilder();
        sb.append(CliUtils.doubleQuoteString(containerName));
        sb.append(",");
        sb.append(CliUtils.doubleQuoteString(contentName));
        sb.append(",");
        // The version is passed through as a quoted string exactly as the caller supplied it.
        sb.append(CliUtils.doubleQuoteString(versionStr));

        final JSONObject json = rpcRequest(request, getPostData(sb));

        final RemoteAttachment attachment = new RemoteAttachment();
        // Only the id, title and creation time are mapped; created is read as a long, and all
        // other attachment fields stay unset.
        attachment.setAttachmentId(JsonUtils.getLong(json, "id"));
        attachment.setVersion(new RemoteAttachmentVersion());
        attachment.getVersion().setTitle(JsonUtils.getString(json, "title"));
        attachment.getVersion().setCreated(JsonUtils.getLong(json, "created"));

        return attachment;
    }

    /* User helpers */
    public void addUser(final RemoteUser remoteUser, final String password, final boolean notify)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        final String request = "/addUser";
        // The user's display name is sent under the key fullname; the user object is the first
        // argument and the password the second.
        final JSONObject json = new JSONObject();
        json.put("name", remoteUser.getName());
        json.put("fullname", remoteUser.getDisplayName());
        json.put("email", remoteUser.getEmail());

        final StringBuilder sb = new StringBuilder();
        sb.append(json.toString());

        sb.append(",");
        sb.append(CliUtils.doubleQuoteString(password));

        // The notify flag is sent only when true, as a third unquoted argument; when false the
        // argument is omitted rather than sent as false.
        if (notify) {
            sb.append(",");
            sb.append("true");
        }

        // Nothing is returned; failure is reported only through the exception raised on a remote
        // error.
        rpcRequest(request, getPostData(sb));
    }

    public boolean removeUser(final String userName)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/removeUser";

        final StringBuilder sb = new StringBuilder();

        sb.append(CliUtils.doubleQuoteString(userName));

        return rpcRequestForBoolean(request, getPostData(sb));
    }

    public boolean editUser(final RemoteUser remoteUser)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/editUser";

        // Sends the same three user fields as addUser, as the only argument.
        final JSONObject json = new JSONObject();
        json.put("name", remoteUser.getName());
        json.put("fullname", remoteUser.getDisplayName());
        json.put("email", remoteUser.getEmail());

        final StringBuilder sb = new StringBuilder();
        sb.append(json.toString());

        return rpcRequestForBoolean(request, getPostData(sb));
    }

    public RemoteUser getUser(final String userName)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/getUser";

        final StringBuilder sb = new StringBuilder();
        sb.append(CliUtils.doubleQuoteString(userName));
        // The returned object is ignored; the request is made for its error check, and the user is
        // then built from the response that the superclass stored for this call.
        rpcRequest(request, getPostData(sb));

        return new RemoteUser(getResponseJsonLegacy());
    }

    public List<RemoteUser> getUserList(final boolean includeDeactivatedUsers, final int maxReturned, final Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/getActiveUsers";

        final StringBuilder sb = new StringBuilder();
        // The flag goes unquoted as a JSON boolean, and it is the only argument.
        sb.append(includeDeactivatedUsers ? "true" : "false");

        final List<RemoteUser> userList = new ArrayList<RemoteUser>();

        // This actually just returns a list of user name strings.
        final JSONArray arr = rpcRequestForJsonArray(request, getPostData(sb));
        for (final Object obj : arr) {
            if (obj instanceof String) {
                final String userName = (String) obj;
                // The pattern must match the whole user name; a null pattern keeps every name.
                if ((pattern != null) && !pattern.matcher(userName).matches()) {
                    continue;
                }

                final RemoteUser remoteUser = new RemoteUser((String) obj);
                userList.add(remoteUser);

                // The limit is checked only after a user is added, so at least one matching user
                // is returned even when maxReturned is 0 or negative; with maxReturned 0 the first
                // match is added, the size becomes 1, which is at least 0, and the loop ends.
                if (userList.size() >= maxReturned) {
                    break;
                }
            }
        }

        return userList;
    }

    // Add a profile picture image
    // The binary image data is sent Base64 encoded
    public boolean addProfilePicture(final String userName, final String fileName, final String mimeType, final byte[] binaryData)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/addProfilePicture";

        final StringBuilder sb = new StringBuilder();
        sb.append(CliUtils.doubleQuoteString(userName));
        sb.append(",");
        sb.append(CliUtils.doubleQuoteString(fileName));
        sb.append(",");
        sb.append(CliUtils.doubleQuoteString(mimeType));
        sb.append(",");
        // The image bytes travel as a Base64 string inside the JSON argument array, after the user
        // name, file name and MIME type.
        final String encodedData = Base64.encodeBase64String(binaryData);
        sb.append(CliUtils.doubleQuoteString(encodedData));

        return rpcRequestForBoolean(request, getPostData(sb));
    }

    /* Add a group */
    public void addGroup(final String group)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/addGroup";

        final StringBuilder sb = new StringBuilder();
        sb.append(CliUtils.doubleQuoteString(group));
        rpcRequest(request, getPostData(sb));
    }

    public void removeGroup(final String group, final String defaultGroup)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/removeGroup";

        final StringBuilder sb = new StringBuilder();
        sb.append(CliUtils.doubleQuoteString(group));
        sb.append(",");
        // The second argument names the group passed as defaultGroup alongside the removed group.
        sb.append(CliUtils.doubleQuoteString(defaultGroup));
        rpcRequest(request, getPostData(sb));
    }

    /* Add a user to a group*/
    public void addUserToGroup(final String userName, final String group)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/addUserToGroup";

        final StringBuilder sb = new StringBuilder();
        sb.append(CliUtils.doubleQuoteString(userName));
        sb.append(",");
        sb.append(CliUtils.doubleQuoteString(group));
        // Argument order is user name first and group second, as in removeUserFromGroup.
        rpcRequest(request, getPostData(sb));
    }

    /* Remove a user from a group*/
    public void removeUserFromGroup(final String userName, final String group)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/removeUserFromGroup";

        final StringBuilder sb = new StringBuilder();
        sb.append(CliUtils.doubleQuoteString(userName));
        sb.append(",");
        sb.append(CliUtils.doubleQuoteString(group));
        rpcRequest(request, getPostData(sb));
    }

    /* Trash methods and helpers */
    public boolean purgeFromTrash(final String space, final Long trashId)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/purgeFromTrash";

        final StringBuilder sb = new StringBuilder();
        sb.append(CliUtils.doubleQuoteString(space));
        sb.append(",");
        // The trash id is appended unquoted as a number; a null Long would be written as the text
        // null.
        sb.append(trashId);
        return rpcRequestForBoolean(request, getPostData(sb));
    }

    public boolean emptyTrash(final String space)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/emptyTrash";

        final StringBuilder sb = new StringBuilder();
        sb.append(CliUtils.doubleQuoteString(space));

        return rpcRequestForBoolean(request, getPostData(sb));
    }

    public List<RemoteTrash> getTrashList(final String spaceKey, final int maxReturned, final Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/getTrashContents";
        // Paging state: offset advances by the page size of 100 on each pass until a stop
        // condition is met.
        int offset = 0;
        final int max = 100;

        final List<RemoteTrash> trashList = new ArrayList<RemoteTrash>();

        // The parameters for this method are String spaceKey, int startTrashContent, int maxResults
        // Results are fetched in chunks of 100
        do {
            final StringBuilder sb = new StringBuilder();
            // Arguments per page are the space key, the start offset and the page size.
            CliUtils.appendDoubleQuoteStringWithComma(sb, spaceKey);
            CliUtils.appendDoubleQuoteStringWithComma(sb, offset);
            CliUtils.appendDoubleQuoteString(sb, max);

            final JSONObject json = rpcRequest(request, getPostData(sb));
            // The response is an object whose content field is a string holding a JSON array, so
            // it is parsed again, next to a totalAvailable count.
            final JSONArray arr = JsonUtils.getJsonArray(JsonUtils.getString(json, "content"));
            final int totalAvailable = JsonUtils.getInteger(json, "totalAvailable");

            // An empty page ends the loop, which also stops paging when offset has passed the end.
            if (arr.size() == 0) {
                break;
            }

            for (Object obj : arr) {
                if (obj instanceof JSONObject) {
                    final RemoteTrash trash = new RemoteTrash((JSONObject) obj);
                    // Each entry gets a space object built only from the requested key, not a
                    // fully loaded space.
                    trash.setSpace(new RemoteSpace(spaceKey));
                    // The pattern is matched against the whole item title; a null pattern keeps
                    // everything.
                    if ((pattern == null) || (pattern.matcher(trash.getTitle()).matches())) {
                        trashList.add(trash);
                    }
                    if (trashList.size() >= maxReturned) {
                        // Leaves only the inner loop; the outer check below then sees the full
                        // list and stops paging.
                        break;
                    }
                }
            }

            // Stops when the server reports fewer than one page in total, or when enough items are
            // collected. Otherwise it keeps paging until a page comes back empty. For example,
            // with totalAvailable 250 and maxReturned 1000, pages are read at offsets 0, 100 and
            // 200, and the read at 300 returns nothing and ends the loop.
            if ((totalAvailable < max) || (trashList.size() >= maxReturned)) {
                break;
            }

            offset += max;

        } while (true);

        return trashList;
    }

    /* Watch or unwatch a space */
    public boolean addOrRemoveWatchForSpace(final String space, final boolean add)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // Watching and unwatching use different method names but take the same single space key
        // argument.
        final String request = add ? "/watchSpace" : "/removeSpaceWatch";

        final StringBuilder sb = new StringBuilder();
        sb.append(CliUtils.doubleQuoteString(space));

        return rpcRequestForBoolean(request, getPostData(sb));
    }

    /* Watch or unwatch a page*/
    public boolean addOrRemoveWatchForPage(final long pageId, final String targetUser, final boolean add)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        String request = add ? "/watchPage" : "/removePageWatch";

        final StringBuilder sb = new StringBuilder();
        sb.append(CliUtils.doubleQuoteString(Long.toString(pageId)));

        // A watch for another user is only supported when adding
        if (add && StringUtils.isNotBlank(targetUser)) {
            // Adding for another user switches to /watchPageForUser, with the user name as the
            // second argument; on removal targetUser is ignored and the current user's watch is
            // removed.
            request += "ForUser";
            sb.append(",");
            sb.append(CliUtils.doubleQuoteString(targetUser));
        }

        return rpcRequestForBoolean(request, getPostData(sb));
    }

    /* Watch  getWatchListForSpace, getWatchListForPages */
    public List<RemoteWatch> getWatchListForSpace(final String space, final int maxReturned, final Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/getWatchersForSpace";

        final List<RemoteWatch> watchList = new ArrayList<RemoteWatch>();

        final StringBuilder sb = new StringBuilder();
        sb.append(CliUtils.doubleQuoteString(space));

        final JSONArray arr = rpcRequestForJsonArray(request, getPostData(sb));
        for (final Object obj : arr) {
            if (obj instanceof JSONObject) {
                final RemoteWatch watch = new RemoteWatch((JSONObject) obj);
                watch.setSpace(space);
                // The pattern is matched against the whole watcher name; the space key is copied
                // onto each watch because the response does not set it here.
                if ((pattern == null) || pattern.matcher(watch.getName()).matches()) {
                    watchList.add(watch);
                }
                // The limit check runs for every returned object, matched or not. So with
                // maxReturned 0 the loop ends after the first object, returning one watch if it
                // matched and none otherwise.
                if (watchList.size() >= maxReturned) {
                    break;
                }
            }
        }

        return watchList;
    }

    public List<RemoteWatch> getWatchListForPage(final RemoteContent page, final int maxReturned, final Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/getWatchersForPage";

        final List<RemoteWatch> watchList = new ArrayList<RemoteWatch>();

        final StringBuilder sb = new StringBuilder();
        // Uses getId rather than getIdString, converted to a quoted string, so the same id format
        // is sent as elsewhere.
        sb.append(CliUtils.doubleQuoteString(Long.toString(page.getId())));

        final JSONArray arr = rpcRequestForJsonArray(request, getPostData(sb));
        for (final Object obj : arr) {
            if (obj instanceof JSONObject) {
                final RemoteWatch watch = new RemoteWatch((JSONObject) obj);
                // Space key, title and id are copied from the page onto each watch so results can
                // be reported without further lookups; the filter and limit behave as in
                // getWatchListForSpace.
                watch.setSpace(page.getSpace().getKey());
                watch.setTitle(page.getTitle());
                watch.setId(page.getId());
                if ((pattern == null) || pattern.matcher(watch.getName()).matches()) {
                    watchList.add(watch);
                }
                if (watchList.size() >= maxReturned) {
                    break;
                }
            }
        }

        return watchList;
    }

    // History methods and helpers
    public List<RemotePageHistory> getPageHistoryList(final RemotePage page)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/getPageHistory";

        final List<RemotePageHistory> pageHistoryList = new ArrayList<RemotePageHistory>();

        final StringBuilder sb = new StringBuilder();
        sb.append(CliUtils.doubleQuoteString(page.getIdString()));

        final JSONArray arr = rpcRequestForJsonArray(request, getPostData(sb));
        for (final Object obj : arr) {
            if (obj instanceof JSONObject) {
                // Each history entry keeps a reference to the page it belongs to; non-object
                // entries are skipped.
                final RemotePageHistory history = new RemotePageHistory(page, (JSONObject) obj);
                pageHistoryList.add(history);
            }
        }
        return pageHistoryList;
    }

    public boolean removePageVersion(final long pageId, final int version)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/removePageVersionByVersion";

        final StringBuilder sb = new StringBuilder();
        sb.append(CliUtils.doubleQuoteString(Long.toString(pageId)));
        sb.append(",");
        // The version number is sent as a quoted string after the quoted page id.
        sb.append(CliUtils.doubleQuoteString(Integer.toString(version)));

        return rpcRequestForBoolean(request, getPostData(sb));
    }

    public boolean removePageVersionById(final long versionId)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/removePageVersionById";

        final StringBuilder sb = new StringBuilder();
        // Removes by the version's own id rather than by page id and version number.
        sb.append(CliUtils.doubleQuoteString(Long.toString(versionId)));

        return rpcRequestForBoolean(request, getPostData(sb));
    }

    // Content related methods and helpers
    public void editComment(final RemoteContent comment, final String content)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/editComment";

        final JSONObject json = new JSONObject();
        // The comment object carries its own id, the id of the content that holds it as pageId,
        // and the new body; it is the only argument.
        json.put("id", comment.getId());
        json.put("pageId", comment.getContainer().getId());
        json.put("content", content);

        final StringBuilder sb = new StringBuilder();
        sb.append(json.toString());

        rpcRequest(request, getPostData(sb));
    }

    // Render related methods and helpers
    public String renderContent(final String space, final long pageId, final boolean clean)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/renderContent";
        // Sent as the third argument, between the page id and the options object.
        final String id = "";

        final StringBuilder sb = new StringBuilder();
        sb.append(CliUtils.doubleQuoteString(space));
        sb.append(",");
        sb.append(CliUtils.doubleQuoteString(Long.toString(pageId)));
        sb.append(",");
        sb.append(CliUtils.doubleQuoteString(id));
        sb.append(",");
        // Optionally request the clean render style
        sb.append(clean ? "{\"style\": \"clean\"}" : "{}");

        // Returns the rendered output as raw response text, not parsed as JSON.
        return rpcRequestForString(request, getPostData(sb));
    }

    /* Move a page before or after another page*/
    public boolean movePage(final long movingPageId, final long targetPageId, final String position)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/movePage";

        final StringBuilder sb = new StringBuilder();
        sb.append(CliUtils.doubleQuoteString(Long.toString(movingPageId)));
        sb.append(",");
        sb.append(CliUtils.doubleQuoteString(Long.toString(targetPageId)));
        sb.append(",");
        // The position string is passed through unchanged; movePage does not check its value.
        sb.append(CliUtils.doubleQuoteString(position));

        return rpcRequestForBoolean(request, getPostData(sb));
    }

    /* Move a page to top level */
    public boolean movePageToTopLevel(final long pageId, final String space)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/movePageToTopLevel";

        final StringBuilder sb = new StringBuilder();
        sb.append(CliUtils.doubleQuoteString(Long.toString(pageId)));
        sb.append(",");
        sb.append(CliUtils.doubleQuoteString(space));

        return rpcRequestForBoolean(request, getPostData(sb));
    }


    /* Returns the response with surrounding quotes stripped */
    public String exportSpace(final String space, final String exportType, final boolean exportAll)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/exportSpace";

        final StringBuilder sb = new StringBuilder();
        sb.append(CliUtils.doubleQuoteString(space));
        sb.append(",");
        sb.append(CliUtils.doubleQuoteString(exportType));
        sb.append(",");
        // The flag goes as the quoted string "true" or "false" rather than as a JSON boolean.
        sb.append(CliUtils.doubleQuoteString(exportAll ? "true" : "false"));

        // The response is a JSON string literal, so its surrounding double quotes are removed,
        // e.g. "abc" becomes abc.
        return CliUtils.stripQuotes(rpcRequestForString(request, getPostData(sb)), '\"');
    }

    public String exportSite(final boolean exportAttachments)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        final String request = "/exportSite";

        final StringBuilder sb = new StringBuilder();
        // Same quoting and response handling as exportSpace, with the attachments flag as the only
        // argument.
        sb.append(CliUtils.doubleQuoteString(exportAttachments ? "true" : "false"));

        return CliUtils.stripQuotes(rpcRequestForString(request, getPostData(sb)), '\"');
    }

    // Converts a millisecond value from the response into a Calendar
    protected Calendar getCalendar(final JSONObject json, final String key) {
        // Returns null when the key is absent; otherwise the value is treated as epoch
        // milliseconds in a Calendar for the default time zone and locale.
        final Long val = JsonUtils.getLongOrNull(json, key);
        if (val != null) {
            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(val);
            return cal;
        }
        return null;
    }
}
