/*
 * Runs one command-line action against the wiki server. main hands the arguments to doWork; for a
 * cloud address the JSAPResult overload returns null and the arguments are run again by a cloud
 * client built from this one. Otherwise processAction switches on the action name, reads that
 * action's options and returns what a helper method gives back. Most helpers are made afresh on
 * each getter call, while the server info, the authentication helper and the client for
 * --targetServer are made once and kept. A stale-index flag makes the first index check flush the
 * server's search queue.
 */
package org.ellaria.confluence.cli;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.Base;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.ServerInfo;
import org.ellaria.common.cli.helpers.AugmentHelper;
import org.ellaria.common.cli.helpers.CsvHelper;
import org.ellaria.common.cli.helpers.SharedHelper;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.confluence.cli.helpers.AttachmentHelper;
import org.ellaria.confluence.cli.helpers.BlogHelper;
import org.ellaria.confluence.cli.helpers.CommentHelper;
import org.ellaria.confluence.cli.helpers.ContentHelper;
import org.ellaria.confluence.cli.helpers.ExportHelper;
import org.ellaria.confluence.cli.helpers.LabelHelper;
import org.ellaria.confluence.cli.helpers.LoadHelper;
import org.ellaria.confluence.cli.helpers.PageHelper;
import org.ellaria.confluence.cli.helpers.PermissionHelper;
import org.ellaria.confluence.cli.helpers.PublishHelper;
import org.ellaria.confluence.cli.helpers.QuestionHelper;
import org.ellaria.confluence.cli.helpers.ShortcutHelper;
import org.ellaria.confluence.cli.helpers.SpaceHelper;
import org.ellaria.confluence.cli.helpers.SpacePermissionHelper;
import org.ellaria.confluence.cli.helpers.SystemHelper;
import org.ellaria.confluence.cli.helpers.TopicHelper;
import org.ellaria.confluence.cli.helpers.TrashHelper;
import org.ellaria.confluence.cli.helpers.UserHelper;
import org.ellaria.confluence.cli.helpers.WatchHelper;
import org.ellaria.confluence.cli.objects.ContentIdentifier;
import org.ellaria.confluence.cli.objects.CopyParameters;
import org.ellaria.confluence.cli.objects.RemoteContent;
import org.ellaria.confluence.cli.objects.RemotePage;
import org.ellaria.confluence.cli.objects.RemoteUser;
import org.ellaria.confluence.cli.objects.SelectionCriteria;
import org.ellaria.confluence.cli.objects.UserGroupEntity;
import org.ellaria.confluence.cli.requesthelpers.AuthenticationHelper;
import org.ellaria.confluence.cli.requesthelpers.PseudoRequestHelper;
import org.ellaria.confluence.cli.requesthelpers.QuestionRequestHelper;
import org.ellaria.confluence.cli.requesthelpers.RequestHelper;
import org.ellaria.confluence.cli.requesthelpers.RpcRequestHelper;

/**
 * Command-line client for the wiki server: reads the command line, runs the action it names
 * through the action's helper and prints the result. The action is the name of a helper's action
 * method; its arguments come from the options named after them.
 */
public class ConfluenceClient extends DefaultRemoteClient {

    /** Which questions a question list holds. */
    public enum QuestionsFilter {
        POPULAR, RECENT, UNANSWERED
    }

    /**
     * Made on first use by getAuthenticationHelper and then reused, unlike the other helpers,
     * which are new on every call.
     */
    protected AuthenticationHelper authenticationHelper;
    /**
     * Null until the first getRemoteServerInfo call fills it; later calls return this same object
     * without asking the server again.
     */
    protected ServerInfo serverInfo;
    /**
     * Null until getClientForTarget first needs a separate client for --targetServer; after that
     * the same client is returned.
     */
    protected ConfluenceClient clientForTarget;
    /** The server of a client made for --targetServer. */
    protected String targetServer;
    /**
     * Starts true so that the first ensureContentIndexIsAccurate call flushes the server's index
     * queue.
     */
    protected boolean contentIndexIsStale = true;

    public ConfluenceClient() {
    }

    /**
     * Builds a client whose settings come from baseToInherit through the superclass constructor.
     */
    public ConfluenceClient(Base baseToInherit) {
        super(baseToInherit);
    }

    /**
     * The JVM exits with the numeric value of the exit code that doWork returns.
     */
    public static void main(String[] args) {
        System.exit(new ConfluenceClient().doWork(args).getValue());
    }

    /** A cloud address is served by the cloud client, which shares this client's settings. */
    @Override
    public ExitCode doWork(String[] args) {
        // A null exit code is the signal from the JSAPResult overload that the address is a cloud
        // one; the same arguments are then run by a cloud client made from this client.
        ExitCode exitCode = super.doWork(args);
        return exitCode == null ? new ConfluenceCloudClient(this).doWork(args) : exitCode;
    }

    /**
     * Keeps the parsed result in the field first, so the option getters used from here on read
     * this parse.
     */
    @Override
    protected ExitCode doWork(com.martiansoftware.jsap.JSAPResult result) {
        jsapResult = result;
        // The cloud subclass skips the check, so the hand-off happens at most once; a failed parse
        // also goes on to the superclass, so parse errors are reported here and not by a cloud
        // client.
        if (!(this instanceof ConfluenceCloudClient) && result.success() && isCloudAddress()) {
            return null;
        }
        return super.doWork(result);
    }

    @Override
    public String getClientName() {
        return "confluence";
    }

    /**
     * getClientForTarget casts the result to ConfluenceClient, so an override must keep returning
     * a ConfluenceClient or a subclass of it.
     */
    @Override
    protected CliClient createClientForRun() {
        return new ConfluenceClient();
    }

