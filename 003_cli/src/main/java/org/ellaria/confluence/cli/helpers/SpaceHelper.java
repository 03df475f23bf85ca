/*
 * Manages spaces through the client's REST and pseudo-REST request helpers: it creates spaces
 * (plain, personal or from a blueprint), updates, removes, reads and lists them, runs script lines
 * per listed space, and copies a whole space with its permissions, pages, blogs and categories.
 * Most public methods resolve a space first with getRemoteSpace, which falls back to a search of
 * the space list when the direct lookup is not found. Create and copy paths write the space key,
 * name and URL into the client's replace map so later lines can substitute them. copySpace drives
 * the other members in a fixed order (target space, permissions, pages, blogs, space update,
 * categories) and collects errors into one final exception.
 */
package org.ellaria.confluence.cli.helpers;

import static org.ellaria.common.cli.CliUtils.quoteString;
import static org.ellaria.common.cli.CliUtils.sleep;
import static org.ellaria.common.cli.JsonUtils.getElementJson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.ClientSpecificException;
import org.ellaria.common.cli.CliClient.NotDefinedException;
import org.ellaria.common.cli.CliClient.RemoteResourceNotFoundException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliClient.TimeoutClientException;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper.RequestContentType;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper.RequestType;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.ContentIdentifier;
import org.ellaria.confluence.cli.objects.CopyParameters;
import org.ellaria.confluence.cli.objects.RemoteBlueprint;
import org.ellaria.confluence.cli.objects.RemoteContent;
import org.ellaria.confluence.cli.objects.RemotePage;
import org.ellaria.confluence.cli.objects.RemoteSpace;
import org.ellaria.confluence.cli.objects.RemoteUser;
import org.ellaria.confluence.cli.requesthelpers.PseudoRequestHelper;
import org.ellaria.confluence.cli.requesthelpers.RequestHelper;

/**
 * Stateless apart from the shared client; every request reuses the client's request helpers, so
 * parameters, request type and post data are set right before each request is made.
 */
public class SpaceHelper extends ConfluenceHelper {
    /**
     * Passed as the expand parameter so a single space request also returns the plain description,
     * the labels and the home page, which RemoteSpace and the callers below read.
     */
    static final String EXPAND_SPACE = "description.plain," + "metadata.labels," + "homepage";

    public SpaceHelper(ConfluenceClient client) {
        super(client);
    }

    /**
     * When isPersonal is set, a key such as "jsmith" is looked up as "~jsmith", because personal
     * space keys carry the tilde prefix; addRemoteSpace strips it again before creating.
     */
    public String addSpace(String spaceKey, String name, String description, String home, String blueprint, boolean isPersonal, boolean doContinue) throws ClientException, RemoteRestException {

        // Looked up with throwException false, so a missing space gives null instead of an error
        // and selects the create branch.
        RemoteSpace space = getRemoteSpace(isPersonal && !spaceKey.startsWith("~") ? "~" + spaceKey : spaceKey, false);

        String message;
        if (space != null) {
            message = "Space with key " + space.getKey() + " already exists with name " + quoteString(space.getName()) + ".";
            // With doContinue an existing space is not an error; the message ends in " Ignore."
            // and, with clearContent requested, is printed before clearContent replaces it with
            // its own result.
            if (doContinue) {
                message += " Ignore.";
                if (client.hasOption("clearContent")) {
                    message += " Clear content has been requested.";
                    client.getOut().println(message);
                    message = clearContent(space);
                }
            } else {
                throw new ClientException(message);
            }
        } else {
            space = addRemoteSpace(spaceKey, name, description, home, blueprint, isPersonal);
            message = getAddSpaceMessage(space);
        }
        // Set on both branches so that later action lines can refer to the space that now exists,
        // whether it was found or created.
        client.getReplaceMap().put("space", space.getKey());
        client.getReplaceMap().put("spaceName", space.getName());
        client.getReplaceMap().put("spaceUrl", space.getUrl());

        return message;
    }

