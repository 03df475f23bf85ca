package org.ellaria.confluence.cli.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.objects.TrackingSets;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.ContentIdentifier;
import org.ellaria.confluence.cli.objects.RemoteContent;
import org.ellaria.confluence.cli.objects.RemoteContentPermission;
import org.ellaria.confluence.cli.objects.RemoteContentPermissionSet;
import org.ellaria.confluence.cli.objects.RemotePage;
import org.ellaria.confluence.cli.objects.RemotePermission;
import org.ellaria.confluence.cli.objects.RemoteSpace;
import org.ellaria.confluence.cli.objects.RemoteUser;
import org.ellaria.confluence.cli.objects.SpacePermissions;
import org.ellaria.confluence.cli.objects.SpacePermissionsNew;
import org.ellaria.confluence.cli.objects.UserGroupEntity;
import org.ellaria.confluence.cli.requesthelpers.PseudoRequestHelper;
import org.ellaria.confluence.cli.requesthelpers.RpcRequestHelper;

/**
 * Permission helper class to deal with permission commands. <br>
 * 
 * The ClientException is thrown if there are problems related to the programming environment, incorrect user input or exceptional conditions.
 * 
 */
public class PermissionHelper extends ConfluenceHelper {

    public PermissionHelper(ConfluenceClient client){
        super(client);
    }

    public String removeAllPermissionsForGroup() throws CliClient.ClientException, CliClient.RemoteRestException {
        String group = client.getRequiredString("group");
        client.getRpcRequestHelper().removeAllPermissionsForGroup(group);
        return "All permissions removed for group "+CliUtils.quoteString(group)+".";
    }

    // ---------- Permission Actions ----------
    /**
     * Adds or removes the specified space or page permissions for the space or page. One or more permission may be specified. If "@all" is specified, all possible permissions are handled.
     * 
     * @param permissions Comma delimited string defining the permissions to be added or removed
     * @param entityList List of users or groups to get the permissions granted or removed
     * @param add true to add the permissions, false to remove them
     * @param doContinue continue with the remaining entities when one fails
     * @return Message indicating success
     * @throws RemoteRestException See exception for details
     * @throws ClientException See exception for details
     */
    public String doPermissions(String permissions, List<UserGroupEntity> entityList, boolean add, boolean doContinue) throws CliClient.ClientException, CliClient.RemoteRestException {
        // A page target is chosen when either title or id was given on the command line; otherwise
        // a space key is required.
        boolean isPagePermission = client.getJsapResult().userSpecified("title") || client.getJsapResult().userSpecified("id");
        String space=null, title=null;
        long contentId=-1;

        String message = "";
        RemotePage page = null;
        if(isPagePermission){
            page = client.getPageHelper().getExistingPage();
            space = page.getSpace().getKey();
            title = page.getTitle();
            contentId = page.getId();
        }else{
            space = client.getRequiredString("space");
        }

        // Removing with no users or groups listed means clearing whole restriction types from the
        // page rather than removing entries for one entity.
        final boolean removeAllRestrictionsForPage = !add && isPagePermission && entityList.isEmpty();
        if(removeAllRestrictionsForPage){
            String descendentMessage="";
            // Cloud accepts "@all" in one call; elsewhere View and Edit are cleared separately,
            // and only the View call's descendant message is kept.
            if (permissions.equalsIgnoreCase("@all")) {
                if(client.isCloud()){
                    descendentMessage = removeRestrictionsForPage(contentId, "@all");
                }else{
                    descendentMessage = removeRestrictionsForPage(contentId, "View");
                    removeRestrictionsForPage(contentId, "Edit");
                }
                message = "All restrictions removed from page "+CliUtils.quoteString(page.getTitle())+".";
            }else{
                String[] array = permissions.toUpperCase().split(",");
                for (String permission : array) {
                    permission = permission.trim();
                    if (permission.equalsIgnoreCase("View")) {
                        descendentMessage = removeRestrictionsForPage(contentId, "View");
                    }else if (permission.equalsIgnoreCase("Edit")) {
                        descendentMessage = removeRestrictionsForPage(contentId, "Edit");
                    }else {
                        throw new CliClient.ClientException(permission + " + is not a valid page permission.");
                    }
                    // With several permissions only the message for the last one survives, since
                    // each pass overwrites it.
                    message = permission + " restrictions removed from page "+CliUtils.quoteString(page.getTitle())+".";
                }
            }
            message += " "+descendentMessage;
        }else{
            // Only group or userId can be verified at this point
            if(entityList.isEmpty()){
                client.verifyRequired("group", "userId");
            }
            TrackingSets entityTracking = new TrackingSets();
            for (UserGroupEntity entity : entityList) {
                TrackingSets tracking = new TrackingSets();
                message = doPermissionsForEntity(space, title, contentId, entity, permissions, isPagePermission, add, tracking);
                // An entity counts as failed only when nothing succeeded and something was
                // rejected or ignored; partial success counts as success.
                if(tracking.getGoodSet().size()==0 && (tracking.getBadSet().size()>0 || tracking.getOtherSet().size()>0)){
                    // A single entity never continues: its failure is thrown directly, whatever
                    // the continue setting.
                    if(doContinue && entityList.size()!=1){
                        client.getOut().println(message);
                        entityTracking.addBad(message);
                    }else{
                        throw new CliClient.ClientException(message);
                    }
                }else{
                    // With one entity its own detailed message is returned instead of the summary
                    // counts.
                    if(entityList.size()==1){
                        return message;
                    }else{
                        client.getOut().println(message);
                        entityTracking.addGood(message);
                    }
                }
            }
            String addOrRemoveMessage = add ? "added" : "removed";
            message = "Permissions "+addOrRemoveMessage+" for "+entityTracking.getGoodSet().size()+" entities.";
            if(entityTracking.getBadSet().size()>0){
                message += " Permissions not "+addOrRemoveMessage+" for "+entityTracking.getBadSet().size()+" entities.";
                // Without the continue parameter the failures are reported as an error
                if(!doContinue){
                    throw new CliClient.ClientException(message);
                }
                message += " Ignored because of continue parameter.";
            }
        }
        return message;
    }

