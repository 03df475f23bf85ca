// Stands in for the wiki server's permissions for the command-line client: space permissions of
// groups, users and anonymous users (JSON-RPC methods and the space permissions page), and the View
// and Edit restrictions of content (JSON-RPC content permission sets; REST shows them on content).
package org.ellaria.stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import org.ellaria.stubs.server.RpcArea.RpcException;

@SuppressWarnings("unchecked")
public class PermissionArea implements StandInWikiServer.Area {

    private static final String SERVICE = "confluenceservice-v2/";

    /** The space permissions, in the order of the space permissions page. */
    public static final List<String> SPACE_PERMISSIONS = List.of("VIEWSPACE", "REMOVEOWNCONTENT", "EDITSPACE", "REMOVEPAGE", "EDITBLOG",
            "REMOVEBLOG", "CREATEATTACHMENT", "REMOVEATTACHMENT", "COMMENT", "REMOVECOMMENT", "SETPAGEPERMISSIONS", "REMOVEMAIL",
            "EXPORTSPACE", "SETSPACEPERMISSIONS");

    private final WikiStore store;

    public PermissionArea(StandInWikiServer server) {
        this.store = server.getStore();
        RpcArea rpc = server.getRpc();
        rpc.register(SERVICE + "addPermissionToSpace", (request, args) -> setSpacePermission(args, entity(RpcArea.arg(args, 1)), 2, true));
        rpc.register(SERVICE + "removePermissionFromSpace", (request, args) -> setSpacePermission(args, entity(RpcArea.arg(args, 1)), 2, false));
        rpc.register(SERVICE + "addAnonymousPermissionToSpace", (request, args) -> setSpacePermission(args, "anonymous", 1, true));
        rpc.register(SERVICE + "removeAnonymousPermissionFromSpace", (request, args) -> setSpacePermission(args, "anonymous", 1, false));
        rpc.register(SERVICE + "removeAllPermissionsForGroup", (request, args) -> {
            for (WikiStore.Space space : store.getSpaces()) {
                synchronized (store) {
                    space.permissions.remove("group:" + RpcArea.arg(args, 0));
                }
            }
            return true;
        });
        rpc.register(SERVICE + "getPermissions", (request, args) -> permissionsOf(space(RpcArea.arg(args, 0)), request.getUser().name));
        rpc.register(SERVICE + "getPermissionsForUser", (request, args) -> permissionsOf(space(RpcArea.arg(args, 0)), RpcArea.arg(args, 1)));
        rpc.register(SERVICE + "getContentPermissionSet", (request, args) -> {
            String type = RpcArea.arg(args, 1);
            JSONArray permissions = new JSONArray();
            synchronized (store) {
                for (String entity : content(RpcArea.arg(args, 0)).restrictions.getOrDefault(type, new ArrayList<>())) {
                    String name = entity.substring(entity.indexOf(':') + 1);
                    JSONObject json = new JSONObject();
                    json.put("type", type);
                    json.put("groupName", entity.startsWith("group:") ? name : null);
                    json.put("userName", entity.startsWith("user:") ? name : null);
                    permissions.add(json);
                }
            }
            return new JSONObject(Map.of("type", type, "contentPermissions", permissions));
        });
        rpc.register(SERVICE + "setContentPermissions", (request, args) -> {
            WikiStore.Content content = content(RpcArea.arg(args, 0));
            List<String> entities = new ArrayList<>();
            for (Object object : (JSONArray) args.get(2)) {
                JSONObject json = (JSONObject) object;
                String entity = json.get("groupName") != null ? "group:" + json.get("groupName") : "user:" + json.get("userName");
                if (entity.startsWith("group:") ? store.getGroup((String) json.get("groupName")) == null
                        : store.getUser((String) json.get("userName")) == null) {
                    throw new RpcException("No user or group " + entity + ".");
                }
                entities.add(entity);
            }
            synchronized (store) {
                content.restrictions.put(RpcArea.arg(args, 1), entities);
            }
            return true;
        });
    }

    /** "group:NAME" for a group, "user:NAME" for a user. */
    private String entity(String name) throws RpcException {
        if (store.getGroup(name) != null) {
            return "group:" + name;
        } else if (store.getUser(name) != null) {
            return "user:" + name;
        }
        throw new RpcException("No user or group with name " + name + ".");
    }

    private WikiStore.Space space(String key) throws RpcException {
        WikiStore.Space space = store.getSpace(key);
        if (space == null) {
            throw new RpcException("No space with key " + key + ".");
        }
        return space;
    }

    private WikiStore.Content content(String id) throws RpcException {
        WikiStore.Content content = store.getContent(Long.parseLong(id));
        if (content == null) {
            throw new RpcException("No content with id " + id + ".");
        }
        return content;
    }

    /** Gives or takes a permission ([PERMISSION, (entity,) KEY]); true when it changed anything. */
    private boolean setSpacePermission(JSONArray args, String entity, int keyIndex, boolean add) throws RpcException {
        String permission = RpcArea.arg(args, 0).toUpperCase();
        if (!SPACE_PERMISSIONS.contains(permission)) {
            throw new RpcException("Unknown space permission " + permission + ".");
        }
        WikiStore.Space space = space(RpcArea.arg(args, keyIndex));
        synchronized (store) {
            if (add) {
                return space.permissions.computeIfAbsent(entity, key -> new TreeSet<>()).add(permission);
            }
            TreeSet<String> permissions = space.permissions.get(entity);
            boolean changed = permissions != null && permissions.remove(permission);
            if (permissions != null && permissions.isEmpty()) {
                space.permissions.remove(entity);
            }
            return changed;
        }
    }

    /** The permissions a user has in a space: their own, their groups' and anonymous ones. */
    private List<String> permissionsOf(WikiStore.Space space, String user) {
        TreeSet<String> permissions = new TreeSet<>();
        List<String> entities = new ArrayList<>(List.of("user:" + user, "anonymous"));
        store.getGroups(user).forEach(group -> entities.add("group:" + group));
        synchronized (store) {
            entities.forEach(entity -> permissions.addAll(space.permissions.getOrDefault(entity, new TreeSet<>())));
        }
        return new ArrayList<>(permissions);
    }

    @Override
    public boolean handle(Request request) throws IOException {
        if (!request.getPath().equals("/spaces/spacepermissions.action")) {
            return false;
        }
        WikiStore.Space space = store.getSpace(request.parameter("key"));
        if (space == null) {
            request.error(404, "No space with key " + request.parameter("key") + ".");
            return true;
        }
        // one row for each entity, one cell for each permission
        StringBuilder html = new StringBuilder("<html><head><title>Space permissions</title></head><body><table>\n");
        synchronized (store) {
            space.permissions.forEach((entity, permissions) -> {
                html.append("<tr>");
                String attribute = entity.equals("anonymous") ? "" : " data-permission-" + entity.replaceFirst(":", "=\"") + "\"";
                for (String permission : SPACE_PERMISSIONS) {
                    html.append("<td class=\"permissionCell\" data-permission=\"").append(permission).append('"').append(attribute)
                            .append(" data-permission-set=\"").append(permissions.contains(permission)).append("\"></td>");
                }
                html.append("</tr>\n");
            });
        }
        // The server's permissions page is a full page with much more around the table; this one
        // gives only a bare table of permission cells.
        request.html(html.append("</table></body></html>").toString());
        return true;
    }
}