    @SuppressWarnings("checkstyle:IllegalCatch")
    protected String clearContent(RemoteSpace space) throws ClientException, RemoteRestException {
        // Selects both pages and blog posts of the space, for example (type=page or type=blogpost)
        // and space="DOC", with the key quoted.
        String cql = "(type=" + RemoteContent.ContentType.PAGE + " or type=" + RemoteContent.ContentType.BLOGPOST + ") and space=" + quoteString(space.getKey());

        // Cleared before the content search that follows, which uses the client's content index
        // state.
        client.setContentIndexIsStale(false);
        List<RemoteContent> remoteContentList = client.getContentHelper()
                .getContentList(cql, null, 1, Integer.MAX_VALUE, null, null);

        boolean failed = false;
        RemotePage homePage = space.getHomePage();
        // -1 stands for "no home page", so no content id is taken for the home page when the space
        // has none.
        long homePageId = homePage == null ? -1 : homePage.getId();
        // Only roots are removed: each blog post, pages without a parent, and pages whose parent
        // is the home page; deeper pages go with their ancestor, since removal is requested with
        // descendants. Because && binds tighter than ||, blog posts are removed whatever their
        // parent. Example: home 10, page 11 under 10, page 12 under 11: 11 is removed with 12, and
        // 10 is kept for emptying below.
        for (RemoteContent remoteContent : remoteContentList) {
            if (remoteContent.getId() == homePageId) {
                homePage = (RemotePage) remoteContent;
            } else if (remoteContent.isBlog() || remoteContent.isPage() && (!remoteContent.hasParent() || remoteContent.getParentId() == homePageId)) {
                if (client.getVerbose())
                    client.getOut().println("Removing " + quoteString(remoteContent.getTitle()) + " and descendents.");
                // A failure on one item is printed and remembered, so the loop still tries every
                // other root before the method reports failure.
                try {
                    client.getContentHelper().removeContent(remoteContent.getId(), true);
                } catch (RemoteResourceNotFoundException ex) {
                    /* ignore, the content is already deleted */
                } catch (RemoteRestException|ClientException ex) {
                    failed = true;
                    client.getOut().println(ex.getMessage());
                }
            }
        }

        // Emptying the trash is best effort: a failure is printed and does not mark the clear as
        // failed.
        try {
            client.getTrashHelper().removeTrash(new ContentIdentifier(space));
        } catch (RemoteRestException|ClientException ex) {
            client.getOut().println("Ignore failure to empty trash. " + ex.getMessage());
        }

        // The home page is kept and stored again with empty content, so the space keeps a home
        // page with nothing on it.
        if (homePage != null)
            try {
                client.getPageHelper().storePage(homePage, null, null, "", true, false, false);
            } catch (RemoteRestException|ClientException ex) {
                failed = true;
                client.getOut().println(ex.getMessage());
            }

        // Thrown only after every step has run, so one failed removal does not stop the rest of
        // the cleanup.
        if (failed)
            throw new ClientException("Clear content from space " + space.getKey() + " failed.");
        return "Content cleared for space " + space.getKey() + ".";
    }

    protected String getAddSpaceMessage(RemoteSpace space) {
        return "Space added with key " + space.getKey() + ", name " + quoteString(space.getName()) + ", and url " + space.getUrl() + ".";
    }

    /**
     * Chooses one of three creation paths: personal spaces through the RPC helper, plain spaces
     * through a REST POST, and blueprint spaces through the create-dialog endpoint, then renames
     * the new home page to the requested title.
     */
    public RemoteSpace addRemoteSpace(String spaceKey, String name, String description, String home, String blueprint, boolean isPersonal) throws ClientException, RemoteRestException {
        RemoteSpace space = null;
        // Personal spaces are created by user name, so "~jsmith" becomes "jsmith" before the user
        // lookup.
        spaceKey = isPersonal ? spaceKey.replace("~", "") : spaceKey;
        // A blank home title defaults to "Home"; the rename step below compares against this
        // value.
        String homeTitle = StringUtils.isBlank(home) ? "Home" : home;

        if (isPersonal) {
            RemoteUser remoteUser = client.getUserHelper().getUserInternal(spaceKey, true, true);
            // A blank name falls back to the user's display name, so a personal space is always
            // created with a name.
            space = client.getRpcRequestHelper().addPersonalSpace(spaceKey, StringUtils.isBlank(name) ? remoteUser.getDisplayName() : name, description);
        } else if (StringUtils.isBlank(blueprint)) {

            JSONObject postJson = new JSONObject();
            postJson.put("key", spaceKey);
            // isPersonal is false in this branch, so the name is the given one or, when blank, the
            // space key itself.
            postJson.put("name", isPersonal
                    ? client.getUserHelper().getUserInternal(spaceKey, true, true).getDisplayName()
                    : StringUtils.isBlank(name)? spaceKey
                    : name
            );
            // The description is only sent when not blank, nested as description.plain.value.
            if (StringUtils.isNotBlank(description))
                postJson.put("description", getElementJson("plain", "value", description));

            String request = RemoteSpace.getRequestBase() + (isPersonal ? "/_private" : "");

            RequestHelper requestHelper = client.getRequestHelper();
            requestHelper.setRequestType(RequestType.POST);
            requestHelper.setPostData(postJson);
            requestHelper.makeStandardRequest(request);

            // The created space is built from the POST response, which gives the key, name and URL
            // used below.
            space = new RemoteSpace(requestHelper.getResponseJsonLegacy());
        } else {
            space = addSpaceWithBlueprint(spaceKey, name, description, home, blueprint);
        }

        client.getReplaceMap().put("space", space.getKey());
        client.getReplaceMap().put("spaceName", space.getName());
        client.getReplaceMap().put("spaceUrl", space.getUrl());

        // The home page of the new space gets the space attached before it is renamed, so
        // renameContent receives the page with its space set.
        RemotePage homePage = space.getHomePage();
        if (homePage != null) {
            homePage.setSpace(space);

            boolean rename = homePage == null;
            if (!rename) {
                try {
                    // Compared ignoring case, so a home page titled "home" is left alone when
                    // "Home" is requested and no rename request is made.
                    if (!homePage.getTitle().equalsIgnoreCase(homeTitle)) {
                        String message = client.getContentHelper().renameContent(homePage, homeTitle, null);
                        if (client.getVerbose())
                            client.getOut().println(message);
                    }
                } catch (RemoteRestException | ClientException ex) {
                    // A failed rename does not fail the space creation: the error is printed in
                    // verbose mode and a general notice follows.
                    if (client.getVerbose()) client.getOut().println("Ignore: " + ex.getMessage());
                    rename = true;
                }
            }
            if (rename) client.getOut().println("Ignore error trying to reset the home page to the requested title '" + homeTitle + "'.");
        }
        return space;
    }

