// Stands in for the wiki server's long-running tasks (/rest/api/longtask) that the command-line
// client waits for: the stand-in does a task's work when the task starts, so the task is complete
// when first asked about, and its message tells what came of it.
package org.ellaria.stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class LongTaskArea implements StandInWikiServer.Area {

    private final WikiStore store;
    private final Map<String, JSONObject> tasks = new LinkedHashMap<>();

    public LongTaskArea(WikiStore store) {
        this.store = store;
    }

    /** Keeps a finished task under a new id and returns the id. */
    public synchronized String add(String name, String message, boolean successful) {
        String id = Long.toString(store.nextId());
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", new JSONObject(Map.of("key", name)));
        json.put("message", message);
        json.put("successful", successful);
        json.put("complete", true);
        json.put("percentageComplete", 100);
        // Always 0 here, where the server reports how long the task actually ran.
        json.put("elapsedTime", 0);
        tasks.put(id, json);
        return id;
    }

    @Override
    public synchronized boolean handle(Request request) throws IOException {
        if (request.is("GET", "/rest/api/longtask/[^/]+")) {
            JSONObject task = tasks.get(request.segment(3));
            if (task == null) {
                request.error(404, "No long-running task with id " + request.segment(3));
            } else {
                request.json(200, task);
            }
        } else if (request.is("GET", "/rest/api/longtask")) {
            List<JSONObject> list = new ArrayList<>(tasks.values());
            int start = Math.min(request.intParameter("start", 0), list.size());
            request.json(200, WikiStore.list(list.subList(start, Math.min(list.size(), start + request.intParameter("limit", 100)))));
        } else {
            return false;
        }
        return true;
    }
}