    @Override
    protected void addParameters() {
        // The superclass options are added first; every option and switch below gets the same
        // generic help text built from its name.
        super.addParameters();
        // Options read only by the question and topic cases of processAction.
        for (String name : new String[] { "topics", "filter", "topic", "startDate", "endDate", "newName", "featured", "avatar" }) {
            addOption(name, "Argument of the question and topic actions that take " + name + ".");
        }
        // Read only by the exportSite case.
        addSwitch("downloadAllAttachments", "Switch of exportSite: attachments are in the export.");
        // Read only by the restoreExport case.
        addSwitch("deferIndexing", "Switch of restoreExport: the index is not rebuilt.");
        // Options shared by many actions; each action reads just the ones it needs, and an option
        // that is not given reads as an empty string wherever the code compares it with "".
        for (String name : new String[] { "space", "title", "id", "postingDate", "parent", "content", "content2", "labels", "comment",
                "commentPrefix", "cql", "limit", "newSpace", "newTitle", "replaceTitle", "referencePage", "position", "version", "from",
                "keep", "contentRegex", "request", "requestParameters", "requestType", "targetServer", "group", "userId", "exportType" }) {
            addOption(name, "Argument of the actions that take " + name + ".");
        }
        // Switches: absent means false for every action that reads them.
        for (String name : new String[] { "wiki", "markdown", "replace", "minor", "descendents", "children", "ancestors", "clean",
                "personal", "preserveCase", "autoGroup", "lookup", "copyAttachments", "copyBlogs", "copyCategories", "copyComments",
                "copyLabels", "copyPermissions", "mergePermissions" }) {
            addSwitch(name, "Switch of the actions that take " + name + ".");
        }
        // spaces
        for (String name : new String[] { "name", "description", "home", "blueprint" }) {
            addOption(name, "Argument of the actions that take " + name + ".");
        }
        // The remaining groups add space, user, permission and shortcut arguments in the same way.
        addSwitch("clearContent", "With addSpace --continue: removes the content of an existing space.");
        // users, groups, permissions and shortcuts
        for (String name : new String[] { "userKey", "userPassword", "userFullName", "userEmail", "defaultGroup", "mimeType", "permissions",
                "url" }) {
            addOption(name, "Argument of the actions that take " + name + ".");
        }
        for (String name : new String[] { "notify", "activate", "deactivate" }) {
            addSwitch(name, "Switch of the actions that take " + name + ".");
        }
        // Read by addComment: when given, the new comment answers that comment and no content is
        // looked up.
        addOption("parentId", "Id of the comment that a new comment answers.");
    }