    public String doPermissionsForEntity(String space, String title, long contentId, UserGroupEntity entity, String permissions, boolean isPagePermission, boolean add, TrackingSets tracking) throws CliClient.ClientException, CliClient.RemoteRestException {
        String messageResult = doPermissionsForEntityInternal(space, contentId, entity, permissions, isPagePermission, add, tracking);

        // Build user feedback message
        String message = add ? " added to" : " removed from";
        String messageForBad = add ? " permissions already exist for " : " permissions not found for ";
        String messageForPage = isPagePermission ? " page "+CliUtils.quoteString(title)+" in" : "";

        // Example: good set [View], bad set [Edit], add=true gives "[View] permissions were added
        // to ... . [Edit] permissions already exist for ...".
        String finalMessage = messageResult +
                (tracking.getGoodSet().size()>0 ? tracking.getGoodSet().toString() : "No")+" permissions were"+message+messageForPage+" space "+space+" for "+CliUtils.quoteString(entity.getName())+"" +
                (tracking.getBadSet().size()>0 ? ". "+tracking.getBadSet().toString()+messageForBad+CliUtils.quoteString(entity.getName())+"." : ".");
        return finalMessage;
    }

    public String doPermissionsForEntityInternal(String space, long contentId, UserGroupEntity entity, String permissions, boolean isPagePermission, boolean add, TrackingSets tracking) throws CliClient.ClientException, CliClient.RemoteRestException {
        String messageResult="";

        // Valid space permissions, only needed for space permissions
        List<String> spacePermissionList = isPagePermission ? null : client.getSpacePermissionHelper().getUpperCasePermissionList();

        // Permission names are upper-cased and split on commas; each part is trimmed in the loop,
        // so "view, edit" is accepted.
        String[] list = permissions.toUpperCase().split(",");
        // "@all" expands to every space permission only for spaces; for pages it falls to the
        // invalid-permission error.
        if(!isPagePermission && list.length == 1 && list[0].equalsIgnoreCase("@all")){
            list = spacePermissionList.toArray(new String[0]);
        }

        // Loop through permissions and apply them to the given entity
        for (int permissionIndex = 0; permissionIndex < list.length; permissionIndex++) {
            String permission = list[permissionIndex].trim();

            // View and Edit are normalized to mixed case because page calls and space list checks
            // compare against these exact spellings.
            if (permission.equalsIgnoreCase("View")) {
                permission = "View";
            }else if (permission.equalsIgnoreCase("Edit")) {
                permission = "Edit";
            }else if (isPagePermission){
                throw new CliClient.ClientException("'"+permission+"' is invalid for a page permission. Valid permissions are: ["+"View"+", "+"Edit"+"].");
            }else{
                permission = permission.toUpperCase();
            }

            // Unknown space permissions are skipped and tracked as "other" rather than failing the
            // whole command.
            if(!isPagePermission && !spacePermissionList.contains(permission)){
                client.getOut().println("Ignore invalid permission entry: "+permission+". Valid space permissions are: "+spacePermissionList);
                tracking.addOther(permission);
            }else if (add){
                if (isPagePermission){
                    messageResult += addPagePermission(entity, permission, contentId, tracking);
                }else{
                    // Space permission changes are refused on Cloud before any request is sent.
                    handleSpacePermissionsRestrictions();
                    RpcRequestHelper client = this.client.getRpcRequestHelper();
                    client.addOrRemovePermissionToSpace(space, permission, entity, true);
                    tracking.addGood(permission);
                }
            }else{
                if (isPagePermission){
                    messageResult += removePagePermission(entity, permission, contentId, tracking);
                }else{
                    handleSpacePermissionsRestrictions();
                    RpcRequestHelper client = this.client.getRpcRequestHelper();
                    client.addOrRemovePermissionToSpace(space, permission, entity, false);
                    tracking.addGood(permission);
                }
            }
        }
        return messageResult;
    }

    public void handleSpacePermissionsRestrictions() throws CliClient.ClientException, CliClient.RemoteRestException {
        if(client.isCloud()){
            throw new CliClient.ClientSpecificException("Space permissions actions are disabled for Cloud. For more details, see https://issues.example/browse/CSOAP-1074.");
        }
    }

    protected String addPagePermission(UserGroupEntity entity, String permission, long contentId, TrackingSets tracking) throws CliClient.ClientException, CliClient.RemoteRestException {
        String message="";
        List<RemotePage> pageList = null;
        boolean doDescendents = client.getJsapResult().userSpecified("descendents");
        boolean doChildren = client.getJsapResult().userSpecified("children");
        String descendentMessage = doDescendents ? " descendent" : " child";
        if(doDescendents || doChildren){
            // Depth argument and the descendents flag decide whether only children or the whole
            // subtree is collected; children is the default when only children is given.
            pageList = client.getPageHelper().appendDescendentList(new ArrayList<RemotePage>(), contentId, doDescendents, 2);
        }
        if(pageList!=null){
            int descendentCount = 0;
            for (RemotePage entry : pageList) {
                // Failures on descendant pages never throw; they are only counted as pages that
                // already had the permission.
                if(addPagePermission(permission, entry.getId(), entity, false)){
                    descendentCount++;
                }
            }
            if(descendentCount>0){
                message += descendentCount+descendentMessage+" pages had "+permission+" permission added.\n";
            }
            if(pageList.size()-descendentCount>0){
                message += (pageList.size()-descendentCount)+descendentMessage+" pages already had "+permission+" permission.\n";
            }
        }
        // The target page's own result decides good or bad tracking; descendant results affect
        // only the message.
        if(addPagePermission(permission, contentId, entity, false)){
            tracking.addGood(permission);
        }else{
            tracking.addBad(permission);
        }
        return message;
    }

