// Stands in for the wiki server's data for the command-line client: users, groups, spaces with
// their permissions and watchers, and content (pages, blog posts, and what later areas add) with
// their versions, restrictions and watchers, kept in memory, and the JSON shapes the REST resources
// answer with.
package org.ellaria.stubs.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class WikiStore {

    public static class User {
        public final String name;
        public final String password;
        public final String key;
        public String displayName;
        public String email = "";
        public boolean active = true;
        public byte[] picture;

        User(String name, String password, String key) {
            this.name = name;
            this.password = password;
            this.key = key;
            this.displayName = name;
        }
    }

    public static class Space {
        public final String id;
        public final String key;
        public String name;
        public String description = "";
        public String type = "global";
        public Long homePageId;
        public final TreeSet<String> labels = new TreeSet<>();
        /** Space permissions by entity: "group:NAME", "user:NAME" or "anonymous". */
        public final Map<String, TreeSet<String>> permissions = new TreeMap<>();
        public final TreeSet<String> watchers = new TreeSet<>();

        Space(String id, String key, String name) {
            this.id = id;
            this.key = key;
            this.name = name;
        }
    }

    /** One version of a content's title and body. */
    public static class Version {
        public int number;
        public String title;
        public String body;
        public String when;
        public User by;
        public String message;
        public boolean minorEdit;
    }

    public static class Content {
        public final long id;
        public String type;
        public String status = "current";
        public Space space;
        public Long parentId;
        public Long containerId;
        public String created;
        public User creator;
        public Integer position;
        public final TreeSet<String> labels = new TreeSet<>();
        public final List<Version> versions = new ArrayList<>();
        /** Restrictions by type (View, Edit): entities "group:NAME" or "user:NAME". */
        public final Map<String, List<String>> restrictions = new TreeMap<>();
        public final TreeSet<String> watchers = new TreeSet<>();

        Content(long id) {
            this.id = id;
        }

        public Version current() {
            return versions.get(versions.size() - 1);
        }

        public String getTitle() {
            return current().title;
        }
    }

    private final AtomicLong ids = new AtomicLong(65536);
    private final Map<String, User> users = new LinkedHashMap<>();
    /** Groups by name, with the names of their members. */
    private final Map<String, TreeSet<String>> groups = new TreeMap<>();
    private final Map<String, Space> spaces = new LinkedHashMap<>();
    private final Map<Long, Content> contents = new LinkedHashMap<>();

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date());
    }

    public long nextId() {
        return ids.incrementAndGet();
    }

    public String getBaseUrl(int port) {
        return "http://localhost:" + port;
    }

    public synchronized User addUser(String name, String password) {
        User user = new User(name, password, "key-" + name);
        users.put(name, user);
        return user;
    }

    public synchronized User getUser(String name) {
        return users.get(name);
    }

    public synchronized boolean checkPassword(String name, String password) {
        User user = users.get(name);
        return user != null && user.active && user.password.equals(password);
    }

    public synchronized List<User> getUsers() {
        return new ArrayList<>(users.values());
    }

    public synchronized User getUserByKey(String key) {
        for (User user : users.values()) {
            if (user.key.equals(key)) {
                return user;
            }
        }
        return null;
    }

    /** Removes a user with its memberships. */
    public synchronized void removeUser(String name) {
        users.remove(name);
        groups.values().forEach(members -> members.remove(name));
    }

    /** The members of a group, changeable, or null when there is no such group. */
    public synchronized TreeSet<String> getGroup(String name) {
        return groups.get(name);
    }

    public synchronized TreeSet<String> addGroup(String name) {
        return groups.computeIfAbsent(name, key -> new TreeSet<>());
    }

    public synchronized void removeGroup(String name) {
        groups.remove(name);
    }

    public synchronized List<String> getGroups() {
        return new ArrayList<>(groups.keySet());
    }

    /** The groups a user is a member of. */
    public synchronized List<String> getGroups(String user) {
        List<String> list = new ArrayList<>();
        groups.forEach((group, members) -> {
            if (members.contains(user)) {
                list.add(group);
            }
        });
        return list;
    }

    public synchronized Space addSpace(String key, String name) {
        Space space = new Space(Long.toString(nextId()), key, name);
        spaces.put(key.toUpperCase(), space);
        return space;
    }

    public synchronized Space getSpace(String key) {
        return key == null ? null : spaces.get(key.toUpperCase());
    }

    public synchronized List<Space> getSpaces() {
        return new ArrayList<>(spaces.values());
    }

    public synchronized void removeSpace(String key) {
        Space space = spaces.remove(key.toUpperCase());
        contents.values().removeIf(content -> content.space == space);
    }

    public synchronized Content getContent(long id) {
        return contents.get(id);
    }

    public synchronized List<Content> getContents() {
        return new ArrayList<>(contents.values());
    }

    /** New content with its first version. */
    public synchronized Content addContent(String type, Space space, String title, String body, User user) {
        Content content = new Content(nextId());
        content.type = type;
        content.space = space;
        content.created = now();
        content.creator = user;
        addVersion(content, title, body, user, "", false).when = content.created;
        contents.put(content.id, content);
        return content;
    }

    public synchronized Version addVersion(Content content, String title, String body, User user, String message, boolean minorEdit) {
        Version version = new Version();
        version.number = content.versions.isEmpty() ? 1 : content.current().number + 1;
        version.title = title;
        version.body = body;
        version.when = now();
        version.by = user;
        version.message = message == null ? "" : message;
        version.minorEdit = minorEdit;
        content.versions.add(version);
        return version;
    }

    public synchronized void removeContent(long id) {
        contents.remove(id);
    }

    /** The children of a content, by position and then by title. */
    public synchronized List<Content> getChildren(long id, String type) {
        List<Content> list = new ArrayList<>();
        for (Content content : contents.values()) {
            if (content.parentId != null && content.parentId == id && "current".equals(content.status)
                    && (type == null || type.equals(content.type))) {
                list.add(content);
            }
        }
        list.sort((a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()));
        return list;
    }

    /** The ancestors of a content, from the top down. */
    public synchronized List<Content> getAncestors(Content content) {
        List<Content> list = new ArrayList<>();
        for (Content parent = content.parentId == null ? null : contents.get(content.parentId); parent != null;
                parent = parent.parentId == null ? null : contents.get(parent.parentId)) {
            list.add(0, parent);
        }
        return list;
    }

    public static JSONObject userJson(User user) {
        JSONObject json = new JSONObject();
        if (user != null) {
            json.put("type", "known");
            json.put("username", user.name);
            json.put("userKey", user.key);
            json.put("displayName", user.displayName);
            json.put("email", user.email);
        }
        return json;
    }

    /** A content's restrictions as REST expands them: {read|update: {restrictions: {user|group: {results}}}}. */
    public synchronized JSONObject restrictionsJson(Content content) {
        JSONObject json = new JSONObject();
        for (String type : new String[] { "View", "Edit" }) {
            List<Object> users = new ArrayList<>();
            List<Object> groups = new ArrayList<>();
            for (String entity : content.restrictions.getOrDefault(type, new ArrayList<>())) {
                String name = entity.substring(entity.indexOf(':') + 1);
                if (entity.startsWith("user:")) {
                    users.add(userJson(this.users.get(name)));
                } else {
                    groups.add(new JSONObject(Map.of("type", "group", "name", name)));
                }
            }
            JSONObject restrictions = new JSONObject(Map.of("user", list(users), "group", list(groups)));
            json.put(type.equals("View") ? "read" : "update", new JSONObject(Map.of("restrictions", restrictions)));
        }
        return json;
    }

    public static JSONObject links(String baseUrl, String webui, String self) {
        JSONObject links = new JSONObject();
        links.put("base", baseUrl);
        links.put("context", "");
        links.put("webui", webui);
        links.put("self", baseUrl + self);
        return links;
    }

    public static JSONObject labelsJson(TreeSet<String> labels) {
        JSONArray results = new JSONArray();
        for (String label : labels) {
            JSONObject json = new JSONObject();
            json.put("prefix", "global");
            json.put("name", label);
            // Label ids here are derived from the name's hash rather than taken from the ids the
            // real server stores for its labels.
            json.put("id", Integer.toString(Math.abs(label.hashCode())));
            results.add(json);
        }
        return list(results);
    }

    /** {results, size} */
    public static JSONObject list(List<?> results) {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        array.addAll(results);
        json.put("results", array);
        json.put("size", results.size());
        return json;
    }

    public synchronized JSONObject spaceJson(Space space, String baseUrl, boolean withHome) {
        JSONObject json = new JSONObject();
        json.put("id", space.id);
        json.put("key", space.key);
        json.put("name", space.name);
        json.put("type", space.type);
        JSONObject plain = new JSONObject();
        plain.put("value", space.description);
        plain.put("representation", "plain");
        json.put("description", new JSONObject(Map.of("plain", plain)));
        Content home = space.homePageId == null ? null : contents.get(space.homePageId);
        if (withHome && home != null) {
            json.put("homepage", contentJson(home, baseUrl, false));
        }
        json.put("metadata", new JSONObject(Map.of("labels", labelsJson(space.labels))));
        json.put("_links", links(baseUrl, "/display/" + space.key, "/rest/api/space/" + space.key));
        return json;
    }

    public JSONObject versionJson(Content content, Version version) {
        JSONObject json = new JSONObject();
        json.put("number", version.number);
        json.put("when", version.when);
        json.put("by", userJson(version.by));
        json.put("message", version.message);
        json.put("minorEdit", version.minorEdit);
        return json;
    }

    /** Content as the REST resources show it, with everything a client may expand. */
    public synchronized JSONObject contentJson(Content content, String baseUrl, boolean withSpaceHome) {
        Version current = content.current();
        JSONObject json = new JSONObject();
        json.put("id", Long.toString(content.id));
        json.put("type", content.type);
        json.put("status", content.status);
        json.put("title", current.title);
        json.put("space", spaceJson(content.space, baseUrl, withSpaceHome));
        JSONObject history = new JSONObject();
        history.put("createdDate", content.created);
        history.put("createdBy", userJson(content.creator));
        json.put("history", history);
        json.put("version", versionJson(content, current));
        JSONArray ancestors = new JSONArray();
        for (Content ancestor : getAncestors(content)) {
            JSONObject entry = new JSONObject();
            entry.put("id", Long.toString(ancestor.id));
            entry.put("type", ancestor.type);
            entry.put("title", ancestor.getTitle());
            ancestors.add(entry);
        }
        json.put("ancestors", ancestors);
        JSONObject body = new JSONObject();
        body.put("storage", representation(current.body, "storage"));
        // Here view and styled_view carry the storage body unchanged, while the real server
        // renders the storage format into HTML for these representations.
        body.put("view", representation(current.body, "view"));
        body.put("styled_view", representation(current.body, "styled_view"));
        json.put("body", body);
        Content container = content.containerId == null ? null : contents.get(content.containerId);
        if (container != null) {
            JSONObject entry = new JSONObject();
            entry.put("id", Long.toString(container.id));
            entry.put("type", container.type);
            entry.put("title", container.getTitle());
            json.put("container", entry);
        }
        json.put("metadata", new JSONObject(Map.of("labels", labelsJson(content.labels))));
        json.put("restrictions", restrictionsJson(content));
        if (content.position != null) {
            json.put("extensions", new JSONObject(Map.of("position", content.position)));
        }
        json.put("_links", links(baseUrl, "/pages/viewpage.action?pageId=" + content.id, "/rest/api/content/" + content.id));
        return json;
    }

    public static JSONObject representation(String value, String representation) {
        JSONObject json = new JSONObject();
        json.put("value", value);
        json.put("representation", representation);
        return json;
    }
}