    /** Runs the action named by --action. */
    @Override
    protected String processAction() throws ClientException, RemoteRestException {
        // Each case reads its own options and returns the text its helper gives back; a name with
        // no case falls through to default and fails.
        String action = getString("action");
        switch (action) {
        // system
        case "getServerInfo": {
            // The server information, fetched or taken from the cache, is formatted into a builder
            // and passed with a heading to standardFinishNew.
            StringBuilder builder = new StringBuilder();
            getRemoteServerInfo().appendFormattedOutput(builder);
            return standardFinishNew("Server information", builder);
        }
        case "login":
            // Uses the common user and password options.
            return getAuthenticationHelper().login(getUser(), getPassword());
        case "renderRequest":
            return getPseudoRequestHelper().renderRequest(getContentIdentifierFromParameters(null));
        case "render":
            // The content is passed only when --content was given, and null otherwise; --wiki
            // decides whether it is converted from wiki markup.
            return getContentHelper().renderContent(getContentIdentifierFromParameters(null), getBoolean("clean"),
                    getJsapResult().userSpecified("content") ? getString("content") : null, shouldConvertContentFromWiki());
        // pages
        case "getPage":
            // The identifier is typed as a page here, unlike most actions, which pass null and
            // leave the type unset.
            return getPageHelper().getPage(getContentIdentifierFromParameters(RemoteContent.ContentType.PAGE), getInteger("outputFormat"));
        case "storePage":
            // storePage always replaces an existing page, while addPage below replaces only with
            // --replace.
            return getPageHelper().storePage(getContentIdentifierFromParameters(null), true, getBoolean("continue"));
        case "addPage":
            return getPageHelper().storePage(getContentIdentifierFromParameters(null), getBoolean("replace"), getBoolean("continue"));
        case "modifyPage":
            return getPageHelper().modifyPage(getContentIdentifierFromParameters(null));
        case "convertToStorageFormat":
            // The file is read only when --file was given, in the encoding of --encoding;
            // otherwise null is passed.
            return getPageHelper().convertToStorageFormat(getStringOrNull("content"), getStringOrNull("content2"),
                    getJsapResult().userSpecified("file") ? getFileAsString(getString("file"), getString("encoding")) : null,
                    getBoolean("markdown"));
        case "getPageList":
            // List actions default their limit to Integer.MAX_VALUE, which means no cap; regex and
            // contentRegex become null patterns when empty.
            return getPageHelper().getPageList(getString("cql"), getContentIdentifierFromParameters(null), getLabelsParameter(),
                    getInteger("limit", Integer.MAX_VALUE), getRegexPattern(), getPattern("contentRegex"), getDateFormatHelper(),
                    getInteger("outputFormat"));
        case "copyPage":
            // The source must already exist; a new TrackingCounts is made for each run, and the
            // copy goes to newSpace and newTitle.
            return getPageHelper().copyPage(new TrackingCounts(), getPageHelper().getExistingPage(), getNewContentIdentifier(),
                    getStringOrNull("parent"), getString("replaceTitle"), getBoolean("children"), getBoolean("descendents"), true,
                    new CopyParameters(this));
        case "copyPageHierarchy":
            return getPageHelper().copyPageHierarchy(getPageHelper().getExistingPage(), getNewContentIdentifier(), new CopyParameters(this));
        case "movePage":
            return getPageHelper().movePage(getPageHelper().getExistingPage(), getString("parent"), getString("newSpace"),
                    getString("referencePage"), getString("position"), getBoolean("continue"));
        case "removePage":
            // With --descendents the pages below are removed as well.
            return getPageHelper().removePage(getContentIdentifierFromParameters(null), getBoolean("descendents"), getBoolean("continue"));
        case "getPageHistoryList":
            return getPageHelper().getPageHistoryListRpc(getPageHelper().getExistingPage());
        // content
        case "getContent":
            return getContentHelper().getContent(getContentIdentifierFromParameters(null), getInteger("outputFormat"));
        case "getSource":
            return getContentHelper().getSource(getContentIdentifierFromParameters(null));
        case "renameContent":
            return getContentHelper().renameContent(getContentHelper().getContent(getContentIdentifierFromParameters(null), true, true),
                    getRequiredString("newTitle"), getStringOrNull("parent"));
        case "removeContent":
            // Removes by id alone, which must be given and numeric.
            return getContentHelper().removeContent(getRequiredLong("id"), getBoolean("descendents"));
        case "removeContentVersion":
            return getContentHelper().removeContentVersion(getContentHelper().getContent(getContentIdentifierFromParameters(null), true, true),
                    getRequiredInteger("version"));
        case "removeContentVersions":
            // Here the limit defaults to 1, not to no cap; an absent --keep is passed to
            // SelectionCriteria.TYPE.toType as null.
            return getContentHelper().removeContentVersions(getContentHelper().getContent(getContentIdentifierFromParameters(null), true, true),
                    getString("from"), getInteger("limit", 1), getRegexPattern(), SelectionCriteria.TYPE.toType(getStringOrNull("keep")),
                    getBoolean("simulate"));
        case "getContentHistoryList":
            return getContentHelper().getContentHistoryList(getContentHelper().getContent(getContentIdentifierFromParameters(null), true, true),
                    getInteger("outputFormat"), getInteger("limit", Integer.MAX_VALUE), getRegexPattern(), getPattern("contentRegex"));
        case "getContentList":
            // The CQL query is required here, unlike getPageList, which also accepts space, title
            // and labels.
            return getContentHelper().getContentList(getRequiredString("cql"), getInteger("limit", Integer.MAX_VALUE), getRegexPattern(),
                    getDateFormatHelper(), getInteger("outputFormat"));
        // spaces
        case "addSpace":
            // The space key is required; --personal and --continue are passed on as switches.
            return getSpaceHelper().addSpace(getRequiredString("space"), getStringOrNull("name"), getStringOrNull("description"),
                    getStringOrNull("home"), getStringOrNull("blueprint"), getBoolean("personal"), getBoolean("continue"));
        case "updateSpace":
            return getSpaceHelper().updateSpace(getRequiredString("space"), getStringOrNull("name"), getStringOrNull("description"),
                    getStringOrNull("home"));
        case "removeSpace":
            return getSpaceHelper().removeSpace(getRequiredString("space"));
        case "getSpace":
            return getSpaceHelper().getSpace(getRequiredString("space"));
        case "getSpaceList":
            return getSpaceHelper().getSpaceList(getBoolean("personal"), getInteger("limit", Integer.MAX_VALUE), getRegexPattern(), null);
        case "copySpace":
            return getSpaceHelper().copySpace(getRequiredString("space"), getString("newSpace"), getStringOrNull("name"),
                    getStringOrNull("description"), getStringOrNull("home"), new CopyParameters(this));
        // running action lines
        case "run":
            // Runs the action lines through the superclass run method.
            return run();
        case "runFromPageList":
            return getPageHelper().runFromPageList(getString("cql"), getContentIdentifierFromParameters(null), getLabelsParameter(),
                    getInteger("limit", Integer.MAX_VALUE), getRegexPattern(), getPattern("contentRegex"));
        case "runFromContentList":
            return getContentHelper().runFromContentList(getRequiredString("cql"), getInteger("limit", Integer.MAX_VALUE), getRegexPattern());
        case "runFromQuestionList":
            // The filter text is turned into a QuestionHelper filter; dates, topic and user narrow
            // the list.
            return getQuestionHelper().runFromQuestionList(QuestionHelper.QuestionsFilter.getQuestionFilter(getString("filter")),
                    getString("topic"), getString("userId"), getDateFormatHelper(), getString("regex"), getInteger("limit", Integer.MAX_VALUE),
                    getString("startDate"), getString("endDate"));
        case "runFromTopicList":
            return getTopicHelper().runFromTopicList(getString("regex"), getInteger("limit", Integer.MAX_VALUE));
        case "runFromSpaceList":
            return getSpaceHelper().runFromSpaceList(getBoolean("personal"), getInteger("limit", Integer.MAX_VALUE), getRegexPattern(), null);
        case "runFromBlogList":
            return getBlogHelper().runFromBlogList(getString("space"), getLabelsParameter(), getInteger("limit", Integer.MAX_VALUE),
                    getRegexPattern(), null);
        case "runFromCommentList":
            return getCommentHelper().runFromCommentList(getPageHelper().getExistingPage(), getInteger("limit", Integer.MAX_VALUE),
                    getRegexPattern());
        case "runFromUserList":
            return getUserHelper().runFromUserList(getBoolean("quiet"), getBoolean("simulate"), getString("group"),
                    getInteger("limit", Integer.MAX_VALUE), getRegexPattern(), getBoolean("continue"));
        case "runFromGroupList":
            return getUserHelper().runFromGroupList(getString("userId"), getInteger("limit", Integer.MAX_VALUE), getRegexPattern());
        case "runFromWatchList":
            return getWatchHelper().runFromWatchList(getContentIdentifierFromParameters(null), getInteger("limit", Integer.MAX_VALUE),
                    getRegexPattern());
        case "runFromShortcutList":
            // The shortcut category is read from the options by the shortcut helper itself.
            return getShortcutHelper().runFromShortcutList(getRequiredString("space"), getShortcutHelper().getCategoryFromParameters(),
                    getInteger("limit", Integer.MAX_VALUE), getRegexPattern());
        case "runFromAttachmentList":
            // A page id is passed only when --title or --id was given; with just --space or --cql
            // the id is null and the page is never looked up.
            return getAttachmentHelper().runFromAttachmentList(getString("cql"), getString("title").equals("") && getLongOrNull("id") == null
                    ? null : getPageHelper().getExistingPageOrBlog().getId(), getString("space"), getInteger("outputFormat"),
                    getInteger("limit", Integer.MAX_VALUE), getRegexPattern());
        case "runFromAttachmentVersionList":
            return getAttachmentHelper().runFromAttachmentVersionList(getPageHelper().getExistingPageOrBlog(), getRequiredString("name"),
                    getInteger("limit", Integer.MAX_VALUE), getRegexPattern());
        case "runFromTrashList":
            return getTrashHelper().runFromTrashList(getContentIdentifierFromParameters(null), getInteger("limit", Integer.MAX_VALUE),
                    getRegexPattern());
        // publish and load
        case "publishPage":
            // File content from --file takes the place of --content when --file was given.
            return getPublishHelper().publishPage(getString("space"), getString("title"),
                    getJsapResult().userSpecified("file") ? getFileAsString(getString("file"), getString("encoding")) : getString("content"),
                    getString("newSpace"), getRequiredString("newTitle"), getString("parent"), getBoolean("replace"),
                    shouldConvertContentFromWiki());
        case "loadFiles":
            // A LoadHelper is built directly here instead of through a getter.
            return new LoadHelper(this).loadFiles(getRequiredString("file"), getContentIdentifierFromParameters(null), getString("parent"),
                    getStringOrNull("content"), getString("group"), getBoolean("replace"), getBoolean("continue"));
        // export and restore
        case "exportPage":
            return getExportHelper().exportPage(getPageHelper().getExistingPage(), new File(getRequiredString("file")),
                    getBoolean("descendents"), getBoolean("children"));
        case "exportSpace":
            // The export type is passed as given, empty when absent.
            return getExportHelper().exportSpace(getRequiredString("space"), getString("exportType"), new File(getRequiredString("file")));
        case "exportSite":
            // With --downloadAllAttachments the attachments go into the export.
            return getExportHelper().exportSite(getRequiredString("file"), getBoolean("downloadAllAttachments"));
        case "restoreExport":
            // With --deferIndexing the index is not rebuilt after the restore.
            return getExportHelper().restoreExport(getRequiredString("file"), getBoolean("deferIndexing"));
        case "exportData":
            return getExportHelper().exportData();
        // blogs
        case "getBlogList":
            return getBlogHelper().getBlogList(getString("space"), getLabelsParameter(), getInteger("limit", Integer.MAX_VALUE),
                    getRegexPattern(), null, getDateFormatHelper(), getInteger("outputFormat"));
        case "copyBlog":
            // The target identifier is typed as a blog post and takes its date from --postingDate,
            // as the source does.
            return getBlogHelper().copyBlog(getContentIdentifierFromParameters(RemoteContent.ContentType.BLOGPOST), new ContentIdentifier(
                    getString("newSpace"), getString("newTitle"), null, getPostingDateParameter(), RemoteContent.ContentType.BLOGPOST),
                    getString("commentPrefix"), new CopyParameters(this));
        // questions and topics
        case "addQuestion":
            // The title is required; content and topics are null when not given.
            return getQuestionHelper().addQuestion(getRequiredString("title"), getStringOrNull("content"), getStringOrNull("topics"));
        case "getQuestion":
            return getQuestionHelper().getQuestion(getString("title"), getLongOrNull("id"), getDateFormatHelper());
        case "removeQuestion":
            return getQuestionHelper().removeQuestion(getString("title"), getLongOrNull("id"));
        case "addQuestionWatch":
        case "removeQuestionWatch":
            // One case serves both actions: a name starting with "add" adds the watch and any
            // other removes it.
            return getQuestionHelper().addOrRemoveQuestionWatch(getString("title"), getLongOrNull("id"), action.startsWith("add"));
        case "getQuestionList":
            return getQuestionHelper().getQuestionList(QuestionHelper.QuestionsFilter.getQuestionFilter(getString("filter")),
                    getString("topic"), getString("userId"), getDateFormatHelper(), getString("regex"), getInteger("limit", Integer.MAX_VALUE),
                    getString("startDate"), getString("endDate"), getInteger("outputFormat"));
        case "addTopic":
            // A missing --featured, or any text other than "true" in any case, gives false.
            return getTopicHelper().addTopic(getRequiredString("name"), getString("description"), Boolean.parseBoolean(getString("featured")),
                    getStringOrNull("avatar"), getBoolean("replace"));
        case "updateTopic":
            // featured is null when the option is absent, so the helper can tell absent apart from
            // "false".
            return getTopicHelper().updateTopic(getString("name"), getStringOrNull("newName"), getLongOrNull("id"),
                    getStringOrNull("description"), getStringOrNull("featured") == null ? null : Boolean.valueOf(getString("featured")),
                    getStringOrNull("avatar"));
        case "getTopic":
            return getTopicHelper().getTopic(getString("name"), getLongOrNull("id"));
        case "removeTopic":
            return getTopicHelper().removeTopic(getString("name"), getLongOrNull("id"));
        case "addTopicWatch":
        case "removeTopicWatch":
            return getTopicHelper().addOrRemoveTopicWatch(getString("name"), getLongOrNull("id"), action.startsWith("add"));
        case "getTopicList":
            return getTopicHelper().getTopicList(getString("regex"), getInteger("limit", Integer.MAX_VALUE));
        // users and groups
        case "addUser":
            // The user id is required; the other fields are passed as given, empty when absent.
            return getUserHelper().addUser(getRequiredString("userId"), getString("userPassword"), getString("userEmail"),
                    getString("userFullName"), getBoolean("notify"), getBoolean("preserveCase"), getString("group"), getBoolean("continue"));
        case "updateUser":
            // The user is found by --userKey when given, else by --userId.
            return getUserHelper().updateUser(getUserFromParameters(), getStringOrNull("userEmail"), getStringOrNull("userFullName"),
                    getBoolean("activate"), getBoolean("deactivate"));
        case "removeUser":
            return getUserHelper().removeUser(getRequiredString("userId"), getBoolean("continue"));
        case "getUser":
            return getUserHelper().getUser(getStringOrNull("userId"), getStringOrNull("userKey"), getStringOrNull("group"));
        case "getUserList":
            return getUserHelper().getUserList(getString("group"), getInteger("outputFormat"), getInteger("limit", Integer.MAX_VALUE),
                    getRegexPattern());
        case "addGroup":
            // With --preserveCase the group name is passed without change of case.
            return getUserHelper().addGroup(getRequiredString("group"), getBoolean("preserveCase"), getBoolean("continue"));
        case "removeGroup":
            return getUserHelper().removeGroup(getRequiredString("group"), getString("defaultGroup"), getBoolean("continue"));
        case "getGroupList":
            return getUserHelper().getGroupList(getString("userId"), getInteger("outputFormat"), getInteger("limit", Integer.MAX_VALUE),
                    getRegexPattern());
        case "addUserToGroup":
            return getUserHelper().addUserToGroup(getRequiredString("userId"), getRequiredString("group"), getBoolean("autoGroup"),
                    getBoolean("preserveCase"), getBoolean("continue"));
        case "removeUserFromGroup":
            return getUserHelper().removeUserFromGroup(getRequiredString("userId"), getRequiredString("group"), getBoolean("continue"));
        case "addUserPicture":
            // The picture file and user id are required; the mime type may be empty.
            return getUserHelper().addUserPicture(getRequiredString("userId"), getRequiredString("file"), getString("mimeType"));
        // permissions
        case "addPermissions":
        case "removePermissions":
            // Both actions share a case; only the exact name addPermissions adds, the other
            // removes.
            return getPermissionHelper().doPermissions(getRequiredString("permissions"), getEntityList(), action.equals("addPermissions"),
                    getBoolean("continue"));
        case "removeAllPermissionsForGroup":
            return getPermissionHelper().removeAllPermissionsForGroup();
        case "copyPermissions":
            // The target may be on another server when --targetServer is given.
            return getPermissionHelper().copyPermissions(getClientForTarget(), getContentIdentifierFromParameters(null),
                    getNewContentIdentifier(), getBoolean("mergePermissions"));
        case "getPermissionList":
            return getPermissionHelper().getPermissionList(getContentIdentifierFromParameters(null), getStringOrNull("userId"),
                    getStringOrNull("group"), getInteger("outputFormat"));
        case "getSpacePermissionList":
            // The space is read as given, so it may be empty.
            return getSpacePermissionHelper().getSpacePermissionList(getString("space"), getBoolean("personal"));
        // watches
        case "addWatch":
        case "removeWatch":
            // Only the exact name addWatch adds; userId and userKey are null when absent.
            return getWatchHelper().addOrRemoveWatch(getContentIdentifierFromParameters(null), getStringOrNull("userId"),
                    getStringOrNull("userKey"), getBoolean("descendents"), getBoolean("children"), action.equals("addWatch"));
        case "getWatchList":
            return getWatchHelper().getWatchList(getContentIdentifierFromParameters(null), getInteger("limit", Integer.MAX_VALUE),
                    getRegexPattern());
        // space shortcuts
        case "addShortcut":
            return getShortcutHelper().addShortcut(getContentIdentifierFromParameters(null), getString("name"), getString("url"));
        case "removeShortcut":
            return getShortcutHelper().removeShortcut(getRequiredString("space"), getStringOrNull("name"), getLongOrNull("id"),
                    getBoolean("continue"));
        case "showShortcut":
        case "hideShortcut":
            // Only the exact name showShortcut shows; the other hides.
            return getShortcutHelper().showHideShortcut(getRequiredString("space"), getStringOrNull("name"), getLongOrNull("id"),
                    getBoolean("continue"), action.equals("showShortcut"));
        case "moveShortcut":
            return getShortcutHelper().moveShortcut(getRequiredString("space"), getRequiredString("name"), getString("position"),
                    getBoolean("continue"));
        case "getShortcut":
            return getShortcutHelper().getShortcut(getRequiredString("space"), getStringOrNull("name"), getLongOrNull("id"));
        case "getShortcutList":
            return getShortcutHelper().getShortcutList(getRequiredString("space"), getShortcutHelper().getCategoryFromParameters(),
                    getInteger("limit", Integer.MAX_VALUE), getRegexPattern());
        // comments
        case "addComment":
            // With --parentId the reply needs no content, so null is passed; without it the
            // comment goes on the existing page or post.
            return getCommentHelper().addComment(getLongOrNull("parentId") == null ? getContentHelper().getExistingContent() : null,
                    getRequiredString("content"), getLongOrNull("parentId"), shouldConvertContentFromWiki(), getBoolean("markdown"));
        case "getComment":
            return getCommentHelper().getComment(getRequiredLong("id"));
        case "getComments":
            return getCommentHelper().getComments(getContentHelper().getExistingContent(), getInteger("limit", Integer.MAX_VALUE),
                    getRegexPattern());
        case "updateComment":
            return getCommentHelper().updateComment(getRequiredLong("id"), getRequiredString("content"), shouldConvertContentFromWiki(),
                    getBoolean("markdown"));
        case "removeComment":
            return getCommentHelper().removeComment(getRequiredLong("id"), getBoolean("descendents"));
        case "removeComments":
            return getCommentHelper().removeComments(getContentIdentifierFromParameters(null));
        case "copyComments": {
            RemoteContent content = getContentHelper().getExistingContent();
            // The target content is found by getTargetContent and may be on the target server.
            return getCommentHelper().copyComments(content, getTargetContent(content), getString("commentPrefix"), getDateFormatHelper());
        }
        case "getCommentList":
            return getCommentHelper().getCommentList(getPageHelper().getExistingPage(), getInteger("outputFormat"), getDateFormatHelper(),
                    getInteger("limit", Integer.MAX_VALUE), getRegexPattern());
        // labels
        case "addLabels":
            return getLabelHelper().addLabels(getContentIdentifierFromParameters(null),
                    CsvUtilities.csvDataAsListWithSingleQuote(getRequiredString("labels")), getStringOrNull("name"));
        case "removeLabels":
            return getLabelHelper().removeLabels(getContentIdentifierFromParameters(null),
                    CsvUtilities.csvDataAsListWithSingleQuote(getRequiredString("labels")), getStringOrNull("name"));
        case "copyLabels": {
            RemotePage page = getPageHelper().getExistingPage();
            // The target page is found through the target client, in --newSpace or else in the
            // source page's space.
            return getLabelHelper().copyLabels(page, getClientForTarget().getPageHelper().getExistingPage(
                    new ContentIdentifier(getString("newSpace", page.getSpace().getKey()), getRequiredString("newTitle"))));
        }
        case "getLabelList":
            // Labels are listed for the CQL query or the content given; the null and false
            // arguments are fixed for this action.
            return getLabelHelper().getLabelList(getString("cql"), getContentIdentifierFromParameters(null), null, false, false,
                    getInteger("outputFormat"), getInteger("limit", Integer.MAX_VALUE), getRegexPattern());
        // attachments
        case "addAttachment":
            return getAttachmentHelper().addAttachment(getPageHelper().getExistingPageOrBlog(), getStringOrNull("name"),
                    getStringOrNull("mimeType"), getString("comment"), getBoolean("minor"), getStringOrNull("file"), getStringOrNull("content"),
                    getLabelsParameter(), getString("encoding"));
        case "addAttachments":
            return getAttachmentHelper().addAttachments(getPageHelper().getExistingPageOrBlog(), getStringOrNull("mimeType"),
                    getString("comment"), getBoolean("minor"), getRequiredString("file"), null, getLabelsParameter(), getString("encoding"),
                    getBoolean("descendents"), getRegexPattern());
        case "getAttachment":
            // Version 0 is passed when --version is absent; the data is written to the required
            // file.
            return getAttachmentHelper().getAttachmentData(getPageHelper().getExistingPageOrBlog(), getRequiredString("name"),
                    getInteger("version", 0), getRequiredString("file"), getString("encoding"));
        case "removeAttachment":
            return getAttachmentHelper().removeAttachment(getPageHelper().getExistingPageOrBlog(), getRequiredString("name"));
        case "copyAttachments": {
            RemoteContent content = getPageHelper().getExistingPageOrBlog();
            // The cast selects the RemotePage overload at compile time; other content, such as a
            // blog post, goes to the RemoteContent overload.
            return content instanceof RemotePage
                    ? getAttachmentHelper().copyAttachments((RemotePage) content, getTargetContent(content), getBoolean("copyLabels"),
                            getBoolean("minor"), getRegexPattern())
                    : getAttachmentHelper().copyAttachments(content, getTargetContent(content), getBoolean("copyLabels"), getBoolean("minor"),
                            getRegexPattern());
        }
        case "removeAttachmentVersion":
            return getAttachmentHelper().removeAttachmentVersion(getPageHelper().getExistingPageOrBlog(), getRequiredString("name"),
                    getRequiredInteger("version"));
        case "removeAttachmentVersions":
            // As with content versions, the limit defaults to 1 and an absent --keep is passed as
            // null.
            return getAttachmentHelper().removeAttachmentVersions(getPageHelper().getExistingPageOrBlog(), getRequiredString("name"),
                    getString("from"), getDateFormatHelper(), getInteger("limit", 1), getRegexPattern(),
                    SelectionCriteria.TYPE.toType(getStringOrNull("keep")));
        case "getAttachmentList":
            // As in runFromAttachmentList, the page is looked up only when --title or --id was
            // given.
            return getAttachmentHelper().getAttachmentList(getString("cql"), getString("title").equals("") && getLongOrNull("id") == null
                    ? null : getPageHelper().getExistingPageOrBlog().getId(), getString("space"), getInteger("outputFormat"),
                    getInteger("limit", Integer.MAX_VALUE), getRegexPattern());
        case "getAttachmentVersionList":
            return getAttachmentHelper().getAttachmentVersionList(getPageHelper().getExistingPageOrBlog(), getRequiredString("name"),
                    getInteger("limit", Integer.MAX_VALUE), getRegexPattern());
        // trash
        case "removeTrash":
            // Empties the trash for the space named in the identifier.
            return getTrashHelper().removeTrash(getContentIdentifierFromParameters(null));
        case "getTrashList":
            return getTrashHelper().getTrashList(getContentIdentifierFromParameters(null), getInteger("limit", Integer.MAX_VALUE),
                    getRegexPattern());
        default:
            // An unknown action name is reported as a parameter error naming the action.
            throw new ParameterClientException("Action " + action + " is not valid.");
        }
    }

