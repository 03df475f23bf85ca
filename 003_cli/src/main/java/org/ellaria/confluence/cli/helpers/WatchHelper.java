/*
 * Adds, removes and lists Confluence watches on a space or a page or blog, and runs a list of
 * command lines once per watcher. A ContentIdentifier is resolved to a page, or left null to mean
 * the space, and then routed to REST calls under /user/watch when the client is cloud, or to the
 * RPC request helper otherwise. With the descendents or children flags set, the watch change
 * recurses over child pages found by a CQL query. On cloud, listing pages through REST results 200
 * at a time, and the string-returning entry points format their output through the client's CSV
 * and run-from facilities.
 */
package org.ellaria.confluence.cli.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.ContentIdentifier;
import org.ellaria.confluence.cli.objects.RemoteContent;
import org.ellaria.confluence.cli.objects.RemoteSpace;
import org.ellaria.confluence.cli.objects.RemoteUser;
import org.ellaria.confluence.cli.objects.RemoteWatch;
import org.ellaria.confluence.cli.requesthelpers.RequestHelper;

public class WatchHelper extends ConfluenceHelper
{
    public WatchHelper(ConfluenceClient client)
    {
        super(client);
    }

    /**
     * Entry point for both platforms. Only identifiers that represent a page or blog are looked up
     * as an existing page or blog; any other identifier leaves page null, which makes the watch
     * apply to the whole space.
     */
    public String addOrRemoveWatch(ContentIdentifier cid, String userId, String userKey, boolean descendents,
            boolean children, boolean add)
                    throws CliClient.ClientException, CliClient.RemoteRestException
    {
        RemoteContent page = cid.representsPageOrBlog() ? client
                .getPageHelper().getExistingPageOrBlog(cid) : null;

        return client.isCloud() ? addOrRemoveWatch(cid.getSpace(), page,
                userId, userKey, descendents, children, add)
                : addOrRemoveWatchRpc(cid.getSpace(), page,
                        userId, userKey, descendents, children, add);
    }

    /**
     * REST variant. The user is picked in this order: a non-blank userKey, then a userId;
     * otherwise no user parameter is sent and the message names the client's own user. After the
     * request for the page or space itself, child pages are handled by recursion when descendents
     * or children is set, and a summary line is printed.
     */
    public String addOrRemoveWatch(String space,
            RemoteContent page, String userId, String userKey, boolean descendents,
            boolean children, boolean add)
                    throws CliClient.ClientException, CliClient.RemoteRestException
    {
        String userMessage = null;
        Map<String, String> parameters = new HashMap<String, String>();

        if (StringUtils.isNotBlank(userKey))
        {
            parameters.put(client.isCloud() ? "accountId" : "key", userKey);
            userMessage = "for user with key " + userKey;
        }
        else if (StringUtils.isNotBlank(userId))
        {
            if (client.isCloud())
            {
                // On cloud a userId has to become an account id, so the user is fetched and its
                // key is sent as accountId.
                RemoteUser user = client.getUserHelper()
                        .getUserInternal(userId, false, true);

                parameters.put("accountId", user.getUserKey());
            }
            else
            {
                parameters.put("username", userId);
            }
            userMessage = "for " + CliUtils.quoteString(userId);
        }
        else
        {
            userMessage = "for " + CliUtils.quoteString(client.getUser());
        }

        String request = "/user/watch";
        String contentMessage = "";

        // No page means a space watch. The space is fetched so that its key as returned, not the
        // raw argument, goes into the path and the message.
        if (page == null)
        {
            RemoteSpace remoteSpace = client
                    .getSpaceHelper().getRemoteSpace(space);

            request = request + "/space/" + remoteSpace.getKey();

            contentMessage = " space " + remoteSpace.getKey();
        }
        else
        {
            request = request + "/content/" + page.getId();
            contentMessage = page
                    .getMessageFragmentForPageOrBlog("", client.getDateFormatHelper());
        }

        RequestHelper helper = client.getRequestHelper();

        // POST creates the watch and DELETE removes it on the same path, for example
        // /user/watch/content/12345.
        helper.setRequestType(add ? DefaultRequestHelper.RequestType.POST : DefaultRequestHelper.RequestType.DELETE);
        helper.setParameters(parameters);

        helper.makeStandardRequest(request);

        String childrenMessage = "";

        // Child handling applies only to pages, so a space watch ignores both flags. The query
        // finds direct child pages only, and depth comes from recursion. Each child is called with
        // children=false but descendents unchanged, so with only children set the recursion stops
        // one level down, while descendents keeps descending.
        if ((descendents || children) && page != null)
        {
            String cql = "type=page and parent="
                    + page.getId();
            List<RemoteContent> list = client
                    .getContentHelper().getContentList(cql, null, 1,
                            Integer.MAX_VALUE, null, null);

            for (RemoteContent content : list)
            {
                String message = addOrRemoveWatch(space, content,
                        userId, userKey, descendents, false, add);

                // Per-child messages print only in verbose mode; the summary line below prints
                // either way.
                if (client.getVerbose())
                {
                    client.getOut().println(message);
                }
            }

            childrenMessage = "Watch " + (add ? "added" : "removed")
                    + " for "
                    + (descendents ? "descendents" : "children")
                    + " of" + contentMessage + ".";

            client.getOut().println(childrenMessage);
        }

        return "Watch " + userMessage
                + (add ? " added to" : " removed from")
                + contentMessage + ".";
    }

