// Stands in for the wiki server's comments that the command-line client adds and lists: a comment
// is content of type comment on a page or blog post (its container), a reply has the comment it
// answers as its parent. Reading, updating and removing one by id are the content resources'.
package org.ellaria.stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Handles adding a comment (a POST of content typed comment) and listing a container's comments
 * over the shared WikiStore. A reply's parent must be a comment on the same container. A listing
 * holds only top-level comments unless depth is all, and it is paged by start and limit.
 */
@SuppressWarnings("unchecked")
public class CommentArea implements StandInWikiServer.Area {

    private final WikiStore store;

    public CommentArea(WikiStore store) {
        this.store = store;
    }

    @Override
    public boolean handle(Request request) throws IOException {
        if (request.is("POST", "/rest/api/content") && request.getJsonBody() instanceof JSONObject
                && "comment".equals(((JSONObject) request.getJsonBody()).get("type"))) {
            add(request, (JSONObject) request.getJsonBody());
        } else if (request.is("GET", "/rest/api/content/\\d+/child/comment")) {
            WikiStore.Content container = store.getContent(Long.parseLong(request.segment(3)));
            if (container == null) {
                request.error(404, "No content found with id: " + request.segment(3));
                return true;
            }
            List<JSONObject> results = new ArrayList<>();
            for (WikiStore.Content comment : store.getContents()) {
                if ("comment".equals(comment.type) && "current".equals(comment.status) && Long.valueOf(container.id).equals(comment.containerId)
                        && (comment.parentId == null || "all".equals(request.parameter("depth")))) {
                    results.add(json(comment, request.getBaseUrl()));
                }
            }
            int start = Math.min(request.intParameter("start", 0), results.size());
            request.json(200, WikiStore.list(results.subList(start, Math.min(results.size(), start + request.intParameter("limit", 25)))));
        } else {
            return false;
        }
        return true;
    }

    /** A comment's JSON, with its version's view of its ancestors (the comments it answers). */
    private JSONObject json(WikiStore.Content comment, String baseUrl) {
        JSONObject json = store.contentJson(comment, baseUrl, false);
        JSONObject content = new JSONObject();
        content.put("id", Long.toString(comment.id));
        content.put("ancestors", json.get("ancestors"));
        ((JSONObject) json.get("version")).put("content", content);
        return json;
    }

    private void add(Request request, JSONObject json) throws IOException {
        Object container = json.get("container") instanceof JSONObject ? ((JSONObject) json.get("container")).get("id") : null;
        synchronized (store) {
            WikiStore.Content page = container == null ? null : store.getContent(Long.parseLong(String.valueOf(container)));
            if (page == null || !"current".equals(page.status)) {
                request.error(400, "A comment needs an existing container: " + container);
                return;
            }
            Long parentId = null;
            if (json.get("ancestors") instanceof JSONArray && !((JSONArray) json.get("ancestors")).isEmpty()) {
                parentId = Long.valueOf(String.valueOf(((JSONObject) ((JSONArray) json.get("ancestors")).get(0)).get("id")));
                WikiStore.Content parent = store.getContent(parentId);
                if (parent == null || !"comment".equals(parent.type) || !Long.valueOf(page.id).equals(parent.containerId)) {
                    request.error(400, "No comment " + parentId + " on content " + page.id);
                    return;
                }
            }
            Object body = json.get("body") instanceof JSONObject ? ((JSONObject) json.get("body")).get("storage") : null;
            WikiStore.Content comment = store.addContent("comment", page.space, "Re: " + page.getTitle(),
                    body instanceof JSONObject ? String.valueOf(((JSONObject) body).get("value")) : "", request.getUser());
            comment.containerId = page.id;
            comment.parentId = parentId;
            request.json(200, json(comment, request.getBaseUrl()));
        }
    }
}