    @SuppressWarnings("unchecked")
    protected RemoteSpace addSpaceWithBlueprint(String spaceKey, String name, String description
                                                , String home
                                                , String blueprint) throws ClientException, RemoteRestException {

        // The blueprint argument is matched by name or id against the list returned by
        // getSpaceBlueprintList; when nothing matches, the error lists the available blueprint
        // names to choose from.
        List<RemoteBlueprint> remoteBlueprintList = getSpaceBlueprintList();
        RemoteBlueprint remoteBlueprint = RemoteBlueprint.findByNameOrId(blueprint, remoteBlueprintList, true);
        if (remoteBlueprint == null)
                throw new ClientException("Blueprint " + quoteString(blueprint) + " was not found. Available blueprints are: " + RemoteBlueprint.getNameListAsString(remoteBlueprintList, ", ") + ".");
        // A module key containing "-personal-" selects the personal create endpoint and a request
        // body holding only the user key.
        boolean isPersonal = remoteBlueprint.getBlueprintModuleKey().contains("-personal-");

        JSONObject postJson = new JSONObject();

        if (isPersonal) {
            spaceKey = isPersonal ? spaceKey.replace("~", "") : spaceKey;
            RemoteUser remoteUser = client.getUserHelper().getUserInternal(spaceKey, true, true);
            postJson.put("spaceUserKey", remoteUser.getUserKey());
        } else {
            postJson.put("spaceKey", spaceKey);
            postJson.put("name", name);
            postJson.put("description", description);

            /* The context starts as a copy of the fields set so far. */
            JSONObject contextJson = JsonUtils.getJson(postJson.toString());
            contextJson.put("ContentPageTitle", home);
            postJson.put("context", contextJson);
            postJson.put("spaceBlueprintId", remoteBlueprint.getId());
        }

        // Gives either .../create-space or .../create-personal-space.
        String request = "/rest/create-dialog/1.0/space-blueprint/create-" + (isPersonal ? "personal-" : "") + "space";

        PseudoRequestHelper requestHelper = client.getPseudoRequestHelper();
        requestHelper.setContentType(RequestContentType.JSON);
        requestHelper.setRequestType(RequestType.POST);
        requestHelper.setPostData(postJson);
        requestHelper.makeRequest(request);
        if (client.getDebug()) client.getOut().println("response: " + requestHelper.getResponseData());

        // The create response is only used for its key; the space is then read again with
        // getRemoteSpace so that the expanded fields are filled in.
        spaceKey = JsonUtils.getString(requestHelper.getResponseJsonLegacy(), "key");
        return getRemoteSpace(spaceKey);
    }

    public List<RemoteBlueprint> getSpaceBlueprintList() throws ClientException, RemoteRestException {
        /* Personal space blueprints are left out of the list. */
        List<RemoteBlueprint> remoteBlueprintList = new ArrayList<>();
        PseudoRequestHelper requestHelper = client.getPseudoRequestHelper();
        // A GET on the create dialog's web items, whose JSON array describes the space blueprints
        // offered by the server.
        requestHelper.makeRequest("/rest/create-dialog/1.0/space-blueprint/dialog/web-items");
        if (client.getDebug()) client.getOut().println("response: " + requestHelper.getResponseData());
        // A response that is not a JSON array gives an empty list rather than an error.
        JSONArray jsonArray = requestHelper.getResponseJsonArrayOrNull();
        if (jsonArray != null)
            for (Object object : jsonArray) {
                if (object instanceof JSONObject) {
                    RemoteBlueprint blueprint = new RemoteBlueprint((JSONObject) object);
                    // Entries whose module key contains "create-personal-space" are dropped, so
                    // only non-personal blueprints can be matched by name.
                    if (!blueprint.getBlueprintModuleKey().contains("create-personal-space"))
                        remoteBlueprintList.add(blueprint);
                }
            }

        return remoteBlueprintList;
    }

    public String updateSpace(String spaceKey, String name, String description, String home) throws ClientException, RemoteRestException {
        RemoteSpace space = updateSpaceInternal(spaceKey, name, description, home);
        return "Space " + space.getKey() + " updated.";
    }