    /** The user named by --userKey, or else by --userId. */
    protected RemoteUser getUserFromParameters() throws ClientException, RemoteRestException {
        // An empty --userKey means the lookup is by --userId, which is then required; otherwise
        // userId is null and the key is used, e.g. --userKey k1 finds the user by k1 alone.
        String userKey = getString("userKey");
        return getUserHelper().getUserInternal(userKey.equals("") ? getRequiredString("userId") : null, userKey, null, false, true);
    }

    /** The groups (--group) and users (--userId) that permissions are for; anonymous stands for anonymous users. */
    protected List<UserGroupEntity> getEntityList() throws ClientException, RemoteRestException {
        // Groups are added before users; each entry that matches the anonymous check becomes a
        // no-argument UserGroupEntity.
        List<UserGroupEntity> list = new ArrayList<>();
        for (String group : CsvUtilities.csvDataAsListWithSingleQuote(getString("group"))) {
            list.add(UserGroupEntity.matchAnonymous(group) ? new UserGroupEntity() : new UserGroupEntity(group));
        }
        for (String userId : CsvUtilities.csvDataAsListWithSingleQuote(getString("userId"))) {
            // Each user id is looked up on the server through the user helper before it is added.
            list.add(UserGroupEntity.matchAnonymous(userId) ? new UserGroupEntity()
                    : new UserGroupEntity(getUserHelper().getUserInternal(userId, false, true)));
        }
        return list;
    }

