// Stands in for the wiki server's space resources (/rest/api/space) that the command-line client
// reads and writes: a space by key, the list of spaces, a new space, its update, its removal (a
// long task), its top-level content, and the JSON-RPC method for a personal space.
package org.ellaria.stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

public class SpaceArea implements StandInWikiServer.Area {

    private final WikiStore store;
    private final LongTaskArea longTasks;

    @SuppressWarnings("unchecked")
    public SpaceArea(WikiStore store, RpcArea rpc, LongTaskArea longTasks) {
        this.store = store;
        this.longTasks = longTasks;
        rpc.register("confluenceservice-v2/addPersonalSpace", (request, args) -> {
            String user = RpcArea.arg(args, 1);
            if (store.getUser(user) == null) {
                throw new RpcArea.RpcException("No user " + user);
            }
            if (store.getSpace("~" + user) != null) {
                throw new RpcArea.RpcException("A personal space already exists for user " + user);
            }
            JSONObject json = args.get(0) instanceof JSONObject ? (JSONObject) args.get(0) : new JSONObject();
            WikiStore.Space space = addSpace("~" + user, json.get("name") == null ? user : String.valueOf(json.get("name")),
                    json.get("description") == null ? "" : String.valueOf(json.get("description")), store.getUser(user));
            space.type = "personal";
            JSONObject result = new JSONObject();
            result.put("key", space.key);
            return result;
        });
    }

    /** A new space with its home page. */
    private WikiStore.Space addSpace(String key, String name, String description, WikiStore.User user) {
        synchronized (store) {
            WikiStore.Space space = store.addSpace(key, name);
            space.description = description;
            // its creator may do everything in it
            space.permissions.put("user:" + user.name, new java.util.TreeSet<>(PermissionArea.SPACE_PERMISSIONS));
            space.homePageId = store.addContent("page", space, space.name + " Home", "", user).id;
            return space;
        }
    }

    @Override
    public boolean handle(Request request) throws IOException {
        if (request.is("GET", "/rest/api/space/[^/]+")) {
            WikiStore.Space space = store.getSpace(request.segment(3));
            if (space == null) {
                request.error(404, "No space with key: " + request.segment(3));
            } else {
                request.json(200, store.spaceJson(space, request.getBaseUrl(), true));
            }
        } else if (request.is("GET", "/rest/api/space")) {
            List<JSONObject> results = new ArrayList<>();
            List<WikiStore.Space> spaces = store.getSpaces();
            int start = request.intParameter("start", 0);
            int limit = request.intParameter("limit", 25);
            for (int i = start; i < spaces.size() && i < start + limit; i++) {
                results.add(store.spaceJson(spaces.get(i), request.getBaseUrl(), true));
            }
            request.json(200, WikiStore.list(results));
        } else if (request.is("POST", "/rest/api/space")) {
            JSONObject json = (JSONObject) request.getJsonBody();
            String key = String.valueOf(json.get("key"));
            if (store.getSpace(key) != null) {
                request.error(400, "A space with key " + key + " already exists");
                return true;
            }
            WikiStore.Space space = addSpace(key, String.valueOf(json.get("name")), description(json, ""), request.getUser());
            request.json(200, store.spaceJson(space, request.getBaseUrl(), true));
        } else if (request.is("PUT", "/rest/api/space/[^/]+") || request.is("DELETE", "/rest/api/space/[^/]+")
                || request.is("GET", "/rest/api/space/[^/]+/content")) {
            WikiStore.Space space = store.getSpace(request.segment(3));
            if (space == null) {
                request.error(404, "No space with key: " + request.segment(3));
            } else if (request.getMethod().equals("PUT")) {
                update(request, space);
            } else if (request.getMethod().equals("DELETE")) {
                // The space and its content are removed here before the 202 answer goes out. The
                // real server answers first and removes the space in the background long task
                // whose id it returns.
                store.removeSpace(space.key);
                JSONObject json = new JSONObject();
                json.put("id", longTasks.add("com.atlassian.confluence.spaces.delete", "Deleted space " + space.key + ".", true));
                request.json(202, json);
            } else {
                JSONObject json = new JSONObject();
                json.put("page", UserArea.page(request, topLevel(request, space, "page")));
                json.put("blogpost", UserArea.page(request, topLevel(request, space, "blogpost")));
                request.json(200, json);
            }
        } else {
            return false;
        }
        return true;
    }

    /** The plain description of a space's JSON, or the default. */
    private static String description(JSONObject json, String defaultValue) {
        Object description = json.get("description");
        if (description instanceof JSONObject && ((JSONObject) description).get("plain") instanceof JSONObject) {
            return String.valueOf(((JSONObject) ((JSONObject) description).get("plain")).get("value"));
        }
        return defaultValue;
    }

    /** Name, description and home page; the home page must be a page of the space. */
    private void update(Request request, WikiStore.Space space) throws IOException {
        JSONObject json = (JSONObject) request.getJsonBody();
        Object home = json.get("homepage") instanceof JSONObject ? ((JSONObject) json.get("homepage")).get("id") : null;
        synchronized (store) {
            WikiStore.Content page = home == null ? null : store.getContent(Long.parseLong(String.valueOf(home)));
            if (home != null && (page == null || page.space != space)) {
                request.error(400, "Home page " + home + " is not a page of space " + space.key);
                return;
            }
            if (json.get("name") != null) {
                space.name = String.valueOf(json.get("name"));
            }
            space.description = description(json, space.description);
            if (page != null) {
                space.homePageId = page.id;
            }
        }
        request.json(200, store.spaceJson(space, request.getBaseUrl(), true));
    }

    /** The current content of a type at the top of a space (depth 1), or all of it. */
    private List<JSONObject> topLevel(Request request, WikiStore.Space space, String type) {
        List<JSONObject> results = new ArrayList<>();
        for (WikiStore.Content content : store.getContents()) {
            if (content.space == space && type.equals(content.type) && "current".equals(content.status)
                    && (content.parentId == null || !"1".equals(request.parameter("depth")))) {
                results.add(store.contentJson(content, request.getBaseUrl(), false));
            }
        }
        return results;
    }
}
