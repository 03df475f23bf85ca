// Stands in for the wiki server's space shortcuts for the command-line client (/rest/ia/link): each
// space has main links (its Pages and Blog, which can be hidden and shown) and quick links that
// users add, remove and move.
package org.ellaria.stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class ShortcutArea implements StandInWikiServer.Area {

    /** One link of a space. */
    private static class Link {
        long id;
        String title;
        String url;
        String styleClass;
        boolean hidden;
        boolean canHide;
    }

    private final WikiStore store;
    /** The links of each space by space key: main ones and quick ones. */
    private final Map<String, List<Link>> mainLinks = new HashMap<>();
    private final Map<String, List<Link>> quickLinks = new HashMap<>();

    public ShortcutArea(WikiStore store) {
        this.store = store;
    }

    private Link link(String title, String url, String styleClass, boolean canHide) {
        Link link = new Link();
        link.id = store.nextId();
        link.title = title;
        link.url = url;
        link.styleClass = styleClass;
        link.canHide = canHide;
        return link;
    }

    /** The main or quick links of a space; the main ones are made with the first look. */
    private List<Link> links(WikiStore.Space space, boolean main) {
        if (main) {
            return mainLinks.computeIfAbsent(space.key, key -> new ArrayList<>(List.of(
                    link("Pages", "/collector/pages.action?key=" + key, "pages", true),
                    link("Blog", "/pages/viewrecentblogposts.action?key=" + key, "blog", true))));
        }
        return quickLinks.computeIfAbsent(space.key, key -> new ArrayList<>());
    }

    private Link find(List<Link> links, String id) {
        for (Link link : links) {
            if (Long.toString(link.id).equals(id)) {
                return link;
            }
        }
        return null;
    }

    private static JSONObject json(Link link, int position) {
        JSONObject json = new JSONObject();
        json.put("id", link.id);
        json.put("title", link.title);
        json.put("url", link.url);
        json.put("styleClass", link.styleClass);
        json.put("position", position);
        json.put("hidden", link.hidden);
        json.put("canHide", link.canHide);
        return json;
    }

    @Override
    public synchronized boolean handle(Request request) throws IOException {
        if (!request.getPath().startsWith("/rest/ia/link")) {
            return false;
        }
        JSONObject body = request.getJsonBody() instanceof JSONObject ? (JSONObject) request.getJsonBody() : new JSONObject();
        String key = request.parameter("spaceKey", (String) body.get("spaceKey"));
        WikiStore.Space space = store.getSpace(key);
        if (space == null) {
            request.error(404, "No space with key " + key + ".");
        } else if (request.is("GET", "/rest/ia/link/(main|quick)")) {
            List<Object> list = new ArrayList<>();
            List<Link> links = links(space, request.segment(3).equals("main"));
            for (int i = 0; i < links.size(); i++) {
                if (!links.get(i).hidden || "true".equals(request.parameter("includeHidden"))) {
                    list.add(json(links.get(i), i));
                }
            }
            request.json(200, list);
        } else if (request.is("POST", "/rest/ia/link")) {
            Link link;
            Object title = body.get("customTitle");
            if (body.get("resourceId") != null) {
                WikiStore.Content content = store.getContent(Long.parseLong(String.valueOf(body.get("resourceId"))));
                if (content == null) {
                    request.error(404, "No content with id " + body.get("resourceId") + ".");
                    return true;
                }
                link = link(title == null ? content.getTitle() : (String) title, "/pages/viewpage.action?pageId=" + content.id,
                        content.type, false);
            } else if (body.get("url") instanceof String) {
                link = link(title == null ? (String) body.get("url") : (String) title, (String) body.get("url"), "external_link", false);
            } else {
                request.error(400, "A link needs a url or a resourceId.");
                return true;
            }
            links(space, false).add(link);
            request.json(200, json(link, links(space, false).size() - 1));
        } else if (request.is("DELETE", "/rest/ia/link/[^/]+")) {
            Link link = find(links(space, false), request.segment(3));
            if (link == null) {
                request.error(404, "No quick link with id " + request.segment(3) + ".");
            } else {
                links(space, false).remove(link);
                request.noContent();
            }
        } else if (request.is("POST", "/rest/ia/link/[^/]+/(show|hide)")) {
            Link link = find(links(space, true), request.segment(3));
            if (link == null || !link.canHide) {
                request.error(400, "No main link that can be hidden with id " + request.segment(3) + ".");
            } else {
                link.hidden = request.segment(4).equals("hide");
                request.noContent();
            }
        } else if (request.is("POST", "/rest/ia/link/[^/]+/move")) {
            // to the first place, or after another link of the same kind
            List<Link> links = find(links(space, true), request.segment(3)) != null ? links(space, true) : links(space, false);
            Link link = find(links, request.segment(3));
            Link after = body.get("after") == null ? null : find(links, String.valueOf(body.get("after")));
            if (link == null || (after == null && !"First".equals(body.get("position")))) {
                request.error(400, "No link " + request.segment(3) + " or no place to move it to.");
            } else {
                links.remove(link);
                links.add(after == null ? 0 : links.indexOf(after) + 1, link);
                request.noContent();
            }
        } else {
            return false;
        }
        return true;
    }
}