    /**
     * An empty value gives null, meaning no filter; a bad pattern such as "a(" for contentRegex
     * fails with "Invalid contentRegex: " and the parser's message.
     */
    protected Pattern getPattern(String name) throws ClientException {
        String regex = getString(name);
        try {
            return regex.equals("") ? null : Pattern.compile(regex);
        } catch (java.util.regex.PatternSyntaxException e) {
            throw new ParameterClientException("Invalid " + name + ": " + e.getMessage());
        }
    }

    protected Long getRequiredLong(String name) throws ClientException {
        // getLongOrNull gives null for text that is not a number, which is reported as such.
        Long value = getLongOrNull(getRequiredString(name).equals("") ? name : name);
        if (value == null) {
            throw new ParameterClientException("Parameter '" + name + "' must be a number.");
        }
        return value;
    }

    protected int getRequiredInteger(String name) throws ClientException {
        // intValue keeps only the low 32 bits, so a value above the int range wraps, e.g.
        // 4294967297 becomes 1.
        return getRequiredLong(name).intValue();
    }

    /** Space, title and posting date of the copy or move target. */
    protected ContentIdentifier getNewContentIdentifier() {
        // The id is always null here, so the target is named only by space, title and posting
        // date.
        return new ContentIdentifier(getString("newSpace"), getString("newTitle"), null, getPostingDateParameter());
    }

