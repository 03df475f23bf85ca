// Stands in for the wiki server's watches for the command-line client: the JSON-RPC methods that
// add and remove watches on spaces and pages and list their watchers.
package org.ellaria.stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import org.ellaria.stubs.server.RpcArea.RpcException;

public class WatchArea implements StandInWikiServer.Area {

    private static final String SERVICE = "confluenceservice-v2/";

    private final WikiStore store;

    public WatchArea(StandInWikiServer server) {
        this.store = server.getStore();
        RpcArea rpc = server.getRpc();
        rpc.register(SERVICE + "watchSpace", (request, args) -> watch(spaceWatchers(args), request.getUser().name, true));
        rpc.register(SERVICE + "removeSpaceWatch", (request, args) -> watch(spaceWatchers(args), request.getUser().name, false));
        rpc.register(SERVICE + "watchPage", (request, args) -> watch(pageWatchers(args), request.getUser().name, true));
        rpc.register(SERVICE + "removePageWatch", (request, args) -> watch(pageWatchers(args), request.getUser().name, false));
        rpc.register(SERVICE + "watchPageForUser", (request, args) -> watch(pageWatchers(args), user(args), true));
        rpc.register(SERVICE + "removePageWatchForUser", (request, args) -> watch(pageWatchers(args), user(args), false));
        rpc.register(SERVICE + "getWatchersForSpace", (request, args) -> watchers(spaceWatchers(args)));
        rpc.register(SERVICE + "getWatchersForPage", (request, args) -> watchers(pageWatchers(args)));
    }

    private TreeSet<String> spaceWatchers(JSONArray args) throws RpcException {
        WikiStore.Space space = store.getSpace(RpcArea.arg(args, 0));
        if (space == null) {
            throw new RpcException("No space with key " + RpcArea.arg(args, 0) + ".");
        }
        return space.watchers;
    }

    private TreeSet<String> pageWatchers(JSONArray args) throws RpcException {
        WikiStore.Content content = store.getContent(Long.parseLong(RpcArea.arg(args, 0)));
        if (content == null) {
            throw new RpcException("No page with id " + RpcArea.arg(args, 0) + ".");
        }
        return content.watchers;
    }

    /** The user named by the second argument. */
    private String user(JSONArray args) throws RpcException {
        if (store.getUser(RpcArea.arg(args, 1)) == null) {
            throw new RpcException("No user with name " + RpcArea.arg(args, 1) + ".");
        }
        return RpcArea.arg(args, 1);
    }

    /** Adds or removes a watcher; true when that changed anything. */
    private boolean watch(TreeSet<String> watchers, String user, boolean add) {
        synchronized (store) {
            return add ? watchers.add(user) : watchers.remove(user);
        }
    }

    /** [{name, fullname, email}] of each watcher. */
    private List<JSONObject> watchers(TreeSet<String> watchers) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (store) {
            for (String name : watchers) {
                WikiStore.User user = store.getUser(name);
                list.add(new JSONObject(Map.of("name", name, "fullname", user == null ? name : user.displayName,
                        "email", user == null ? "" : user.email)));
            }
        }
        return list;
    }

    @Override
    public boolean handle(Request request) throws IOException {
        return false;
    }
}
