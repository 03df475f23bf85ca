// Stands in for the wiki server's labels that the command-line client removes and lists: a label
// off a content (/rest/api/content/{id}/label?name=), a space's categories (the add-category form
// and /rest/ui/1.0/space/{key}/label/{id}), the most popular labels of a space (JSON-RPC) and the
// site's labels page. Adding and reading a content's labels are the content resources'.
package org.ellaria.stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class LabelArea implements StandInWikiServer.Area {

    private final WikiStore store;

    public LabelArea(WikiStore store, RpcArea rpc) {
        this.store = store;
        rpc.register("confluenceservice-v2/getMostPopularLabelsInSpace", (request, args) -> {
            WikiStore.Space space = store.getSpace(RpcArea.arg(args, 0));
            if (space == null) {
                throw new RpcArea.RpcException("No space with key " + RpcArea.arg(args, 0));
            }
            Map<String, Integer> counts = counts(space);
            List<String> names = new ArrayList<>(counts.keySet());
            names.sort((a, b) -> counts.get(b) - counts.get(a));
            JSONArray array = new JSONArray();
            for (String name : names.subList(0, Math.min(names.size(), Integer.parseInt(RpcArea.arg(args, 1))))) {
                JSONObject json = new JSONObject();
                json.put("name", name);
                json.put("id", id(name));
                array.add(json);
            }
            return array;
        });
    }

    /** The id a label has everywhere it is shown. */
    private static String id(String label) {
        // Real label ids are numbers the server assigns and stores. Here the id comes from the
        // label's name alone, so one name has the same id on every content and space.
        return Integer.toString(Math.abs(label.hashCode()));
    }

    /** How many current contents of the space (of all spaces when null) have each label. */
    private Map<String, Integer> counts(WikiStore.Space space) {
        Map<String, Integer> counts = new TreeMap<>();
        for (WikiStore.Content content : store.getContents()) {
            if ((space == null || content.space == space) && "current".equals(content.status)) {
                for (String label : content.labels) {
                    counts.merge(label, 1, Integer::sum);
                }
            }
        }
        return counts;
    }

    @Override
    public boolean handle(Request request) throws IOException {
        if (request.is("DELETE", "/rest/api/content/[^/]+/label")) {
            WikiStore.Content content = ContentArea.parseId(request.segment(3)) == null ? null
                    : store.getContent(ContentArea.parseId(request.segment(3)));
            if (content == null || !content.labels.remove(request.parameter("name", "").toLowerCase(Locale.ROOT))) {
                request.error(404, "No label " + request.parameter("name") + " on content " + request.segment(3));
            } else {
                request.noContent();
            }
        } else if (request.getPath().equals("/spaces/addteamlabeltospace.action")) {
            WikiStore.Space space = store.getSpace(request.parameter("key"));
            if (space == null) {
                request.html("<html><body><div class=\"aui-message-error\"><ul><li>No space with key " + request.parameter("key")
                        + "</li></ul></div></body></html>");
            } else {
                for (String label : request.parameter("newTeamLabel", "").trim().split("[\\s,]+")) {
                    if (!label.isEmpty()) {
                        space.labels.add(label.toLowerCase(Locale.ROOT));
                    }
                }
                request.html("<html><body>Categories of " + space.key + ": " + space.labels + "</body></html>");
            }
        } else if (request.is("DELETE", "/rest/ui/1.0/space/[^/]+/label/[^/]+")) {
            WikiStore.Space space = store.getSpace(request.segment(4));
            if (space == null || !space.labels.removeIf(label -> id(label).equals(request.segment(6)))) {
                request.error(404, "No label " + request.segment(6) + " on space " + request.segment(4));
            } else {
                request.noContent();
            }
        } else if (request.getPath().equals("/labels/listlabels-alphaview.action")) {
            StringBuilder html = new StringBuilder("<html><body><ul>");
            for (String label : new TreeSet<>(counts(null).keySet())) {
                html.append("<li><a class=\"aui-label\" data-label-id=\"").append(id(label)).append("\" href=\"/label/").append(label)
                        .append("\">").append(label).append("</a></li>");
            }
            request.html(html.append("</ul></body></html>").toString());
        } else {
            return false;
        }
        return true;
    }
}