    protected String removePagePermission(UserGroupEntity entity, String permission, long contentId, TrackingSets tracking) throws CliClient.ClientException, CliClient.RemoteRestException {
        // The group flag comes from the command line, not from the entity, and is passed to every
        // removal call.
        boolean entityIsGroup = client.getJsapResult().userSpecified("group");
        String message = "";
        // removePagePermission always returns true, so removals are always tracked as good.
        if(removePagePermission(permission, contentId, entity, entityIsGroup)){
            tracking.addGood(permission);
        }else{
            tracking.addBad(permission);
        }
        List<RemotePage> pageList = null;
        boolean doDescendents = client.getJsapResult().userSpecified("descendents");
        boolean doChildren = client.getJsapResult().userSpecified("children");
        String descendentMessage = doDescendents ? " descendent" : " child";
        if(doDescendents || doChildren){
            pageList = client.getPageHelper().appendDescendentList(new ArrayList<RemotePage>(), contentId, doDescendents, 2);
        }
        if(pageList!=null){
            int descendentCount = 0;
            for (RemotePage entry : pageList) {
                if(removePagePermission(permission, entry.getId(), entity, client.getJsapResult().userSpecified("group"))){
                    descendentCount++;
                }
            }
            if(descendentCount>0){
                message += descendentCount+descendentMessage+" pages had permission "+permission+" removed.\n";
            }
        }

        return message;
    }


    /**
     * Adds the specified Confluence page permission for either a group or user to the Confluence server given
     * 
     * @param permission type of permission. This can be view or edit
     * @param contentId ID of the page/content to receive the permission
     * @param entity group or user who will be getting the permission
     * @param throwException Indicates whether to throw an error up the stack or just print the problem
     * @throws ClientException See exception for details
     * @throws RemoteRestException if user is not an administrator on Cloud server.
     * @return true if successful
     */
    public boolean addPagePermission(String permission, long contentId, UserGroupEntity entity, boolean throwException) throws CliClient.ClientException, CliClient.RemoteRestException {
        // On Cloud a REST failure is either rethrown or reported and turned into false; the RPC
        // path decides its own result.
        boolean result = true;
        if(client.isCloud()){
            try {
                addPagePermissionInternal(permission, contentId, entity);
            } catch (CliClient.RemoteRestException exception) {
                if(throwException){
                    throw exception;
                }
                client.getOut().println("Problem adding permission. "+exception.getMessage());
                result = false;
            }
        }else{
            result = addPagePermissionRpc(permission, contentId, entity);
        }
        return result;
    }

    public void addPagePermissionInternal(String permission, long contentId, UserGroupEntity entity) throws CliClient.ClientException, CliClient.RemoteRestException {
        // Post the new restriction for the content
        JSONArray array = JsonUtils.getElementJsonArray(getAddRestrictionsJson(permission, entity));
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setPostData(array);
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.makeRequest("/content/"+contentId+"/restriction");
    }

    public JSONObject getAddRestrictionsJson(String permission, UserGroupEntity entity) throws CliClient.ClientException, CliClient.RemoteRestException{
        JSONObject groupAndUserJson = RemotePermission.getGroupOrUserJson(entity, client.isCloud());
        // The current user is always added to the restriction, so the caller keeps access to
        // content they restrict.
        addCurrentUserToGroupAndUserJson(groupAndUserJson);
        JSONObject json = JsonUtils.getElementJson("operation", RemotePermission.getPermissionAsOperation(permission));
        json.put("restrictions", groupAndUserJson);

        return json;
    }

    /**
     * Appends to an existing user array, or creates one holding only the current user.
     */
    public void addCurrentUserToGroupAndUserJson(JSONObject json) throws CliClient.ClientException, CliClient.RemoteRestException {
        // Add the current user to the restrictions
        if(json.get("user") instanceof JSONArray){
            ((JSONArray)json.get("user")).add(getCurrentUserEntityJson());
        }else{
            // No user array yet, so create one with the current user
            json.put("user", JsonUtils.getElementJsonArray(getCurrentUserEntityJson()));
        }
    }

    public void addCurrentUserToUpdateJson(JSONArray array) throws CliClient.ClientException, CliClient.RemoteRestException {
        // Nothing to add to when there is no update entry; only the first entry's restrictions get
        // the current user.
        if(array==null || array.isEmpty()){ return; }
        JSONObject json = JsonUtils.getJson((JSONObject)array.get(0), "restrictions");
        // Add the current user to the restrictions
        addCurrentUserToGroupAndUserJson(json);
    }