    /** The page or blog post named by newSpace (by default the source's space), newTitle and postingDate. */
    protected RemoteContent getTargetContent(RemoteContent source) throws ClientException, RemoteRestException {
        // Resolved through the target client, so with --targetServer the content is looked up
        // there; newSpace defaults to the source's space key.
        return getClientForTarget().getContentHelper().getContent(new ContentIdentifier(getString("newSpace", source.getSpace().getKey()),
                getRequiredString("newTitle"), null, getPostingDateParameter()), true, true);
    }

    public ContentIdentifier getContentIdentifierFromParameters(RemoteContent.ContentType type) {
        // Space, title, id and posting date come straight from the options; the type is set only
        // when the caller gives one.
        ContentIdentifier cid = new ContentIdentifier(getString("space"), getString("title"), getLongOrNull("id"), getPostingDateParameter());
        if (type != null) {
            cid.setType(type);
        }
        return cid;
    }

    public String getPostingDateParameter() {
        return getString("postingDate");
    }

    /** Today's date moved by the years, months and days given, as yyyy-MM-dd. */
    public String getPostingDate(int years, int months, int days, boolean dateOnly, boolean local) {
        // The fields are added in order, years, then months, then days; adding one month to the
        // 31st, with a 30-day month next, gives the 30th, because Calendar clamps the day.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, years);
        calendar.add(Calendar.MONTH, months);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        // Formatted in the JVM's default time zone; dateOnly false adds the time to the second.
        return new SimpleDateFormat(dateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss").format(calendar.getTime());
    }

    /** The labels given, or null when none are. */
    public List<String> getLabelsParameter() {
        // No labels gives null and not an empty list, so callers can tell that no label filter was
        // asked for.
        return getString("labels").equals("") ? null : CsvUtilities.csvDataAsListWithSingleQuote(getString("labels"));
    }

    public String getFileParameter() {
        return getString("file");
    }

    /** Content given with --wiki is wiki markup, to be converted to storage format. */
    public boolean shouldConvertContentFromWiki() {
        return getBoolean("wiki");
    }

    public String appendCqlAndTerm(String cql, String term) {
        // A blank query gives the term alone; otherwise "space = X" and "type = page" give "space
        // = X and type = page".
        return StringUtils.isBlank(cql) ? term : cql + " and " + term;
    }

    /**
     * Setting it back to true makes the next ensureContentIndexIsAccurate call flush again.
     */
    public void setContentIndexIsStale(boolean contentIndexIsStale) {
        this.contentIndexIsStale = contentIndexIsStale;
    }

    /** While the content index is stale, a search first flushes the server's queued index entries. */
    public void ensureContentIndexIsAccurate() throws ClientException, RemoteRestException {
        // The flag is cleared only after a flush that returns; if the flush throws, it stays true
        // and the next call tries again.
        if (contentIndexIsStale) {
            getSystemHelper().flushSearchIndexQueue();
        }
        contentIndexIsStale = false;
    }

    public String getTargetServerParameter() {
        // A target client answers empty, so getClientForTarget returns the target client itself
        // and never nests another.
        return targetServer != null ? "" : getString("targetServer");
    }

    public String getTargetMessageFragment() {
        // The fragment is " on " plus the target server, and empty in a client that has no target
        // server.
        return targetServer == null ? "" : " on " + targetServer;
    }

    @Override
    public String getServer() {
        // On a target client, anything that reads getServer gets the target address instead of the
        // --server value.
        return targetServer != null ? targetServer : super.getServer();
    }

    /** The client for --targetServer, or this client when none is given. */
    public ConfluenceClient getClientForTarget() {
        // With no --targetServer, actions that accept a target work on this client.
        if (getTargetServerParameter().equals("")) {
            return this;
        }
        // Made once and cached; the parsed options are shared so the target client reads the same
        // values, and verbose and debug follow this client.
        if (clientForTarget == null) {
            clientForTarget = (ConfluenceClient) createClientForRun();
            clientForTarget.cloneClient(this);
            clientForTarget.jsap = jsap;
            clientForTarget.jsapResult = jsapResult;
            clientForTarget.targetServer = StringUtils.removeEnd(getString("targetServer"), "/");
            clientForTarget.setVerbose(verbose);
            clientForTarget.setDebug(debug);
        }
        return clientForTarget;
    }

    @Override
    public ConfluenceClient getParentClient() {
        // Null when there is no parent client or it is not a ConfluenceClient.
        return parentClient instanceof ConfluenceClient ? (ConfluenceClient) parentClient : null;
    }

    /** The server's version is at least the release given; the message, if any, is thrown otherwise when asked. */
    public boolean validateConfluenceRelease(String release, boolean throwException, String message) throws ClientException, RemoteRestException {
        // Compares part by part, so a server at "7.4.1" meets release "7.4"; a blank message falls
        // back to the default "Requires release ... or later." text.
        boolean valid = compareVersions(getRemoteServerInfo().getVersion(), release) >= 0;
        if (!valid && throwException) {
            throw new ClientSpecificException(StringUtils.defaultIfBlank(message, "Requires release " + release + " or later."));
        }
        return valid;
    }

    protected static int compareVersions(String version, String other) {
        // A null server version becomes an empty string, which compares as 0; the release argument
        // must not be null, since it is split directly.
        String[] parts = StringUtils.defaultString(version).split("\\.");
        String[] otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            // Missing parts count as 0 and parts that are not numbers become 0 through
            // NumberUtils.toInt; the comparison is numeric, so "7.13" is above "7.4".
            int compare = Integer.compare(i < parts.length ? org.apache.commons.lang3.math.NumberUtils.toInt(parts[i]) : 0,
                    i < otherParts.length ? org.apache.commons.lang3.math.NumberUtils.toInt(otherParts[i]) : 0);
            if (compare != 0) {
                return compare;
            }
        }
        return 0;
    }