    /**
     * Reads the current space first so a blank name keeps the existing name, since the PUT body
     * always carries a name.
     */
    public RemoteSpace updateSpaceInternal(String spaceKey, String name, String description, String home) throws ClientException, RemoteRestException {

        RemoteSpace space = getRemoteSpace(spaceKey);
        RemotePage homePage = null;
        // The home argument is a page title looked up in the same space; getExistingPage resolves
        // it to the page whose id is sent.
        if (StringUtils.isNotBlank(home))
            homePage = client.getPageHelper().getExistingPage(new ContentIdentifier(space.getKey(), home));

        String request = RemoteSpace.getRequest(spaceKey);

        JSONObject postJson = new JSONObject();
        postJson.put("name", StringUtils.isBlank(name) ? space.getName() : name);
        // Null leaves the description out of the request, while any other value, even an empty
        // string, is sent in the description.plain structure with the plain representation.
        if (description != null) {
            JSONObject descriptionJson = new JSONObject();
            postJson.put("description", descriptionJson);
            JSONObject plainJson = new JSONObject();
            descriptionJson.put("plain", plainJson);
            plainJson.put("value", description);
            plainJson.put("representation", "plain");
        }
        // Without a home argument the homepage field is omitted, so only name and description are
        // changed.
        if (homePage != null) {
            JSONObject homePageJson = new JSONObject();
            postJson.put("homepage", homePageJson);
            homePageJson.put("id", homePage.getId());
        }

        RequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(RequestType.PUT);
        requestHelper.setPostData(postJson);
        requestHelper.makeStandardRequest(request);

        return new RemoteSpace(requestHelper.getResponseJsonLegacy());
    }

    public String removeSpace(String spaceKey) throws ClientException, RemoteRestException {

        // Resolving first makes a name or a differently cased key work, because the DELETE then
        // uses the real key of the space.
        RemoteSpace space = getRemoteSpace(spaceKey);
        String request = RemoteSpace.getRequest(space.getKey());

        RequestHelper requestHelper = client.getRequestHelper();

        // At most two attempts: a timeout on the first attempt prints a notice and retries, a
        // timeout on the second is rethrown, and success leaves the loop through the break.
        for (int i = 0; i < 2; ++i) {
            try {
                requestHelper.setRequestType(RequestType.DELETE);
                requestHelper.makeStandardRequest(request);

                // When the delete response has an id it names a server task, and the method waits
                // for that task so it returns after the removal has finished.
                String taskId = JsonUtils.getStringOrNull(requestHelper.getResponseJsonLegacy(), "id");
                if (taskId != null) client.getSystemHelper().waitForTask(taskId);
            } catch (TimeoutClientException ex) {
                if (i > 0)
                    throw ex;
                client.getOut().println("Retrying after receiving an incomplete result. " + ex.getMessage());
                continue;
            }
            break;
        }

        return "Removed space with key " + spaceKey + " and name '" + space.getName() + "'.";
    }

    /**
     * Formats the space's fields into the output buffer and lets the client finish the output with
     * a heading message.
     */
    public String getSpace(String spaceKey) throws ClientException, RemoteRestException {
        RemoteSpace space = getRemoteSpace(spaceKey);
        StringBuilder out = new StringBuilder();
        space.appendFormattedOutput(out);
        String message = "Data for space: " + space.getKey();
        return client.standardFinishNew(message, out);
    }

    /**
     * Throwing variant: a space that cannot be found by key or by name causes an exception.
     */
    public RemoteSpace getRemoteSpace(String spaceKey) throws ClientException, RemoteRestException {
        return getRemoteSpace(spaceKey, true);
    }

    /**
     * Tries a direct GET by key first; on not found it searches the space list by key and name, so
     * "Team Docs" can resolve to the space that has that name.
     */
    public RemoteSpace getRemoteSpace(String spaceKey, boolean throwException) throws ClientException, RemoteRestException {

        Map<String, String> parameters = new HashMap<>();
        parameters.put("expand", EXPAND_SPACE);

        RemoteSpace space = null;

        try {
            RequestHelper requestHelper = client.getRequestHelper();
            requestHelper.setParameters(parameters);
            requestHelper.makeStandardRequest(RemoteSpace.getRequest(spaceKey));
            space = new RemoteSpace(requestHelper.getResponseJsonLegacy());
        } catch (RemoteResourceNotFoundException ex) {
            space = findSpace(spaceKey, throwException);

            // With throwException false a missing space returns null, which addSpace and copySpace
            // use to decide whether to create the space.
            if (throwException && space == null)
                throw ex;
        }

        // On servers that validateConfluenceRelease reports as older than 5.9, a key starting with
        // "~" is the only sign of a personal space, so the type is set to "personal" here.
        if (space != null && space.getKey().startsWith("~") && !client.validateConfluenceRelease("5.9", false, ""))
            space.setType("personal");

        return space;
    }

