// Stands in for the wiki server's space resources (/rest/api/space) that the command-line client
// reads and writes: a space by key, the list of spaces, a new space.
package org.ellaria.stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

public class SpaceArea implements StandInWikiServer.Area {

    private final WikiStore store;

    public SpaceArea(WikiStore store) {
        this.store = store;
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
            WikiStore.Space space = store.addSpace(key, String.valueOf(json.get("name")));
            Object description = json.get("description");
            if (description instanceof JSONObject && ((JSONObject) description).get("plain") instanceof JSONObject) {
                space.description = String.valueOf(((JSONObject) ((JSONObject) description).get("plain")).get("value"));
            }
            WikiStore.Content home = store.addContent("page", space, space.name + " Home", "", request.getUser());
            space.homePageId = home.id;
            request.json(200, store.spaceJson(space, request.getBaseUrl(), true));
        } else {
            return false;
        }
        return true;
    }
}