    /** The server's getServerInfo method; the first call also starts the session. */
    @Override
    public ServerInfo getRemoteServerInfo() throws ClientException, RemoteRestException {
        // Only the first call asks the server; the result is kept in serverInfo for the life of
        // the client.
        if (serverInfo == null) {
            DefaultRequestHelper helper = new DefaultRequestHelper(this, RpcRequestHelper.DEFAULT_SERVICE);
            // The call is a POST to the default RPC service with an empty JSON array as its body.
            helper.setRequestType(DefaultRequestHelper.RequestType.POST);
            long time = System.currentTimeMillis();
            helper.setPostData("[]");
            helper.makeRequest("/getServerInfo");
            // The time measured covers only the request, and is kept as the response time.
            time = System.currentTimeMillis() - time;
            JSONObject json = helper.getResponseJson();
            ServerInfo info = new ServerInfo();
            info.setProduct("Confluence");
            info.setBaseUrl(JsonUtils.getString(json, "baseUrl"));
            info.setBuild(JsonUtils.getString(json, "buildId"));
            // The version is joined from the major, minor and patch fields, e.g. 7, 4 and 1 give
            // "7.4.1", which compareVersions then reads.
            info.setVersion(JsonUtils.getString(json, "majorVersion") + "." + JsonUtils.getString(json, "minorVersion") + "."
                    + JsonUtils.getString(json, "patchLevel"));
            info.setCloud(isCloudAddress());
            // The license message is always "Not available", with a cloud suffix for a cloud
            // address.
            info.setLicenseMessage("Not available" + (info.isCloud() ? " for this Cloud instance." : ""));
            info.setResponseTime(time);
            serverInfo = info;
        }
        return serverInfo;
    }