    /**
     * Searches the full space list, including personal spaces when the key starts with "~", in
     * three passes, from most to least exact.
     */
    protected RemoteSpace findSpace(String spaceKey, boolean throwException) throws RemoteRestException, ClientException {
        /* Look for a matching key, then an exact name, then a name ignoring case in the space list. */
        List<RemoteSpace> spaceList = getSpaceListInternal(spaceKey.startsWith("~"), Integer.MAX_VALUE, null, null);

        for (RemoteSpace space : spaceList){
            // Key matching ignores case, so "doc" finds the space with key "DOC".
            if (space.getKey().equalsIgnoreCase(spaceKey)) return space;
        }

        for (RemoteSpace space : spaceList){
            // Exact name matching is tried before the case-insensitive pass, so among spaces whose
            // names differ only in case the exact match wins.
            if (space.getName().equals(spaceKey)) return space;
        }

        for (RemoteSpace space : spaceList){
            if (space.getName().equalsIgnoreCase(spaceKey)) return space;
        }

        // Raised as NotDefinedException, so this method, rather than the not-found exception of
        // the direct lookup, reports the missing space when exceptions are wanted.
        if (throwException)
            throw new NotDefinedException("Space " + quoteString(spaceKey) + " not found or not authorized.");

        return null;
    }

    public String getSpaceList(boolean isPersonal, int limit, Pattern namePattern, Pattern categoryPattern) throws ClientException, RemoteRestException {
        List<RemoteSpace> spaceList = getSpaceListInternal(isPersonal, limit, namePattern, categoryPattern);
        StringBuilder out = new StringBuilder();
        int count = spaceList.size();

        // The CSV header is left out when appending to an existing file, so a file built over
        // several runs keeps one header.
        if (!client.isExistingFileWithAppend()) {
            RemoteSpace.appendCsvHeader(out);
            out.append("\n");
        }

        if (count > 0) {
            for (RemoteSpace remoteSpace : spaceList) {
                remoteSpace.appendCsv(out);
                out.append("\n");
            }
        }

        String message = spaceList.size() + " spaces in list";

        // The boolean flags whether any space was listed, so the client can treat an empty list
        // differently when finishing the output.
        return client.standardFinishNew(message, spaceList.size() > 0, out);
    }

    /**
     * Pages through the space list 25 at a time, applies the filters to each space, stops once
     * limit spaces are accepted, and sorts the result with RemoteSpace.comparator.
     */
    protected List<RemoteSpace> getSpaceListInternal(boolean isPersonal, int limit, Pattern namePattern, Pattern categoryPattern) throws RemoteRestException, ClientException {
        List<RemoteSpace> spaceList = new ArrayList<>();
        JSONObject jsonObject;

        final int MAX_RESULTS = 25;
        Map<String, String> parameters = new HashMap<>();
        parameters.put("expand", EXPAND_SPACE);
        parameters.put("limit", Integer.toString(MAX_RESULTS));

        /*
         * Page through the results using the start parameter.
         */
        int start = 0;
        boolean hasNext = true;
        while (hasNext) {
            parameters.put("start", Integer.toString(start));
            RequestHelper requestHelper = client.getRequestHelper();
            requestHelper.setParameters(parameters);
            requestHelper.makeStandardRequest(RemoteSpace.getRequestBase());
            jsonObject = requestHelper.getResponseJsonLegacy();

            // The results array is read as a string and parsed again into a JSONArray.
            JSONArray resultsJson = JsonUtils.getJsonArray(JsonUtils.getString(jsonObject, "results"));

            /*
             * A set of keys to remove duplicate spaces.
             */
            Set<String> userKeySet = new HashSet<>();
            for (Object object : resultsJson) {
                if (object instanceof JSONObject) {
                    RemoteSpace remoteSpace = new RemoteSpace((JSONObject) object);

                    // Personal spaces are kept only when isPersonal is requested.
                    if (remoteSpace.isPersonal() && !isPersonal) {
                        /* skip */
                    } else if (!(namePattern == null || namePattern.matcher(remoteSpace.getKey()).matches() || namePattern.matcher(remoteSpace.getName()).matches())) {
                        /* skip */
                    } else if (!(categoryPattern == null || categoryPattern.matcher(remoteSpace.getCategorySetAsString()).matches())) {
                        /* skip */
                    } else if (userKeySet.contains(remoteSpace.getKey())) {
                        /* skip */
                    } else {
                        userKeySet.add(remoteSpace.getKey());
                        spaceList.add(remoteSpace);
                        // This break only leaves the loop over the current response; the limit
                        // test below then ends the paging.
                        if (spaceList.size() >= limit)
                            break;
                    }
                }
            }

            // Another request is made only when fewer than limit spaces were accepted and the
            // response was full. Example: limit 30 with full responses accepts 25 from start 0,
            // then stops at 30 during the request at start 25.
            if (!(spaceList.size() >= limit) && JsonUtils.getInteger(jsonObject, "size") >= MAX_RESULTS) {
                start += MAX_RESULTS;
                continue;
            }

            hasNext = false;
        }

        // Sorting comes after the limit is applied, so the limit keeps the first spaces in server
        // order, not the first in sorted order.
        Collections.sort(spaceList, RemoteSpace.comparator);

        return spaceList;
    }

