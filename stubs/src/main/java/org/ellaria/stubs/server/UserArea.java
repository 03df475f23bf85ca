// Stands in for the wiki server's users and groups for the command-line client: the REST resources
// /rest/api/user and /rest/api/group, the JSON-RPC methods that add, change and remove users and
// groups, and the administration pages that deactivate and reactivate a user.
package org.ellaria.stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.simple.JSONObject;

import org.ellaria.stubs.server.RpcArea.RpcException;

public class UserArea implements StandInWikiServer.Area {

    private static final String SERVICE = "confluenceservice-v2/";

    private final WikiStore store;

    public UserArea(StandInWikiServer server) {
        this.store = server.getStore();
        RpcArea rpc = server.getRpc();
        rpc.register(SERVICE + "addUser", (request, args) -> {
            JSONObject json = (JSONObject) args.get(0);
            String name = String.valueOf(json.get("name"));
            if (store.getUser(name) != null) {
                throw new RpcException("A user with name " + name + " already exists.");
            }
            edit(store.addUser(name, RpcArea.arg(args, 1)), json);
            return true;
        });
        rpc.register(SERVICE + "editUser", (request, args) -> {
            JSONObject json = (JSONObject) args.get(0);
            edit(user(String.valueOf(json.get("name"))), json);
            return true;
        });
        rpc.register(SERVICE + "removeUser", (request, args) -> {
            store.removeUser(user(RpcArea.arg(args, 0)).name);
            return true;
        });
        rpc.register(SERVICE + "getUser", (request, args) -> {
            WikiStore.User user = user(RpcArea.arg(args, 0));
            return new JSONObject(Map.of("name", user.name, "fullname", user.displayName, "email", user.email, "key", user.key,
                    "url", request.getBaseUrl() + "/display/~" + user.name));
        });
        rpc.register(SERVICE + "getActiveUsers", (request, args) -> {
            // true asks for every user, false for the active ones only
            boolean all = Boolean.parseBoolean(RpcArea.arg(args, 0));
            List<String> names = new ArrayList<>();
            for (WikiStore.User user : store.getUsers()) {
                if (all || user.active) {
                    names.add(user.name);
                }
            }
            return names;
        });
        rpc.register(SERVICE + "addProfilePicture", (request, args) -> {
            if (!RpcArea.arg(args, 2).startsWith("image/")) {
                throw new RpcException("A profile picture must be an image.");
            }
            user(RpcArea.arg(args, 0)).picture = Base64.getDecoder().decode(RpcArea.arg(args, 3));
            return true;
        });
        rpc.register(SERVICE + "addGroup", (request, args) -> {
            if (store.getGroup(RpcArea.arg(args, 0)) != null) {
                throw new RpcException("A group with name " + RpcArea.arg(args, 0) + " already exists.");
            }
            store.addGroup(RpcArea.arg(args, 0));
            return true;
        });
        rpc.register(SERVICE + "removeGroup", (request, args) -> {
            // the members of the removed group join the default group, when one is named
            TreeSet<String> members = group(RpcArea.arg(args, 0));
            if (args.size() > 1 && !RpcArea.arg(args, 1).isEmpty()) {
                group(RpcArea.arg(args, 1)).addAll(members);
            }
            store.removeGroup(RpcArea.arg(args, 0));
            return true;
        });
        rpc.register(SERVICE + "addUserToGroup", (request, args) -> {
            return group(RpcArea.arg(args, 1)).add(user(RpcArea.arg(args, 0)).name);
        });
        rpc.register(SERVICE + "removeUserFromGroup", (request, args) -> {
            return group(RpcArea.arg(args, 1)).remove(user(RpcArea.arg(args, 0)).name);
        });
    }

    private void edit(WikiStore.User user, JSONObject json) {
        if (json.get("fullname") != null) {
            user.displayName = String.valueOf(json.get("fullname"));
        }
        if (json.get("email") != null) {
            user.email = String.valueOf(json.get("email"));
        }
    }

    private WikiStore.User user(String name) throws RpcException {
        WikiStore.User user = store.getUser(name);
        if (user == null) {
            throw new RpcException("No user with name " + name + ".");
        }
        return user;
    }

    private TreeSet<String> group(String name) throws RpcException {
        TreeSet<String> group = store.getGroup(name);
        if (group == null) {
            throw new RpcException("No group with name " + name + ".");
        }
        return group;
    }

    /** The user named by the username or key parameter. */
    private WikiStore.User userOfParameters(Request request) {
        return request.parameter("key") != null ? store.getUserByKey(request.parameter("key")) : store.getUser(request.parameter("username"));
    }

    @Override
    public boolean handle(Request request) throws IOException {
        if (request.is("GET", "/rest/api/user/current")) {
            request.json(200, WikiStore.userJson(request.getUser()));
        } else if (request.is("GET", "/rest/api/user")) {
            WikiStore.User user = userOfParameters(request);
            if (user == null) {
                request.error(404, "No user found with " + request.parameter("username", request.parameter("key")) + ".");
            } else {
                request.json(200, WikiStore.userJson(user));
            }
        } else if (request.is("GET", "/rest/api/user/memberof")) {
            WikiStore.User user = userOfParameters(request);
            if (user == null) {
                request.error(404, "No user found.");
            } else {
                request.json(200, page(request, groupsJson(store.getGroups(user.name))));
            }
        } else if (request.is("GET", "/rest/api/group")) {
            request.json(200, page(request, groupsJson(store.getGroups())));
        } else if (request.is("GET", "/rest/api/group/[^/]+(/member)?")) {
            TreeSet<String> members = store.getGroup(request.segment(3));
            if (members == null) {
                request.error(404, "No group with name " + request.segment(3) + ".");
            } else if (request.segment(4) == null) {
                request.json(200, groupsJson(List.of(request.segment(3))).get(0));
            } else {
                List<Object> users = new ArrayList<>();
                for (String member : new ArrayList<>(members)) {
                    users.add(WikiStore.userJson(store.getUser(member)));
                }
                request.json(200, page(request, users));
            }
        } else if (request.getPath().matches("/admin/users/(re|de)activateuser-confirm.action")) {
            WikiStore.User user = store.getUser(request.parameter("username", ""));
            if (user == null) {
                request.error(404, "No user with name " + request.parameter("username") + ".");
            } else {
                user.active = request.getPath().contains("/reactivate");
                request.html("<html><body>User " + user.name + (user.active ? " activated" : " deactivated") + "</body></html>");
            }
        } else {
            return false;
        }
        return true;
    }

    private static List<Object> groupsJson(List<String> names) {
        List<Object> list = new ArrayList<>();
        for (String name : names) {
            list.add(new JSONObject(Map.of("type", "group", "name", name)));
        }
        return list;
    }

    /** The part of a list that the start and limit parameters ask for, as {results, size}. */
    static JSONObject page(Request request, List<?> all) {
        int start = Math.min(request.intParameter("start", 0), all.size());
        return WikiStore.list(all.subList(start, Math.min(all.size(), start + request.intParameter("limit", 200))));
    }
}
