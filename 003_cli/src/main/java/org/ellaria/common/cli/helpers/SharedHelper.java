/*
 * Sends group actions to a cloud site's REST resources. Each action builds a fresh
 * DefaultRequestHelper through request(), against that helper's default service path. The continue
 * flag turns one expected failure into a message instead of an exception: a 400 on add, which is
 * reported as the group already existing, and a 404 on remove. Group names are trimmed only when
 * adding.
 */
package org.ellaria.common.cli.helpers;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;

/**
 * Group actions that a cloud site answers through its REST resources rather than the remote
 * procedure service of a server.
 */
public class SharedHelper {

    protected final DefaultRemoteClient client;

    public SharedHelper(DefaultRemoteClient client) {
        this.client = client;
    }

    /**
     * Sets type, parameters and post data on a new helper, sends the request and returns the
     * helper so that callers can read the response.
     */
    protected DefaultRequestHelper request(DefaultRequestHelper.RequestType type, Map<String, String> parameters, JSONObject postData,
            String path) throws CliClient.ClientException, CliClient.RemoteRestException {
        // A new helper for each call keeps parameters and post data from carrying over between
        // actions.
        DefaultRequestHelper helper = new DefaultRequestHelper(client);
        helper.setRequestType(type);
        helper.setParameters(parameters);
        helper.setPostData(postData);
        helper.makeStandardRequest(path);
        return helper;
    }

    public String addGroup(String group, boolean preserveCase, boolean isContinue) throws CliClient.ClientException, CliClient.RemoteRestException {
        // For example, "  Admins " becomes "admins" unless case is preserved; the same name is
        // used in the request and in the message.
        String name = preserveCase ? group.trim() : group.trim().toLowerCase();
        try {
            request(DefaultRequestHelper.RequestType.POST, null, JsonUtils.getElementJson("name", name), "/group");
        } catch (CliClient.RemoteInvalidRequestException e) {
            if (!isContinue) {
                throw e;
            }
            return "Group " + CliUtils.quoteString(name) + " already exists.";
        }
        return "Group " + CliUtils.quoteString(name) + " added.";
    }

    public String removeGroup(String group, String defaultGroup, boolean isContinue) throws CliClient.ClientException, CliClient.RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        // DELETE never has a body in DefaultRequestHelper.hasBody, so the group name goes in the
        // query string.
        parameters.put("name", group);
        try {
            request(DefaultRequestHelper.RequestType.DELETE, parameters, null, "/group");
        } catch (CliClient.RemoteResourceNotFoundException e) {
            if (!isContinue) {
                throw e;
            }
            return "Group " + CliUtils.quoteString(group) + " does not exist.";
        }
        return "Group " + CliUtils.quoteString(group) + " removed.";
    }

    public String addUserToGroup(String userKey, String group, boolean isCloud, boolean isContinue)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("name", group);
        try {
            // Because post data is set, the JSON account id is the body and the group name stays
            // in the query.
            request(DefaultRequestHelper.RequestType.POST, parameters, JsonUtils.getElementJson("accountId", userKey), "/group/user");
        } catch (CliClient.RemoteInvalidRequestException e) {
            if (!isContinue) {
                throw e;
            }
        }
        return "User " + CliUtils.quoteString(userKey) + " added to group " + CliUtils.quoteString(group) + ".";
    }
}