    /**
     * Runs each line of the client's run-from list once per listed space, with space, spaceName
     * and spaceUrl set for substitution first.
     */
    public String runFromSpaceList(boolean isPersonal, int limit, Pattern namePattern, Pattern categoryPattern) throws ClientException, RemoteRestException {

        TrackingCounts tracking = new TrackingCounts();
        List<String> lineList = client.getRunFromLineList();

        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean doContinue = client.getJsapResult().userSpecified("continue");

        List<RemoteSpace> spaceList = getSpaceListInternal(isPersonal, limit, namePattern, categoryPattern);
        for (RemoteSpace remoteSpace : spaceList) {
            // Once any line has failed, the remaining spaces are skipped unless continue was
            // given; the counts decide the completion message.
            if (tracking.noBad() || doContinue) {

                client.getReplaceMap().put("space", remoteSpace.getKey());
                client.getReplaceMap().put("spaceName", remoteSpace.getName());
                client.getReplaceMap().put("spaceUrl", remoteSpace.getUrl());
                for (String line : lineList) {
                    // Variables are replaced before the action test and again after
                    // updateLineWithCommon, so any variables added by the common text are
                    // substituted too.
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
        }
        return client.getRunActionCompletionMessage(tracking, quiet);
    }

    @SuppressWarnings("checkstyle:IllegalCatch")
    public String copySpace(String sourceSpaceKey, String targetSpaceKey, String name, String description, String home, final CopyParameters copyParameters) throws ClientException, RemoteRestException {

        // The source must exist; a blank target key reuses the source key, which only makes sense
        // when the target is on another server.
        RemoteSpace remoteSpace = getRemoteSpace(sourceSpaceKey);
        if (StringUtils.isBlank(targetSpaceKey))
            targetSpaceKey = remoteSpace.getKey();

        boolean isPersonal = targetSpaceKey.startsWith("~");

        ConfluenceClient clientForTarget = client.getClientForTarget();
        // The client returns itself as the target client when no separate target server is set,
        // which this identity test detects.
        boolean isSameServer = clientForTarget == client;
        String serverMessageFragment = (isSameServer ? "" : " on " + clientForTarget.getServer()) + ".";

        // Defaults: on the same server the new space is named after its target key so two spaces
        // don't share a name; on another server it keeps the source name.
        if (name == null)
            name = isSameServer ? targetSpaceKey : remoteSpace.getName();
        if (description == null)
            description = remoteSpace.getDescription();
        if (StringUtils.isBlank(home))
            home = remoteSpace.getHomePage() == null ? "Home" : remoteSpace.getHomePage().getTitle();

        // Looked up on the target client without throwing, so a missing target space is created
        // and an existing one needs the replace parameter.
        RemoteSpace copySpace = clientForTarget.getSpaceHelper().getRemoteSpace(targetSpaceKey, false);
        boolean addSpace = copySpace == null;
        if (addSpace) {
            copySpace = clientForTarget.getSpaceHelper().addRemoteSpace(targetSpaceKey, name, description, home, null, isPersonal);
            String message = getAddSpaceMessage(copySpace);
            client.getOut().println(message);
        } else {
            if (!copyParameters.replace())
                throw new ClientException("Target space " + copySpace.getKey() + " already exists. Remove the space first or specify --replace to create and replace information in the target space.");
        }

        boolean hadErrors = false;
        // Merging permissions also runs the copy step, with the merge flag passed through to
        // copySpacePermissions.
        boolean doCopyPermissions = copyParameters.copyPermissions() || copyParameters.mergePermissions();
        try {
            if (doCopyPermissions) {
                String message;
                try {
                    client.getPermissionHelper().handleSpacePermissionsRestrictions();
                    message = client.getSpacePermissionHelper().copySpacePermissions(remoteSpace, copySpace, clientForTarget, copyParameters.mergePermissions());
                } catch (ClientSpecificException ex) {
                    message = "Warning. Space permissions not copied. " + ex.getMessage();
                }
                client.getOut().println(message);
            }
        } catch (Exception ex) {
            handleError(copyParameters, "Copy space permissions failed.", ex);
            hadErrors = true;
        }

        // Pages are copied unless the copyPages option is given with the value false.
        boolean copyPages = !client.hasOptionWithValue("copyPages", "false");

        if (copyPages) {
            TrackingCounts tracking = new TrackingCounts();
            Exception savedException = null;
            try {
                copySpacePages(tracking, remoteSpace, targetSpaceKey, home, copyParameters);
                // Page failures are added to hadErrors, so a failed permission copy before it still
                // causes the final exception.
                hadErrors |= tracking.getBadCount() > 0;
            } catch (Exception ex) {
                hadErrors = true;
                savedException = ex;
                ex.printStackTrace();
            }

            String message = "";
            // An expected count still null means copySpacePages failed before it listed the source
            // pages, so no counts can be reported.
            if (tracking.getExpectedGood() == null) {
                message += "Unexpected error copying pages.";
                handleError(copyParameters, message, savedException);
            } else {
                // Catches silent shortfalls: with no recorded failures but fewer pages copied than
                // listed, for example 8 of 10, the copy is still marked as failed.
                if (tracking.getBadCount() == 0 && tracking.getGoodCount() < tracking.getExpectedGood()) {
                    hadErrors = true;
                    message = "Only " + tracking.getGoodCount() + " pages copied and " + tracking.getExpectedGood() + " pages were expected. ";
                } else {
                    client.getOut().println(tracking.getGoodCount() + " pages copied.");
                }
                if (hadErrors) {
                    message += tracking.getBadCount() + " pages failed to be copied.";
                    handleError(copyParameters, message, savedException);
                }
            }
        }

        // Blogs are copied only when asked for in the copy parameters, and their counts are
        // checked the same way as pages.
        if (copyParameters.copyBlogs()) {
            TrackingCounts tracking = new TrackingCounts();
            Exception savedException = null;
            try {
                copySpaceBlogs(tracking, remoteSpace, targetSpaceKey, copyParameters);
                // Blog failures are added to the earlier result, so page errors still reach the
                // final check.
                hadErrors |= tracking.getBadCount() > 0;
            } catch (Exception ex) {
                hadErrors = true;
                savedException = ex;
            }
            String message = "";
            if (tracking.getExpectedGood() != null && tracking.getBadCount() == 0 && tracking.getGoodCount() < tracking.getExpectedGood()) {
                hadErrors = true;
                message = "Only " + tracking.getGoodCount() + " blogs copied and " + tracking.getExpectedGood() + " blogs were expected. ";
            } else {
                client.getOut().println(tracking.getGoodCount() + " blogs copied.");
            }
            if (hadErrors) {
                message += tracking.getBadCount() + " blogs failed to be copied.";
                handleError(copyParameters, message, savedException);
            }
        }

        // An existing target space is updated after the page copy, so the home page title from the
        // source can be found among the copied pages and set as the target's home page.
        if (!addSpace) {
            try {
                clientForTarget.getSpaceHelper().updateSpaceInternal(targetSpaceKey, name, description, remoteSpace.getHomePage() == null ? "Home" : remoteSpace.getHomePage().getTitle());
            } catch (RemoteRestException | ClientException ex) {
                handleError(copyParameters, "Setting home page failed.", ex);
                hadErrors = true;
            }
        }

        // Space categories are copied as labels on the target space, only when requested and when
        // the source has any.
        if (copyParameters.copyCategories() && !remoteSpace.getCategorySet().isEmpty()) {
            try {
                clientForTarget.getLabelHelper().addLabelsToSpace(copySpace, remoteSpace.getCategorySet());
                client.getOut().println(remoteSpace.getCategorySetAsString() + " categories copied to target space " + copySpace.getKey() + ".");
            } catch (RemoteRestException | ClientException ex) {
                handleError(copyParameters, "Error setting categories for space.", ex);
                hadErrors = true;
            }
        }

        // With continue set, errors were only printed along the way; this single exception still
        // makes the whole copy end in failure.
        if (hadErrors) {
            throw new ClientException("Errors occurred after space was copied. See above messages.");
        }

        return "Space copied successfully to " + targetSpaceKey + serverMessageFragment;
    }

    /**
     * Decides whether an error stops the copy: without continue it throws a ClientException with
     * message plus cause; with continue it only prints the message.
     */
    protected void handleError(CopyParameters copyParameters, String message, Exception exception) throws ClientException {
        if (exception != null && client.getDebug())
            exception.printStackTrace();

        if (!copyParameters.doContinue()) {
            String exceptionMessage = "";
            if (exception != null) {
                // Some exceptions have no message, so their toString is used to keep the cause
                // visible.
                if (exception.getMessage() == null)
                    exceptionMessage = "Unexpected error. " + exception.toString();
                else
                    exceptionMessage = exception.getMessage();
            }
            throw new ClientException(message + " " + exceptionMessage);
        }
        client.getOut().println(message);
    }

    public void copySpacePages(final TrackingCounts tracking, RemoteSpace remoteSpace, String targetSpaceKey, String home, CopyParameters copyParameters) throws ClientException, RemoteRestException {
        // Marks the copy parameters so the copied pages may replace the home page in the target
        // space.
        copyParameters.setReplaceHomePage();

        /* Get a list of the required source ids, retrying on Cloud when none are returned.
         */
        List<Long> idList = getSpacePageIdList(remoteSpace, 1);
        if (idList.size() == 0 && client.isCloud()) {
            sleep(2000);
            idList = getSpacePageIdList(remoteSpace, 1);
            if (idList.size() == 0) {
                sleep(5000);
                idList = getSpacePageIdList(remoteSpace, 1);
            }
        }

        // Set before copying starts, so copySpace can compare this count with the good and bad
        // counts even if a later page throws.
        tracking.setExpectedGood(idList.size());
        for (Long id : idList) {

            try {

                // Loaded by id so copyPage gets the full source page; the target keeps the same
                // title in the target space.
                RemotePage remotePage = (RemotePage) client.getContentHelper().getContent(new ContentIdentifier(id), false, false);

                ContentIdentifier targetCid = new ContentIdentifier(targetSpaceKey, remotePage.getTitle());
                String message = client.getPageHelper().copyPage(tracking, remotePage, targetCid, null, null, true, true, true, copyParameters);

                tracking.addGood();
                if (!copyParameters.quiet())
                    client.getOut().println(message);

            } catch (RemoteRestException|ClientException ex) {
                // With continue, one failed page is counted and the loop goes on; without it the
                // first failure ends the page copy and reaches copySpace as an exception.
                if (copyParameters.doContinue()) {
                    tracking.addBad();
                    if (client.getDebug()) ex.printStackTrace();
                } else
                    throw ex;
            }
        }

    }

    @SuppressWarnings("unchecked")
    public List<Long> getSpacePageIdList(RemoteSpace remoteSpace, int depth) throws ClientException, RemoteRestException {
        // Lists the space's content at the given depth and collects only the page ids, following
        // the start offset until an empty page list comes back.
        String request = remoteSpace.getRequest() + "/content";
        Map<String, String> parameters = new HashMap<>();

        parameters.put("depth", Integer.toString(depth));

        List<Long> idList = new ArrayList<>();
        int start = 0;
        while (true) {
            parameters.put("start", Integer.toString(start));
            RequestHelper requestHelper = client.getRequestHelper();
            requestHelper.setParameters(parameters);
            requestHelper.makeStandardRequest(request);

            JSONObject json = requestHelper.getResponseJsonLegacy();
            JSONArray jsonList = JsonUtils.getJsonArray(JsonUtils.getJson(json, "page"), "results");
            // An empty or missing results array ends the loop, so a space without pages returns an
            // empty list.
            if (jsonList == null || jsonList.isEmpty())
                break;
            for (Object object : jsonList) {
                if (object instanceof JSONObject) {
                    idList.add(JsonUtils.getLong((JSONObject) object, "id"));
                }
            }
            // The offset advances by the number returned, not a fixed size. Example: responses of
            // 25, 10 and 0 items give requests at start 0, 25 and 35, then the loop ends with 35
            // ids.
            start += jsonList.size();
        }
        return idList;
    }

    public void copySpaceBlogs(final TrackingCounts tracking, RemoteSpace remoteSpace, String targetSpaceKey, CopyParameters copyParameters) throws ClientException, RemoteRestException {

        // CQL restricted to blog posts of the source space, with the key quoted.
        String cql = "type=" + RemoteContent.ContentType.BLOGPOST + " and space=" + quoteString(remoteSpace.getKey());

        List<RemoteContent> remoteContentList = client.getContentHelper().getContentList(cql, null, 0, Integer.MAX_VALUE, null, null);

        // Like the page copy, Cloud retries an empty result after 2 and then 5 seconds before
        // accepting that the space has no blogs.
        if (remoteContentList.size() == 0 && client.isCloud()) {
            sleep(2000);
            remoteContentList = client.getContentHelper().getContentList(cql, null, 999, Integer.MAX_VALUE, null, null);
            if (remoteContentList.size() == 0) {
                sleep(5000);
                remoteContentList = client.getContentHelper().getContentList(cql, null, 2, Integer.MAX_VALUE, null, null);
            }
        }

        // The expected count is fixed before copying, so copySpace can detect blogs that were
        // neither copied nor counted as failed.
        tracking.setExpectedGood(remoteContentList.size());
        for (RemoteContent remoteContent : remoteContentList) {

            // The target keeps the source title and is typed as a blog post in the target space.
            ContentIdentifier cid = new ContentIdentifier(targetSpaceKey, remoteContent.getTitle(), null, RemoteContent.ContentType.BLOGPOST);
            try {
                // The search result is replaced by the full content loaded by id, so copyBlog
                // works from the complete blog post.
                remoteContent = client.getContentHelper().getContent(new ContentIdentifier(remoteContent.getId()), false, false);

                // The client's commentPrefix option is passed through to copyBlog.
                RemoteContent blog = client.getBlogHelper().copyBlog(remoteContent, cid, client.getString("commentPrefix"), copyParameters);

                if (!copyParameters.quiet())
                    client.getOut().println(client.getBlogHelper().getCopyBlogMessage(remoteContent, blog));

                tracking.addGood();

            } catch (RemoteRestException|ClientException ex) {

                // With continue, a failed blog is counted as bad and the next one is tried;
                // otherwise the exception ends the blog copy.
                if (copyParameters.doContinue()) {
                    tracking.addBad();
                    if (client.getDebug()) ex.printStackTrace();
                } else
                    throw ex;
            }
        }
    }

    /**
     * A null id selects page wording and a non-null id selects blog wording with the id. Example:
     * id 42, title "News", space DOC, 0 descendants prints Failed to copy blog (42) 'News' in
     * space DOC. Error: ... .
     */
    protected void printCopyPageFailed(String sourceSpaceKey, String title, Long id, String message, int descendentCount) {
        client.getOut().println("Failed to copy "
                + (id == null ? "page '" : "blog (" + id + ") '")
                + title + "' in space " + sourceSpaceKey
                + (descendentCount == 0 ? "." : ". " + descendentCount + " descendents were not copied.")
                + " Error: " + message + ".");
    }

}