    // The helpers: request helpers are made afresh for each use, except the authentication helper,
    // which keeps the websudo state of the client.

    public AuthenticationHelper getAuthenticationHelper() {
        // Made once and kept, so the authentication state lasts across every use in this client.
        if (authenticationHelper == null) {
            authenticationHelper = new AuthenticationHelper(this);
        }
        return authenticationHelper;
    }

    public RequestHelper getRequestHelper() {
        return new RequestHelper(this);
    }

    public RpcRequestHelper getRpcRequestHelper() {
        return new RpcRequestHelper(this);
    }

    public PseudoRequestHelper getPseudoRequestHelper() {
        return new PseudoRequestHelper(this);
    }

    public QuestionRequestHelper getQuestionRequestHelper() {
        return new QuestionRequestHelper(this);
    }

    public ContentHelper getContentHelper() {
        return new ContentHelper(this);
    }

    public PageHelper getPageHelper() {
        return new PageHelper(this);
    }

    public SpaceHelper getSpaceHelper() {
        return new SpaceHelper(this);
    }

    public BlogHelper getBlogHelper() {
        return new BlogHelper(this);
    }

    public CommentHelper getCommentHelper() {
        return new CommentHelper(this);
    }

    public AttachmentHelper getAttachmentHelper() {
        return new AttachmentHelper(this);
    }

    public LabelHelper getLabelHelper() {
        return new LabelHelper(this);
    }

    public UserHelper getUserHelper() {
        return new UserHelper(this);
    }

    public WatchHelper getWatchHelper() {
        return new WatchHelper(this);
    }

    public ShortcutHelper getShortcutHelper() {
        return new ShortcutHelper(this);
    }

    public PermissionHelper getPermissionHelper() {
        return new PermissionHelper(this);
    }

    public SpacePermissionHelper getSpacePermissionHelper() {
        return new SpacePermissionHelper(this);
    }

    public SystemHelper getSystemHelper() {
        return new SystemHelper(this);
    }

    public TrashHelper getTrashHelper() {
        return new TrashHelper(this);
    }

    public PublishHelper getPublishHelper() {
        return new PublishHelper(this);
    }

    public ExportHelper getExportHelper() {
        return new ExportHelper(this);
    }

    public TopicHelper getTopicHelper() {
        return new TopicHelper(this);
    }

    public QuestionHelper getQuestionsHelper() {
        return new QuestionHelper(this);
    }

    public QuestionHelper getQuestionHelper() {
        return new QuestionHelper(this);
    }

    public CsvHelper getCsvHelper() {
        // Each call also makes a new AugmentHelper for the CSV helper.
        return new CsvHelper(this, new AugmentHelper(this));
    }

    public SharedHelper getSharedHelper() {
        return new SharedHelper(this);
    }

    /** Applies replacement maps to text, as this client does for action lines. */
    public CliClient getRunHelper() {
        // Returns this client itself, as the object action lines are run through.
        return this;
    }
}