    /**
     * RPC (server) variant with the same flow and recursion as the REST one. User keys are
     * rejected, and for page watches the userId is passed straight to the RPC helper.
     */
    public String addOrRemoveWatchRpc(String space,
            RemoteContent page, String userId, String userKey, boolean descendents,
            boolean children, boolean add)
                    throws CliClient.ClientException, CliClient.RemoteRestException
    {
        String userMessage = null;

        if (StringUtils.isNotBlank(userKey))
        {
            throw new CliClient.ClientException(
                    "User key is not currently supported for this action.");
        }
        else if (StringUtils.isNotBlank(userId))
        {
            userMessage = "for " + CliUtils.quoteString(userId);
        }
        else
        {
            userMessage = "for " + CliUtils.quoteString(client.getUser());
        }

        String contentMessage = "";

        if (page == null)
        {
            // Space watches here can only be for the current user, so naming any user fails before
            // the space is looked up.
            if (StringUtils.isNotBlank(userId))
            {
                throw new CliClient.ClientException(
                        "On server, only the current user is valid for space watches.");
            }

            RemoteSpace remoteSpace = client
                    .getSpaceHelper().getRemoteSpace(space);

            client.getRpcRequestHelper()
                    .addOrRemoveWatchForSpace(remoteSpace.getKey(), add);

            contentMessage = " space " + remoteSpace.getKey();
        }
        else
        {
            client.getRpcRequestHelper().addOrRemoveWatchForPage(
                    page.getId(), userId, add);

            contentMessage = page
                    .getMessageFragmentForPageOrBlog("", client.getDateFormatHelper());
        }

        String childrenMessage = "";

        if ((descendents || children) && page != null)
        {
            String cql = "type=page and parent="
                    + page.getId();
            List<RemoteContent> list = client
                    .getContentHelper().getContentList(cql, null, 1,
                            Integer.MAX_VALUE, null, null);

            for (RemoteContent content : list)
            {
                String message = addOrRemoveWatchRpc(space, content,
                        userId, userKey, descendents, false, add);

                if (client.getVerbose())
                {
                    client.getOut().println(message);
                }
            }

            childrenMessage = "Watch " + (add ? "added" : "removed")
                    + " for "
                    + (descendents ? "descendents" : "children")
                    + " of" + contentMessage + ".";

            client.getOut().println(childrenMessage);
        }

        return "Watch " + userMessage
                + (add ? " added to" : " removed from")
                + contentMessage + ".";
    }

    /**
     * Builds CSV output with one line per watch. The header row is skipped when appending to an
     * existing file, so appended runs don't repeat it. The finishing call gets the count message
     * and whether any entries were found.
     */
    public String getWatchList(ContentIdentifier cid, int limit, Pattern pattern)
                    throws CliClient.ClientException, CliClient.RemoteRestException
    {
        List<RemoteWatch> list = cid.representsSpace() ? getWatchList(
                cid.getSpace(), limit, pattern) : getWatchList(
                        client.getPageHelper().getExistingPageOrBlog(cid), limit,
                        pattern);

        StringBuilder builder = new StringBuilder();

        if (!client.isExistingFileWithAppend())
        {
            RemoteWatch.appendCsvHeader(builder);
            builder.append("\n");
        }

        for (RemoteWatch entry : list)
        {
            entry.appendCsv(builder);
            builder.append("\n");
        }

        String message = list.size() + " entries in list";

        return client.standardFinishNew(message, list.size() > 0, builder);
    }

    /**
     * Space watchers: cloud pages through REST, while server asks the RPC helper. Both take the
     * same limit and name pattern.
     */
    public List<RemoteWatch> getWatchList(String space, int limit,
            Pattern pattern)
                    throws CliClient.ClientException, CliClient.RemoteRestException
    {
        return client.isCloud() ? getWatchListCloud(null, space, limit, pattern)
                : client
                        .getRpcRequestHelper()
                        .getWatchListForSpace(space, limit, pattern);
    }