    protected JSONObject getCurrentUserEntityJson() throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteUser user = client.getUserHelper().getCurrentUser();
        return RemotePermission.getEntityJson(new UserGroupEntity(user), client.isCloud());
    }

    public boolean addPagePermissionRpc(String permission, long contentId, UserGroupEntity entity) throws CliClient.ClientException, CliClient.RemoteRestException {
        boolean result=false;

        // Get the current permissions from the Confluence server
        RemoteContentPermissionSet permissionSet = client.getRpcRequestHelper().getContentPermissionSet(contentId, permission);
        RemoteContentPermission[] contentPermissions = permissionSet.getContentPermissions();

        if(client.getDebug()){
            client.getOut().println("Request permission: "+permission+", name: "+entity.getName()+", is group: "+entity.isGroup());
            for (RemoteContentPermission entry : contentPermissions) {
                client.getOut().println("Permission: "+entry.getPermission()+", name: "+entry.getEntity().getGroup()+", user: "+entry.getEntityName());
            }
        }

        // Check if permission already exist which is equivalent to the remote group name or user name
        // Create equivalent object to use as search parameter for index of object in permission list
        RemoteContentPermission newContentPermission;
        if(entity.isGroup()){
            newContentPermission = new RemoteContentPermission(permission, entity.getName());
        }else{
            newContentPermission = new RemoteContentPermission(permission, entity.getUser());
        }

        // A new entry is appended only when no matching permission, name and entity kind already
        // exists; an existing one counts as success.
        if(indexOfObjectInList(newContentPermission, contentPermissions)<0){
            // Create a new array with the permission added to the end
            RemoteContentPermission[] newContentPermissions = new RemoteContentPermission[contentPermissions.length+1];
            for (int j = 0; j < contentPermissions.length; j++) {
                newContentPermissions[j] = contentPermissions[j];
            }
            newContentPermissions[contentPermissions.length] = newContentPermission;
            // Reset the content permissions
            result = client.getRpcRequestHelper().setContentPermissions(contentId, permission, newContentPermissions);
            // A false result from the server is raised as an error, never returned.
            if(!result){
                throw new CliClient.ClientException("Error adding "+permission+" content permission for "+(entity.isGroup() ? "group ":"user ")+entity+".");
            }
        }else{
            if(client.getVerbose()){
                client.getOut().println("Ignore that "+permission+" already existed for "+entity+".");
            }
            result = true;
        }
        return result;
    }

    /**
     * Removes the specified Confluence page permission for either a group or user
     * 
     * @param permission type of permission. This can be view or edit
     * @param contentId id of the content to remove the permission from
     * @param entity name of group or user to remove the permission from
     * @param isGroup boolean value indicating whether the entity is a group or user
     * @throws RemoteRestException if user is not an administrator on Cloud server.
     * @throws ClientException See exception for details
     * @return true if successful
     */
    public boolean removePagePermission(String permission, long contentId, UserGroupEntity entity, boolean isGroup) throws CliClient.ClientException, CliClient.RemoteRestException {
        String message = client.isCloud() ? removePagePermissionInternal(permission, contentId, entity, isGroup) : removePagePermissionRpc(permission, contentId, entity);
        if(message != null){ client.getOut().println(message); }
        return true;
    }

    public String removePagePermissionInternal(String permission, long contentId, UserGroupEntity entity, boolean isGroup) throws CliClient.ClientException, CliClient.RemoteRestException {
        String message = null;
        // A null entity with "@all" clears every restriction without reading the current list
        // first.
        final boolean removeAll = entity==null && permission.equalsIgnoreCase("@all");
        RemoteContent content = client.getContentHelper().getExistingContent(contentId);

        // handle if no permissions exist for content already
        List<RemotePermission> list = removeAll ? null : getPermissionList(content);
        boolean isEmpty = list == null || list.isEmpty();
        // Removing from content with no restrictions is a no-op reported as a message, not an
        // error.
        if(isEmpty && !removeAll){
            message = "Content does not have any restrictions. Ignore.";
        }else{
            // remove the target permissions
            if(entity==null){
                // With no entity every entry of the given permission type is dropped from the
                // list.
                if(list != null){ list = RemotePermission.removeAll(permission, list); }
            }else{
                RemotePermission entry = RemotePermission.find(permission, entity.getName(), list);
                // find is given the entity name, so a match depends on names only.
                if(entry!=null){ list.remove(entry); }
            }
            // If nothing remains after removal the restrictions are deleted outright instead of
            // writing an empty list.
            isEmpty = isEmpty || list.isEmpty();

            // Setup request to handle removing content or setting the updated content permissions
            DefaultRequestHelper helper = client.getRequestHelper();
            if(isEmpty){
                helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
            }else{
                JSONArray array = RemotePermission.getJsonForUpdate(list);
                // Add the current user to the restrictions
                addCurrentUserToUpdateJson(array);
                helper.setPostData(array);
                helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
            }
            helper.makeRequest("/content/"+contentId+"/restriction");
            if(isEmpty){
                message = "Content no longer has any restrictions.";
            }
        }
        return message;
    }

    public String removePagePermissionRpc(String permission, long contentId, UserGroupEntity entity) throws CliClient.ClientException, CliClient.RemoteRestException {
        String message = null;
        // Fetch the current permissions from the system
        RemoteContentPermissionSet permissionSet = client.getRpcRequestHelper().getContentPermissionSet(contentId, permission);
        RemoteContentPermission[] contentPermissions = permissionSet.getContentPermissions();

        // Check if permission exist to be removed
        // Create equivalent object to use as search parameter for index of object in permission list
        RemoteContentPermission newContentPermission;
        if(entity.isGroup()){
            newContentPermission = new RemoteContentPermission(permission, entity.getGroup());
        }else{
            newContentPermission = new RemoteContentPermission(permission, entity.getUser());
        }
        final int foundIndex = indexOfObjectInList(newContentPermission, contentPermissions);

        if(foundIndex>=0){
            // Remove the permission from the array
            RemoteContentPermission[] newContentPermissions = new RemoteContentPermission[contentPermissions.length-1];
            int newIndex=0;
            for (int j = 0; j < contentPermissions.length; j++) {
                if(j!=foundIndex){
                    newContentPermissions[newIndex] = contentPermissions[j];
                    newIndex++;
                }
            }
            // Reset the content permissions
            boolean result = client.getRpcRequestHelper().setContentPermissions(contentId, permission, newContentPermissions);
            if(!result){
                throw new CliClient.ClientException("Error removing "+permission+" content permission for "+(entity.isGroup() ? "group ":"user ")+entity+".");
            }
        }else{
            // A missing permission is reported as a message, not an error.
            message = permission+" did not exist for "+entity+". Ignore.";
        }
        return message;
    }

    protected String removeRestrictionsForPage(long contentId, String permission) throws CliClient.ClientException, CliClient.RemoteRestException{
        // The page itself is cleared before any descendants are collected.
        removeRestrictionsForSinglePage(contentId, permission);
        List<RemotePage> pageList = null;
        boolean doDescendents = client.getJsapResult().userSpecified("descendents");
        boolean doChildren = client.getJsapResult().userSpecified("children");
        String descendentMessage = doDescendents ? " descendent" : " child";
        if(doDescendents || doChildren){
            pageList = client.getPageHelper().appendDescendentList(new ArrayList<RemotePage>(), contentId, doDescendents, 2);
        }
        if(pageList!=null){
            for (RemotePage entry : pageList) {
                removeRestrictionsForSinglePage(entry.getId(), permission);
                if(client.getVerbose()){
                    client.getOut().println(permission+" permission removed for page "+entry.getTitle()+".");
                }
            }
            // The count covers every collected page, whether or not it had restrictions.
            return pageList.size()+descendentMessage+" pages had restrictions removed.";
        }
        return "";
    }

    protected String removeRestrictionsForSinglePage(long contentId, String permission) throws CliClient.ClientException, CliClient.RemoteRestException{
        String message;
        if(client.isCloud()){
            message = removePagePermissionInternal(permission, contentId, null, false);
        }else{
            // Writing an empty set on the RPC path clears that permission type for the page.
            RemoteContentPermission[] empty = new RemoteContentPermission[0];
            client.getRpcRequestHelper().setContentPermissions(contentId, permission, empty);
            message = "";
        }
        return message;
    }

    /**
     * Copies the permissions from the source content to the content to the target content. The source content identifiers are taken from source client.
     * 
     * @param targetClient the target client to copy permissions to
     * @param cid the source content identifier
     * @param targetCid the target content identifier
     * @param mergePermissions if the source permissions should be merged with the target permissions
     * @return the result message
     * @throws ClientException See exception for details
     * @throws RemoteRestException See exception for details
     */
    public String copyPermissions(ConfluenceClient targetClient, ContentIdentifier cid, ContentIdentifier targetCid, boolean mergePermissions) throws CliClient.ClientException, CliClient.RemoteRestException {
        final boolean isPagePermission = cid.representsPage();
        String message;

        if(isPagePermission){
            RemotePage page = client.getPageHelper().getExistingPage(cid);
            // Check that the target content identifier had been specified, else use the source client identifier
            if(StringUtils.isBlank(targetCid.getSpace())){ targetCid.setSpace(cid.getSpace()); }
            if(StringUtils.isBlank(targetCid.getTitle())){ targetCid.setTitle(cid.getTitle()); }

            RemotePage targetPage = client.getClientForTarget().getPageHelper().getExistingPage(targetCid);
            message = copyPagePermissions(page, targetPage, mergePermissions);
        }else{
            handleSpacePermissionsRestrictions();
            RemoteSpace space = client.getSpaceHelper().getRemoteSpace(cid.getSpace());
            String newSpace = client.getString("newSpace", space.getKey());
            String targetServer = client.getTargetServerParameter();
            // Copying a space onto itself on the same server is refused; one of the two parameters
            // must differ.
            if(newSpace.equalsIgnoreCase(space.getKey()) && targetServer.equals("")){
                throw new CliClient.ClientException("Specify either newSpace or targetServer parameters.");
            }

            RemoteSpace newRemoteSpace = targetClient.getSpaceHelper().getRemoteSpace(newSpace, true);
            // The merge choice here comes from whether mergePermissions was given on the command
            // line, not from the method argument.
            message = client.getSpacePermissionHelper().copySpacePermissions(space, newRemoteSpace, targetClient, client.getJsapResult().userSpecified("mergePermissions"));
        }
        return message;
    }

    /**
     * Copies the permission from the source page to the target page. The targetClient will end up with the same permissions as the source client.
     * 
     * @param page the source page to use copy permissions from
     * @param targetPage the target page to have permission replaced/merged
     * @param mergePermissions indicates if the permissions should be merged. If true, existing permissions will remain on <code>targetPage</code>; if false, the existing permissions will be removed.
     * @return the result message
     * @throws ClientException See exception for details
     * @throws RemoteRestException See exception for details
     */
    public String copyPagePermissions(RemotePage page, RemoteContent targetPage, boolean mergePermissions) throws CliClient.ClientException, CliClient.RemoteRestException{
        List<RemotePermission> list = getPermissionList(page);
        int sourceLength=list.size();

        if(mergePermissions){
            // copy source permissions list to the given list
            list = new ArrayList<RemotePermission>(list);
            boolean found = false;

            // add new permissions to this list
            for (RemotePermission permission : client.getClientForTarget().getPermissionHelper().getPermissionList(targetPage)) {
                for (RemotePermission sourcePermission : list) {
                    // Entries match by locking name and lock type, ignoring case; target entries
                    // without a match are put at the front.
                    found = sourcePermission.getLockedBy().equalsIgnoreCase(permission.getLockedBy()) && sourcePermission.getLockType().equalsIgnoreCase(permission.getLockType());
                    if(found){ break;}
                }
                if(!found){ list.add(0, permission); }
            }
        }

        RpcRequestHelper helper = null;
        // Only used for the case where the target server is not on Cloud
        if(!client.getClientForTarget().isCloud()){
            helper = client.getClientForTarget().getRpcRequestHelper();
        }
        // Each permission type is written as a full set, so without merging the target ends with
        // only the source entries.
        for (String permission : new String[]{"View", "Edit"}) {
            List<RemoteContentPermission> contentPermissions = new ArrayList<RemoteContentPermission>();
            for (RemotePermission entry : list) {
                if(entry.getLockType().equalsIgnoreCase(permission)){
                    RemoteContentPermission newContentPermission;
                    if(entry.isGroup()){
                        newContentPermission = new RemoteContentPermission(permission, entry.getGroup());
                    }else{
                        newContentPermission = new RemoteContentPermission(permission, entry.getUser());
                    }
                    contentPermissions.add(newContentPermission);
                }
            }

            // When source and target differ in platform only groups are copied, since user
            // identities are not carried across.
            final boolean targetServerIsDifferentPlatform = client.isCloud() != client.getClientForTarget().isCloud();
            if(targetServerIsDifferentPlatform){
                client.getOut().println("Warning. User content permissions will not be copied because of platform differences. Only group permissions can be copied.");
            }
            if(helper==null){
                client.getClientForTarget().getPermissionHelper().setContentPermissionsCloud(targetPage.getId(), permission, contentPermissions, targetServerIsDifferentPlatform);
            }else{
                helper.setContentPermissions(targetPage.getId(), permission, contentPermissions.toArray(new RemoteContentPermission[0]), targetServerIsDifferentPlatform);
            }
        }

        return sourceLength+" page permissions copied from page "+CliUtils.quoteString(page.getTitle())+" in space "+page.getSpace().getKey()+
            " to page "+CliUtils.quoteString(targetPage.getTitle())+" in space "+targetPage.getSpace().getKey()+
            ". "+(mergePermissions ? "Permissions were merged." : "Permissions were replaced.");
    }

    protected void setContentPermissionsCloud(long pageId, String type, List<RemoteContentPermission> contentPermissions, boolean targetServerIsDifferentPlatform) throws CliClient.ClientException, CliClient.RemoteRestException{
        for (RemoteContentPermission entry : contentPermissions) {
            // On Cloud each entry is added one by one; nothing on the target is removed first.
            if(targetServerIsDifferentPlatform && !entry.isGroup()){ continue; }
            addPagePermissionInternal(entry.getPermission(), pageId, entry.getEntity());
        }
    }

    /**
     * Copies all of the permissions for the space from the source client to the target client
     * 
     * @param space the space to copy permissions from
     * @param newSpace the space to have permission replaced/merged
     * @param mergePermissions indicates if the permissions should be merged. If true, existing permissions will remain on <code>newSpace</code>; if false, the existing permissions will be removed.
     * @return success message
     * @throws ClientException See exception for details
     * @throws RemoteRestException See exception for details
     */
    public String copySpacePermissions(RemoteSpace space, String newSpace, boolean mergePermissions) throws CliClient.ClientException, CliClient.RemoteRestException{
        // Get a list and then add all the permissions to the new space
        List<SpacePermissions> list = getSpacePermissionList(space.getKey());
        // Source permissions are applied first; the removal pass below then drops target entities
        // absent from the source.
        for (SpacePermissions entry : list) {
            // Set permissions on the target space
            client.getClientForTarget().getPermissionHelper().applySpacePermissions(newSpace, entry);
        }
        // If not merging, then remove any permissions in the newSpace that do not exists in the source space
        int removeCount=0;
        if(!mergePermissions){
            List<SpacePermissions> targetList = client.getClientForTarget().getPermissionHelper().getSpacePermissionList(newSpace);
            for (SpacePermissions entry : targetList) {
                boolean found=false;
                for (SpacePermissions sourceEntry : list) {
                    // Entries compare by equals, so an entity present in both is kept even if its
                    // individual permissions differ.
                    found = entry.equals(sourceEntry);
                    if(found){break;}
                }
                // remove the permission if it was not found
                if(!found){
                    String message = client.getClientForTarget().getPermissionHelper().removeSpacePermissions(newSpace, entry);
                    removeCount++;
                    if(client.getDebug()){ client.getOut().println(message); }
                }
            }
        }
        return list.size()+" space permissions copied from space "+space.getKey()+" to space "+newSpace+". "+(removeCount>0 ? removeCount+" permissions removed." : "");
    }

    protected String applySpacePermissions(String space, SpacePermissions spacePermissions) throws CliClient.ClientException, CliClient.RemoteRestException {
        if(client.getDebug()){ client.getOut().println("For space: "+space+", apply permission: "+spacePermissions); }

        int successCount = 0;
        int failCount=0;
        RpcRequestHelper helper = client.getRpcRequestHelper();
        for(SpacePermissions.Entry entry : spacePermissions.getPermissions().keySet()){
            if(entry!=null){
                Boolean value = spacePermissions.getPermissions().get(entry);
                // result is never false here, so the failure branch and problem count are not
                // reached.
                boolean result=true;

                // A null value leaves that permission untouched; true adds and false removes.
                if(value!=null){
                    helper.addOrRemovePermissionToSpace(space, entry.toString(), spacePermissions.getEntity(), value);
                }

                if(result){
                    successCount++;
                }else{
                    failCount++;
                    client.getOut().println("System reported an unidentified problem applying "+entry.toString()+" with value: "+value+" for "+spacePermissions.getType().toString()+": "+"'"+spacePermissions.getId()+"'.");
                }
            }
        }
        String message = successCount+" permissions applied for "+spacePermissions.getType().toString()+": "+"'"+spacePermissions.getId()+"'."+(failCount==0 ? "" : failCount+" problems occurred.");
        if(failCount>0){
            message += failCount+" problems occurred.";
            throw new CliClient.ClientException(message);
        }
        return message;
    }

    protected String applySpacePermissions(String space, SpacePermissionsNew spacePermissions) throws CliClient.ClientException, CliClient.RemoteRestException {
        if(client.getDebug()){ client.getOut().println("For space: "+space+", apply permission: "+spacePermissions); }

        int successCount = 0;
        int failCount=0;
        RpcRequestHelper helper = client.getRpcRequestHelper();
        for(org.ellaria.confluence.cli.objects.SpacePermissionsNew.Entry entry : spacePermissions.getPermissions().keySet()){
            if(entry!=null){
                Boolean value = spacePermissions.getPermissions().get(entry);
                boolean result=true;

                if(value!=null){
                    helper.addOrRemovePermissionToSpace(space, entry.toString(), spacePermissions.getEntity(), value);
                }

                if(result){
                    successCount++;
                }else{
                    failCount++;
                    client.getOut().println("System reported an unidentified problem applying "+entry.toString()+" with value: "+value+" for "+spacePermissions.getEntity().getType()+": "+CliUtils.quoteString(spacePermissions.getEntity().getName())+".");
                }
            }
        }
        String message = successCount+" permissions applied for "+spacePermissions.getEntity().getType()+": "+"'"+spacePermissions.getEntity().getName()+"'."+(failCount==0 ? "" : failCount+" problems occurred.");
        if(failCount>0){
            message += failCount+" problems occurred.";
            throw new CliClient.ClientException(message);
        }
        return message;
    }


    protected String removeSpacePermissions(String space, SpacePermissions entry) throws CliClient.ClientException, CliClient.RemoteRestException{
        if(client.getVerbose()){ client.getOut().println("Remove permissions for: "+entry.getId()+", type: "+entry.getType().toString()); }
        // An entry with every permission turned off is applied to remove all of the entity's
        // permissions on the space.
        SpacePermissions noPermissions = new SpacePermissions(entry.getId(), entry.getType());
        noPermissions.setNoPermissions();
        return client.getClientForTarget().getPermissionHelper().applySpacePermissions(space, noPermissions);
    }

    protected String removeAllPermissions(String space, SpacePermissions spacePermissions) throws CliClient.ClientException, CliClient.RemoteRestException {
        RpcRequestHelper client = this.client.getRpcRequestHelper();
        for(Map.Entry<SpacePermissions.Entry, Boolean> entry : spacePermissions.getPermissions().entrySet()){
            Boolean value = entry.getValue();
            if(value!=null){
                client.addOrRemovePermissionToSpace(space, entry.getKey().toString(), spacePermissions.getEntity(), value);
            }
        }
        return "";
    }

    public int indexOfObjectInList(RemoteContentPermission permission, RemoteContentPermission[] list){
        for (int i = 0; i < list.length; i++) {
            RemoteContentPermission entry = list[i];
            // A match needs the same permission ignoring case, the same entity name exactly, and
            // the same kind, group or user.
            if(StringUtils.equalsIgnoreCase(permission.getPermission(), entry.getPermission()) &&
                    permission.getEntityName().equals(entry.getEntityName()) &&
                    (permission.isGroup() && entry.isGroup() || permission.isUser() && entry.isUser())){
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the list of permissions set on a space
     * 
     * @param space the space to retrieve the permissions for
     * @return List of space permissions
     * @throws RemoteRestException See exception for details
     * @throws ClientException See exception for details
     */
    public List<SpacePermissions> getSpacePermissionList(String space) throws CliClient.ClientException, CliClient.RemoteRestException {
        List<SpacePermissions> list = new ArrayList<SpacePermissions>();

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("key", space);

        PseudoRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setParameters(parameters);
        helper.makeRequest("/spaces/spacepermissions.action");

        String responseData = helper.getResponseData();
        // DOTALL lets a cell span several lines; the first pattern needs a group or user
        // attribute, so cells without one fall through to the anonymous pattern.
        final String regex = "data-permission=\"(\\w+)\".*data-permission-((?:group)|(?:user))=\"([^\"]*)\".*data-permission-set=\"(\\w+)\"";
        final String regexAnonymous = "data-permission=\"(\\w+)\".*data-permission-set=\"(\\w+)\"";

        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Pattern patternAnonymous = Pattern.compile(regexAnonymous, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        // Without any permission cell the response is treated as a failure; a login page in the
        // response is reported as a login problem rather than an unsupported release.
        int start = responseData.indexOf("permissionCell");
        if(start<0){
            String message = responseData.contains("<title>Log In") ? " Invalid login information. This action requires an authorized user and password." : " The action may not yet be supported for this version of Confluence.";
            throw new CliClient.RemoteRestException("Unable to find permission information."+message);
        }
        int end=-1;
        // The loop ends when indexOf returns -1, and also when a match sits at offset 0; each pass
        // resumes from the end of the previous cell so cells are read in document order.
        for(; start>0; start = responseData.indexOf("permissionCell", end)){
            SpacePermissions entry = null;
            end = responseData.indexOf("</td>", start);
            if(end<0){ client.getOut().println("End < 0 should not happen. start: "+start); break; }
            String cell = responseData.substring(start, end);
            Matcher matcher = pattern.matcher(cell);
            if(matcher.find()){
                // Group 3 is the entity name, group 2 is "group" or "user", group 1 the permission
                // and group 4 whether it is set.
                entry = new SpacePermissions(matcher.group(3), matcher.group(2));
                entry.put(matcher.group(1), matcher.group(4).equalsIgnoreCase("true"));
            }else{
                matcher = patternAnonymous.matcher(cell);
                if(matcher.find()){
                    entry = new SpacePermissions(SpacePermissions.Type.ANONYMOUS);
                    entry.put(matcher.group(1), matcher.group(2).equalsIgnoreCase("true"));
                }else{
                    if(client.getVerbose()){
                        client.getOut().println("Unable to find permission information. The action may not yet be supported for this version of Confluence.");
                    }
                }
            }
            // The same entity appears in one cell per permission, so matching entries are merged
            // into one SpacePermissions instead of added again.
            if(entry!=null && entry.isValid()){
                // check if entry already exist in list.
                boolean found = false;
                for (SpacePermissions existing : list) {
                    found = existing.equals(entry);
                    if(found){
                        existing.updatePermissions(entry);
                        break;
                    }
                }
                if(!found){ list.add(entry); }
            }
        }
        // Sorting relies on SpacePermissions being comparable; the returned order is the sorted
        // order, not page order.
        Collections.sort(list);
        return list;
    }

    /**
     * Returns a list of permissions.
     *  
     * @param cid a ContentIdentifier identifying the page or space to get permissions for
     * @param userId the user ID to get permissions for
     * @param group the name of the group to get permissions for
     * @param outputFormat the output format
     * @return the result message
     * @throws ClientException a ClientException that will be shown to the user
     * @throws RemoteRestException if a problem occurred while communicating with the client server
     */
    public String getPermissionList(ContentIdentifier cid, String userId, String group, int outputFormat) throws CliClient.ClientException, CliClient.RemoteRestException{
        String userMessage = "";
        List<String> list = null;
        List<RemotePermission> permissionList = null;
        RemotePage page = null;
        if(cid.representsPage()){
            page = client.getPageHelper().getExistingPage(cid);
            permissionList = getPermissionList(page);
        }else if(StringUtils.isNotBlank(cid.getSpace())){
            if(client.isCloud()){
                throw new CliClient.ClientException("Space permission by user or group not available for Cloud.");
            }
            if(userId!=null){
                // An empty userId means the logged-in user.
                if(userId.equals("")){ userId = client.getUser(); }
                list = client.getRpcRequestHelper().getPermissions(cid.getSpace(), userId);
                userMessage="for user '"+userId+"' ";
            }else if(group!=null){
                throw new CliClient.ParameterClientException("Permissions not available for groups due to API limitations");
            }else{
                list = client.getRpcRequestHelper().getPermissions(cid.getSpace(), null);
            }
        }else{
            // With neither page nor space the valid space permission names are listed, sorted.
            list = client.getSpacePermissionHelper().getUpperCasePermissionList();
            Collections.sort(list);
        }
        final StringBuilder builder = new StringBuilder();
        int count;
        if(list != null){
            count = list.size();
            for (String entry : list) {
                builder.append(entry).append('\n');
            }
        }else{
            count = permissionList.size();
            // The CSV header is left out when appending to an existing file so it appears once.
            if(!client.isExistingFileWithAppend()){
                RemotePermission.appendCsvHeader(builder);
                builder.append("\n");
            }
            for (RemotePermission entry : permissionList) {
                entry.appendCsv(builder);
                builder.append("\n");
            }
        }
        String message = count+" permissions "+userMessage+"in list";
        return client.standardFinishNew(message, count>0, builder);
    }

    // ---------- Internal methods ----------
    protected List<RemotePermission> getPermissionListRpc(RemoteContent page) throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemotePermission> list = client.getRpcRequestHelper().getPagePermissions(page);
        // RPC results give only a name; a failed user lookup means the name is treated as a group.
        for (RemotePermission entry : list) {
            String entity = entry.getLockedBy();
            try{
                // Try to fetch a user by this name.
                RemoteUser user = client.getUserHelper().getUserInternal(entity, true, true);
                entry.setUser(user);
            }catch(CliClient.NotDefinedException discard){
                // Not a user, so treat it as a group
                entry.setGroup(entity);
            }
        }
        return list;
    }

    protected List<RemotePermission> getPermissionList(RemoteContent page) throws CliClient.ClientException, CliClient.RemoteRestException{
        // Releases that pass the 6.5 check read restrictions over REST; others use the RPC API.
        if(client.validateConfluenceRelease("6.5", false, null)){
            return getPermissionListInternal(page);
        }else{
            return getPermissionListRpc(page);
        }
    }

    protected List<RemotePermission> getPermissionListInternal(RemoteContent content) throws CliClient.ClientException, CliClient.RemoteRestException{
        // setup query parameters
        Map<String, String> parameters = new HashMap<String, String>();
        // Expanding both read and update restrictions for users and groups fetches all four lists
        // in one request.
        parameters.put("expand", "restrictions.update.restrictions.user,restrictions.read.restrictions.user,restrictions.update.restrictions.group,restrictions.read.restrictions.group");

        // query data from Confluence
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setParameters(parameters);
        helper.makeStandardRequest("/content/"+content.getIdString());

        List<RemotePermission> list = new ArrayList<RemotePermission>();
        // iterate over permission types
        String[] typeList = new String[]{"read", "update"};
        // iterate over user and group types
        String[] byList = new String[]{"user", "group"};

        // get main results element
        JSONObject restrictions = JsonUtils.getJson(JsonUtils.getString(helper.getResponseJson(), "restrictions"));
        for (String type : typeList) {
            for (String by : byList) {
                // get typeby results
                String results = JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(restrictions, type, "restrictions", by)), "results");
                JSONArray array = JsonUtils.getJsonArray(results);
                for (Object object : array) {
                    if(object instanceof JSONObject){
                        JSONObject json = (JSONObject)object;
                        RemotePermission permission;
                        if(by.equals("user")){
                            permission = new RemotePermission(content, new UserGroupEntity(new RemoteUser(json)));
                        }else{
                            permission = new RemotePermission(content, new UserGroupEntity(JsonUtils.getString(json, "name")));
                        }
                        // REST "read" maps to View and "update" to Edit, matching the names used
                        // elsewhere in this class.
                        permission.setLockType(type.equals("read") ? "View" : "Edit");
                        list.add(permission);
                    }
                }
            } // loop by
        } // loop type
        return list;
    }
}
