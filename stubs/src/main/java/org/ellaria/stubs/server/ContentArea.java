// Stands in for the wiki server's content resources that the command-line client uses for pages
// and blog posts: /rest/api/content (find, read, create, update, delete, children, versions,
// labels, CQL search), the body converter, the page-hierarchy copy, the page view, and the
// JSON-RPC methods for page history and page moves.
package org.ellaria.stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Routes wiki content requests over the shared WikiStore: handle maps the experimental prefix onto
 * the api one, splits the path and dispatches to the page view, body conversion, hierarchy copy,
 * search, find, create or the per-id resource, while the constructor registers JSON-RPC handlers
 * for history, version removal and moves. Writes that check the store and then change it hold its
 * monitor, so another request cannot slip in between the check and the change. CQL is parsed by
 * recursive descent (or, and, term) over a shared one-element position array, and each term
 * becomes a predicate tested against every current content.
 */
@SuppressWarnings("unchecked")
public class ContentArea implements StandInWikiServer.Area {

    private static final Pattern CQL_TERM = Pattern.compile(
            "\\s*(\\w+)\\s*(!=|=|~|\\bin\\b)\\s*(\\((?:[^)]*)\\)|\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|[^\\s)]+)\\s*",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern CQL_WORD = Pattern.compile("\\s*(\\(|\\)|and\\b|or\\b)\\s*", Pattern.CASE_INSENSITIVE);

    private final WikiStore store;
    private final AttachmentArea attachments;
    private final LongTaskArea longTasks;

    public ContentArea(WikiStore store, RpcArea rpc, AttachmentArea attachments, LongTaskArea longTasks) {
        this.store = store;
        this.attachments = attachments;
        this.longTasks = longTasks;
        rpc.register("confluenceservice-v2/getPageHistory", (request, args) -> {
            WikiStore.Content content = existing(RpcArea.arg(args, 0));
            JSONArray array = new JSONArray();
            for (int i = content.versions.size() - 2; i >= 0; i--) {
                WikiStore.Version version = content.versions.get(i);
                JSONObject json = new JSONObject();
                json.put("id", Long.toString(content.id * 1000 + version.number));
                json.put("version", version.number);
                json.put("modifier", version.by == null ? "" : version.by.name);
                json.put("modified", parseTime(version.when));
                array.add(json);
            }
            return array;
        });
        rpc.register("confluenceservice-v2/removePageVersionByVersion", (request, args) -> {
            WikiStore.Content content = existing(RpcArea.arg(args, 0));
            return removeVersion(content, Integer.parseInt(RpcArea.arg(args, 1)));
        });
        rpc.register("confluenceservice-v2/movePage", (request, args) -> {
            WikiStore.Content content = existing(RpcArea.arg(args, 0));
            WikiStore.Content reference = existing(RpcArea.arg(args, 1));
            String position = RpcArea.arg(args, 2);
            synchronized (store) {
                for (WikiStore.Content ancestor = reference; ancestor != null;
                        ancestor = ancestor.parentId == null ? null : store.getContent(ancestor.parentId)) {
                    if (ancestor == content) {
                        throw new RpcArea.RpcException("A page cannot be moved below itself.");
                    }
                }
                content.space = reference.space;
                content.parentId = "append".equals(position) ? Long.valueOf(reference.id) : reference.parentId;
            }
            return true;
        });
        rpc.register("confluenceservice-v2/movePageToTopLevel", (request, args) -> {
            WikiStore.Content content = existing(RpcArea.arg(args, 0));
            WikiStore.Space space = store.getSpace(RpcArea.arg(args, 1));
            if (space == null) {
                throw new RpcArea.RpcException("No space with key " + RpcArea.arg(args, 1));
            }
            content.space = space;
            content.parentId = null;
            return true;
        });
    }

    private WikiStore.Content existing(String id) throws RpcArea.RpcException {
        WikiStore.Content content = parseId(id) == null ? null : store.getContent(parseId(id));
        if (content == null) {
            throw new RpcArea.RpcException("No content with id " + id);
        }
        return content;
    }

    static Long parseId(String text) {
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static long parseTime(String when) {
        try {
            return new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(when).getTime();
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    /** Removes an old version; the current one stays. */
    private boolean removeVersion(WikiStore.Content content, int number) throws RpcArea.RpcException {
        synchronized (store) {
            if (number >= content.current().number) {
                throw new RpcArea.RpcException("The current version cannot be removed.");
            }
            return content.versions.removeIf(version -> version.number == number);
        }
    }

    @Override
    public boolean handle(Request request) throws IOException {
        String path = request.getPath().replaceFirst("^/rest/experimental/", "/rest/api/");
        String method = request.getMethod();
        String[] segments = path.substring(1).split("/");
        if (path.equals("/pages/viewpage.action")) {
            viewPage(request);
        } else if (method.equals("POST") && path.startsWith("/rest/api/contentbody/convert/") && segments.length == 5) {
            convert(request, segments[4]);
        } else if (method.equals("POST") && path.equals("/rest/page-hierarchy/copy")) {
            copyHierarchy(request);
        } else if (!path.startsWith("/rest/api/content")) {
            return false;
        } else if (path.equals("/rest/api/content/search") && method.equals("GET")) {
            page(request, search(request.parameter("cql", ""), request.getUser()));
        } else if (path.equals("/rest/api/content") && method.equals("GET")) {
            page(request, find(request));
        } else if (path.equals("/rest/api/content") && method.equals("POST")) {
            create(request);
        } else if (segments.length >= 4 && segments[2].equals("content") && parseId(segments[3]) != null) {
            WikiStore.Content content = store.getContent(parseId(segments[3]));
            String status = request.parameter("status", "current");
            if (content == null || (segments.length == 4 && !status.equals(content.status) && !status.contains(content.status))) {
                request.error(404, "No content found with id: " + segments[3]);
            } else {
                return contentResource(request, content, segments);
            }
        } else {
            return false;
        }
        return true;
    }

    private boolean contentResource(Request request, WikiStore.Content content, String[] segments) throws IOException {
        String method = request.getMethod();
        String sub = segments.length > 4 ? segments[4] : "";
        if (segments.length == 4 && method.equals("GET")) {
            // The expand parameter is never read here, so the full JSON comes back whatever the
            // client asks for, unlike the real server, which returns only the fields that expand
            // names.
            request.json(200, store.contentJson(content, request.getBaseUrl(), true));
        } else if (segments.length == 4 && method.equals("PUT")) {
            update(request, content);
        } else if (segments.length == 4 && method.equals("DELETE")) {
            remove(request, content);
        } else if (sub.equals("child") && segments.length == 6 && method.equals("GET")) {
            page(request, store.getChildren(content.id, segments[5].equals("page") ? "page" : segments[5]));
        } else if (sub.equals("version") && segments.length == 5 && method.equals("GET")) {
            versions(request, content);
        } else if (sub.equals("version") && segments.length == 6 && method.equals("DELETE")) {
            try {
                removeVersion(content, Integer.parseInt(segments[5]));
                request.noContent();
            } catch (RpcArea.RpcException | NumberFormatException e) {
                request.error(400, e.getMessage());
            }
        } else if (sub.equals("label") && method.equals("POST")) {
            for (Object entry : (JSONArray) request.getJsonBody()) {
                content.labels.add(String.valueOf(((JSONObject) entry).get("name")).toLowerCase(Locale.ROOT));
            }
            request.json(200, WikiStore.labelsJson(content.labels));
        } else if (sub.equals("label") && method.equals("GET")) {
            request.json(200, WikiStore.labelsJson(content.labels));
        } else {
            return false;
        }
        return true;
    }

    /** One page of a result list, by start and limit. */
    private void page(Request request, List<WikiStore.Content> contents) throws IOException {
        int start = request.intParameter("start", 0);
        int limit = request.intParameter("limit", 25);
        List<JSONObject> results = new ArrayList<>();
        for (int i = start; i < contents.size() && i < start + limit; i++) {
            results.add(store.contentJson(contents.get(i), request.getBaseUrl(), true));
        }
        request.json(200, WikiStore.list(results));
    }

    /** Content by type (pages and blog posts when none is given), space, title and status (and the posting day of a blog post). */
    private List<WikiStore.Content> find(Request request) {
        List<WikiStore.Content> list = new ArrayList<>();
        String type = request.parameter("type", "page blogpost");
        String status = request.parameter("status", "current");
        for (WikiStore.Content content : store.getContents()) {
            if (type.contains(content.type) && content.space.key.equalsIgnoreCase(request.parameter("spaceKey", content.space.key))
                    && content.getTitle().equalsIgnoreCase(request.parameter("title", content.getTitle()))
                    && status.contains(content.status)
                    && (request.parameter("postingDay") == null || content.created.startsWith(request.parameter("postingDay")))) {
                list.add(content);
            }
        }
        return list;
    }

    /** CQL: terms joined by "and" and "or", in parentheses; fields type, space, title, label, id, parent, ancestor, creator. */
    private List<WikiStore.Content> search(String cql, WikiStore.User user) {
        // An order by clause is cut off and ignored, so results keep the store's order, where the
        // real server sorts by it.
        String query = cql.replaceFirst("(?i)\\border\\s+by\\b.*$", "").trim();
        int[] pos = { 0 };
        Predicate<WikiStore.Content> condition = query.isEmpty() ? content -> true : or(query, pos);
        if (pos[0] < query.length()) {
            throw new IllegalArgumentException("Could not parse cql: " + cql);
        }
        List<WikiStore.Content> list = new ArrayList<>();
        for (WikiStore.Content content : store.getContents()) {
            if ("current".equals(content.status) && condition.test(content)) {
                list.add(content);
            }
        }
        return list;
    }

    private Predicate<WikiStore.Content> or(String query, int[] pos) {
        Predicate<WikiStore.Content> condition = and(query, pos);
        while (word(query, pos, "or")) {
            condition = condition.or(and(query, pos));
        }
        return condition;
    }

    private Predicate<WikiStore.Content> and(String query, int[] pos) {
        Predicate<WikiStore.Content> condition = term(query, pos);
        while (word(query, pos, "and")) {
            condition = condition.and(term(query, pos));
        }
        return condition;
    }

    /** A term, or a condition in parentheses. */
    private Predicate<WikiStore.Content> term(String query, int[] pos) {
        if (word(query, pos, "(")) {
            Predicate<WikiStore.Content> condition = or(query, pos);
            if (!word(query, pos, ")")) {
                throw new IllegalArgumentException("Could not parse cql: " + query);
            }
            return condition;
        }
        Matcher matcher = CQL_TERM.matcher(query).region(pos[0], query.length());
        if (!matcher.lookingAt()) {
            throw new IllegalArgumentException("Could not parse cql: " + query);
        }
        pos[0] = matcher.end();
        String field = matcher.group(1).toLowerCase(Locale.ROOT);
        String operator = matcher.group(2).toLowerCase(Locale.ROOT);
        List<String> values = values(matcher.group(3));
        return content -> matches(content, field, operator, values);
    }

    /** The word (and, or, a parenthesis) is next: it is passed. */
    private static boolean word(String query, int[] pos, String word) {
        Matcher matcher = CQL_WORD.matcher(query).region(pos[0], query.length());
        if (matcher.lookingAt() && matcher.group(1).equalsIgnoreCase(word)) {
            pos[0] = matcher.end();
            return true;
        }
        return false;
    }

    private static List<String> values(String text) {
        List<String> values = new ArrayList<>();
        String inner = text.startsWith("(") ? text.substring(1, text.length() - 1) : text;
        Matcher matcher = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|'((?:[^'\\\\]|\\\\.)*)'|([^,\\s]+)").matcher(inner);
        while (matcher.find()) {
            String value = matcher.group(1) != null ? matcher.group(1) : matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
            values.add(value.replaceAll("\\\\(.)", "$1"));
        }
        return values;
    }

    private boolean matches(WikiStore.Content content, String field, String operator, List<String> values) {
        boolean any = false;
        for (String value : values) {
            String lower = value.toLowerCase(Locale.ROOT);
            switch (field) {
            case "type":
                any |= content.type.equalsIgnoreCase(value);
                break;
            case "space":
                any |= content.space.key.equalsIgnoreCase(value);
                break;
            case "title":
                any |= operator.equals("~") ? content.getTitle().toLowerCase(Locale.ROOT).contains(lower.replace("*", ""))
                        : content.getTitle().equalsIgnoreCase(value);
                break;
            case "label":
                any |= content.labels.contains(lower);
                break;
            case "id":
                any |= Long.toString(content.id).equals(value);
                break;
            case "parent":
                any |= content.parentId != null && Long.toString(content.parentId).equals(value);
                break;
            case "ancestor":
                for (WikiStore.Content ancestor : store.getAncestors(content)) {
                    any |= Long.toString(ancestor.id).equals(value);
                }
                break;
            case "creator":
                any |= content.creator != null && content.creator.name.equalsIgnoreCase(value);
                break;
            default:
                throw new IllegalArgumentException("CQL field not supported: " + field);
            }
        }
        return operator.equals("!=") ? !any : any;
    }

    private static String text(JSONObject json, String... path) {
        Object value = json;
        for (String key : path) {
            value = value instanceof JSONObject ? ((JSONObject) value).get(key) : null;
        }
        return value == null ? null : value.toString();
    }

    private static Long lastAncestorId(JSONObject json) {
        Object ancestors = json.get("ancestors");
        if (ancestors instanceof JSONArray && !((JSONArray) ancestors).isEmpty()) {
            JSONArray array = (JSONArray) ancestors;
            return parseId(text((JSONObject) array.get(array.size() - 1), "id"));
        }
        return null;
    }

    private WikiStore.Content titleConflict(String type, WikiStore.Space space, String title, WikiStore.Content self) {
        for (WikiStore.Content other : store.getContents()) {
            if (other != self && "page".equals(type) && type.equals(other.type) && other.space == space
                    && other.getTitle().equalsIgnoreCase(title) && !"trashed".equals(other.status)) {
                return other;
            }
        }
        return null;
    }

    private void create(Request request) throws IOException {
        JSONObject json = (JSONObject) request.getJsonBody();
        String type = text(json, "type");
        WikiStore.Space space = store.getSpace(text(json, "space", "key"));
        String title = text(json, "title");
        if (space == null || title == null || title.isBlank()) {
            request.error(400, space == null ? "Space not found: " + text(json, "space", "key") : "A title is required.");
            return;
        }
        synchronized (store) {
            if (titleConflict(type, space, title, null) != null) {
                request.error(400, "A page with this title already exists: A page already exists with the title " + title
                        + " in the space with key " + space.key);
                return;
            }
            Long parentId = lastAncestorId(json);
            if (parentId != null && store.getContent(parentId) == null) {
                request.error(400, "Parent page not found: " + parentId);
                return;
            }
            WikiStore.Content content = store.addContent(type, space, title, text(json, "body", "storage", "value"), request.getUser());
            content.parentId = parentId;
            if (text(json, "history", "createdDate") != null) {
                content.created = text(json, "history", "createdDate");
                content.current().when = content.created;
            }
            request.json(200, store.contentJson(content, request.getBaseUrl(), true));
        }
    }

    private void update(Request request, WikiStore.Content content) throws IOException {
        JSONObject json = (JSONObject) request.getJsonBody();
        String number = text(json, "version", "number");
        synchronized (store) {
            if (number == null || Integer.parseInt(number) != content.current().number + 1) {
                request.error(409, "Version must be incremented on update. Current version is: " + content.current().number);
                return;
            }
            String title = text(json, "title") == null ? content.getTitle() : text(json, "title");
            WikiStore.Space space = text(json, "space", "key") == null ? content.space : store.getSpace(text(json, "space", "key"));
            if (space == null || titleConflict(content.type, space, title, content) != null) {
                request.error(400, space == null ? "Space not found." : "A page with this title already exists: " + title);
                return;
            }
            Long parentId = lastAncestorId(json);
            if (parentId != null) {
                content.parentId = parentId;
            }
            content.space = space;
            String body = text(json, "body", "storage", "value");
            store.addVersion(content, title, body == null ? content.current().body : body, request.getUser(),
                    text(json, "version", "message"), Boolean.parseBoolean(text(json, "version", "minorEdit")));
        }
        request.json(200, store.contentJson(content, request.getBaseUrl(), true));
    }

    /** A current content goes to the trash, its children to its parent; a trashed one is purged. */
    private void remove(Request request, WikiStore.Content content) throws IOException {
        synchronized (store) {
            if ("trashed".equals(content.status)) {
                store.removeContent(content.id);
            } else {
                for (WikiStore.Content child : store.getChildren(content.id, null)) {
                    child.parentId = content.parentId;
                }
                content.status = "trashed";
            }
        }
        request.noContent();
    }

    private void versions(Request request, WikiStore.Content content) throws IOException {
        List<JSONObject> results = new ArrayList<>();
        for (int i = content.versions.size() - 1; i >= 0; i--) {
            WikiStore.Version version = content.versions.get(i);
            JSONObject json = store.versionJson(content, version);
            JSONObject body = new JSONObject();
            body.put("storage", WikiStore.representation(version.body, "storage"));
            JSONObject versionContent = new JSONObject();
            versionContent.put("id", Long.toString(content.id));
            versionContent.put("title", version.title);
            versionContent.put("body", body);
            json.put("content", versionContent);
            results.add(json);
        }
        int start = request.intParameter("start", 0);
        int limit = request.intParameter("limit", 25);
        request.json(200, WikiStore.list(results.subList(Math.min(start, results.size()), Math.min(start + limit, results.size()))));
    }

    /** The renderer is not rebuilt: wiki text is escaped and wrapped in paragraphs, storage shown as it is. */
    private void convert(Request request, String to) throws IOException {
        JSONObject json = (JSONObject) request.getJsonBody();
        String value = text(json, "value") == null ? "" : text(json, "value");
        String from = text(json, "representation");
        if ("wiki".equals(from)) {
            StringBuilder builder = new StringBuilder();
            // Both a blank line and a single line break end a paragraph here, so each non-blank
            // line becomes its own paragraph, and no wiki markup inside it is rendered.
            for (String paragraph : value.split("\\r?\\n\\s*\\r?\\n|\\r?\\n")) {
                if (!paragraph.isBlank()) {
                    builder.append("<p>").append(paragraph.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                            .append("</p>");
                }
            }
            value = builder.toString();
        }
        request.json(200, WikiStore.representation(value, to));
    }

    private void viewPage(Request request) throws IOException {
        WikiStore.Content content = parseId(request.parameter("pageId", "")) == null ? null
                : store.getContent(parseId(request.parameter("pageId")));
        if (content == null) {
            request.respond(404, "text/html", "<html><body>Page not found</body></html>");
        } else {
            // The stored storage-format body goes into a bare HTML page as it is, with no
            // rendering and no page layout, unlike the real page view.
            request.html("<html><head><title>" + content.getTitle() + "</title></head><body>" + content.current().body + "</body></html>");
        }
    }

    /** Copies a page with its descendants below the destination page at once, answering a finished task with the count. */
    private void copyHierarchy(Request request) throws IOException {
        JSONObject json = (JSONObject) request.getJsonBody();
        WikiStore.Content original = store.getContent(parseId(text(json, "originalPageId")));
        WikiStore.Content destination = store.getContent(parseId(text(json, "destinationPageId")));
        if (original == null || destination == null) {
            request.error(400, "Page not found.");
            return;
        }
        String prefix = text(json, "titleOptions", "prefix");
        String search = text(json, "titleOptions", "search");
        String replace = text(json, "titleOptions", "replace");
        int[] count = { 0 };
        synchronized (store) {
            String problem = copy(original, destination, prefix, search, replace, json, request.getUser(), count, true);
            if (problem != null) {
                request.error(400, problem);
                return;
            }
            copy(original, destination, prefix, search, replace, json, request.getUser(), count, false);
        }
        JSONObject result = new JSONObject();
        String message = new JSONObject(Map.of("totalPageNeedToCopy", count[0])).toJSONString();
        result.put("taskId", longTasks.add("copy-page-hierarchy", message, true));
        request.json(200, result);
    }

    /** Checks (dry run) or copies a page and its descendants; a dry run returns the first title conflict. */
    private String copy(WikiStore.Content page, WikiStore.Content parent, String prefix, String search, String replace, JSONObject options,
            WikiStore.User user, int[] count, boolean dryRun) {
        String title = (prefix == null ? "" : prefix)
                + (search == null || search.isEmpty() ? page.getTitle() : page.getTitle().replace(search, replace == null ? "" : replace));
        if (dryRun) {
            if (titleConflict(page.type, parent.space, title, null) != null) {
                return "title.conflict: A page with the title " + title + " already exists in space " + parent.space.key;
            }
        } else {
            WikiStore.Content copy = store.addContent(page.type, parent.space, title, page.current().body, user);
            copy.parentId = parent.id;
            if (Boolean.parseBoolean(text(options, "copyLabels"))) {
                copy.labels.addAll(page.labels);
            }
            if (Boolean.parseBoolean(text(options, "copyAttachments"))) {
                attachments.copy(page, copy, user);
            }
            if (Boolean.parseBoolean(text(options, "copyPermissions"))) {
                page.restrictions.forEach((type, entities) -> copy.restrictions.put(type, new ArrayList<>(entities)));
            }
            count[0]++;
            parent = copy;
        }
        for (WikiStore.Content child : store.getChildren(page.id, "page")) {
            String problem = copy(child, parent, prefix, search, replace, options, user, count, dryRun);
            if (problem != null) {
                return problem;
            }
        }
        return null;
    }
}