    /**
     * Same dispatch as the space form, but for a single page or blog.
     */
    public List<RemoteWatch> getWatchList(RemoteContent content, int limit,
            Pattern pattern)
                    throws CliClient.ClientException, CliClient.RemoteRestException
    {
        return client.isCloud() ? getWatchListCloud(content, null, limit, pattern)
                : client
                        .getRpcRequestHelper()
                        .getWatchListForPage(content, limit, pattern);
    }

    /**
     * Space watchers come from /space/{key}/watch, and content watchers from the content's
     * child-created notification endpoint. An entry is kept only when the pattern is null or
     * matches the whole watcher name, and array elements that aren't JSON objects are skipped.
     */
    public List<RemoteWatch> getWatchListCloud(RemoteContent content, String space,
            int limit, Pattern pattern)
                    throws CliClient.ClientException, CliClient.RemoteRestException
    {
        // Pages through the space or content watchers until the limit is reached or results run out
        List<RemoteWatch> list = new ArrayList<RemoteWatch>();

        String request = content == null
                ? "/space/" + space + "/watch"
                : "/content/" + content.getIdString()
                        + "/notification/child-created";

        DefaultRequestHelper helper = client.getRequestHelper();

        // Sent as the page size. A reply whose size field is below this value is taken as the last
        // page.
        final int MAX_RESULTS = 200;
        int startIndex = 0;

        Map<String, String> parameters = new HashMap<String, String>();

        parameters.put("limit", Integer.toString(MAX_RESULTS));

        main: while (true)
        {
            parameters.put("start", Integer.toString(startIndex));

            helper.setParameters(parameters);
            helper.makeStandardRequest(request);

            JSONArray array = JsonUtils
                    .getJsonArray(helper.getResponseJson(), "results");

            if (JsonUtils.isEmpty(array))
                break;

            for (Object object : array)
            {
                if (!(object instanceof JSONObject))
                    continue;

                RemoteWatch entry = content == null ? new RemoteWatch(space,
                        (JSONObject) object)
                        : new RemoteWatch(content,
                                (JSONObject) object);

                if ((pattern == null) || pattern.matcher(entry.getName()).matches())
                {
                    list.add(entry);
                }

                // The check runs after each entry, and the labeled break leaves both the entry
                // loop and the paging loop at once.
                if (list.size() >= limit)
                {
                    break main;
                }
            }

            // Example: limit 250 with every name matching. The first page at start 0 yields 200
            // entries and size 200, so start becomes 200; the second page stops the inner loop at
            // 250 entries.
            if ((list.size() >= limit)
                    || JsonUtils.getInteger(helper.getResponseJson(),
                            "size") < MAX_RESULTS)
            {
                break main;
            }

            startIndex += MAX_RESULTS;
        }

        return list;
    }

    /**
     * Runs the run-from command lines once per watcher. Before each watcher's lines run, its
     * values are put in the client's replace map as userId, userKey and space, plus title and
     * contentId for content watches; for space watches those two keys keep whatever the map held
     * before.
     */
    public String runFromWatchList(ContentIdentifier cid, int limit, Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        List<RemoteWatch> list = cid.representsSpace()
                ? getWatchList(cid.getSpace(), limit, pattern)
                : getWatchList(
                        client.getPageHelper().getExistingPageOrBlog(cid), limit,
                        pattern);

        TrackingCounts tracking = new TrackingCounts();

        List<String> lineList = client.getRunFromLineList();

        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");

        for (RemoteWatch entry : list)
        {
            // After the first failed line, later watchers are skipped unless continue was given.
            // The remaining lines of the current watcher still run.
            if (tracking.noBad() || continueOnError)
            {
                client.getReplaceMap().put("userId", entry.getName());
                client.getReplaceMap().put("userKey", entry.getUserKey());
                
                if (entry.getContent() == null)
                {
                    client.getReplaceMap().put("space", entry.getSpace());
                }
                else
                {
                    client.getReplaceMap().put("space",
                        entry.getContent().getSpace().getKey());
                    client.getReplaceMap().put("title", entry.getContent().getTitle());
                    client.getReplaceMap().put("contentId",
                        entry.getContent().getIdString());
                }

                for (String line : lineList)
                {
                    // Substitution runs once before the action check and again after
                    // updateLineWithCommon, so any placeholders that call adds are replaced too.
                    line = client.findReplace(line);

                    if (client.isActionLine(line, quiet))
                    {
                        line = client.updateLineWithCommon(line);

                        if (client.doSingleRunLine(
                                client.findReplace(line), quiet, simulate))
                        {
                            tracking.addGood();
                        }
                        else
                        {
                            tracking.addBad();
                        }
                    }
                }
            }
        }

        return client.getRunActionCompletionMessage(tracking, quiet);
    }
}
