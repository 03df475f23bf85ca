/*
 * Collects the permissions granted in a space to one user, group or anonymous holder, keyed by
 * permission entry. Callers read each permission record from JSON and map its operation and target
 * type to an Entry with getEntry. They then call addPermissionEntry, which finds or creates the
 * holder's entry in a shared list and records the flag. Repeated records for one holder therefore
 * collect into a single entry. The list keeps insertion order until it is sorted with compareTo.
 */
package org.ellaria.confluence.cli.objects;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.JsonUtils;

public class SpacePermissionsNew implements Comparable<SpacePermissionsNew> {

    public enum Entry {
        VIEWSPACE, REMOVEOWNCONTENT, EDITSPACE, REMOVEPAGE, EDITBLOG, REMOVEBLOG,
        CREATEATTACHMENT, REMOVEATTACHMENT,
        COMMENT, REMOVECOMMENT,
        SETPAGEPERMISSIONS,
        REMOVEMAIL,
        EXPORTSPACE, SETSPACEPERMISSIONS,
        EXPORTPAGE;

        public static Entry toEntry(String name) {
            if (name != null) {
                try {
                    return valueOf(name.toUpperCase());
                } catch (Exception e) {
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * The holder of these permissions; isValid requires it to be non-null.
     */
    protected UserGroupEntity entity;
    protected Map<Entry, Boolean> permissions = new HashMap<>();

    public SpacePermissionsNew(UserGroupEntity entity) {
        this.entity = entity;
    }

    public SpacePermissionsNew(String groupName) {
        this(new UserGroupEntity(groupName));
    }

    public SpacePermissionsNew(RemoteUser remoteUser) {
        this(new UserGroupEntity(remoteUser));
    }

    //getter/setters

    public String getName() {
        return entity.getName();
    }

    public String getAugmentedName() {
        return entity.getAugmentedName();
    }


    public UserGroupEntity getEntity() {
        return entity;
    }

    public Map<Entry, Boolean> getPermissions() {
        return permissions;
    }

    /**
     * Writes false for every Entry, giving a complete map before grants are applied.
     */
    public void setNoPermissions() {
        for (Entry permission : Entry.values()) {
            permissions.put(permission, false);
        }
    }

    public void put(Entry p, boolean b) {
        permissions.put(p, b);
    }

    public void put(String p, boolean b) {
        // Unknown names map to a null key in the HashMap.
        permissions.put(Entry.toEntry(p), b);
    }

    public void updatePermissions(SpacePermissionsNew other) {
        for (Map.Entry<Entry, Boolean> pair : other.permissions.entrySet()) {
            put(pair.getKey(), pair.getValue());
        }
    }

    public static SpacePermissionsNew addPermissionEntry(List<SpacePermissionsNew> outList, UserGroupEntity.Type groupType,
                                           JSONObject json, Entry perm, boolean value) {
        // For USER the whole JSON object becomes a RemoteUser; for GROUP and ANONYMOUS only its
        // "name" string is kept.
        Object object = groupType==UserGroupEntity.Type.USER ? new RemoteUser(json) : JsonUtils.getString(json, "name");
        return addPermissionEntry(outList, object, groupType, perm, value);
    }

    public static SpacePermissionsNew addPermissionEntry(List<SpacePermissionsNew> outList, Object groupObject, UserGroupEntity.Type groupType,
                                           Entry perm, boolean value) {
        // Group names are used as given and users are matched by user key. Any other object gives
        // a null name, which matches no entry, so a new entry is added.
        String name = groupObject instanceof String ? (String) groupObject : groupObject instanceof RemoteUser ? ((RemoteUser)groupObject).getUserKey(): null;

        SpacePermissionsNew entry = null;
        for(SpacePermissionsNew listEntry : outList) {
            if (listEntry.entity.getName().equals(name) && listEntry.entity.getType()==groupType) {
                entry = listEntry;
                // A matched user entry gets the newly read RemoteUser, replacing any user that
                // getNewEntity built from just the key.
                if (groupObject instanceof RemoteUser) {
                    entry.entity.setUser((RemoteUser) groupObject);
                }
                break;
            }
        }
        if (entry == null) {
            // New entries are appended, so the list keeps the order in which holders were first
            // seen.
            entry = new SpacePermissionsNew(UserGroupEntity.getNewEntity(name, groupType));
            outList.add(entry);
        }
        entry.put(perm, value);
        return entry;
    }

    public static Entry getEntry(JSONObject json) throws CliClient.ClientException {
        // The "operation" field holds JSON text that is parsed again. Inside it, "operation" is
        // the action and "targetType" is the kind of object acted on.
        JSONObject operation = JsonUtils.getJson(JsonUtils.getString(json,"operation"));
        String op = JsonUtils.getString(operation,"operation");
        String type = JsonUtils.getString(operation,"targetType");

        Entry perm = null;
        // Example: targetType "page" with operation "create" gives EDITSPACE, and targetType
        // "space" with "administer" gives SETSPACEPERMISSIONS.
        if (type.equals("space")) {
            if (op.equals("read")) perm = Entry.VIEWSPACE;
            else if (op.equals("export")) perm = Entry.EXPORTSPACE;
            else if (op.equals("restrict_content")) perm = Entry.SETPAGEPERMISSIONS;
            else if (op.equals("administer")) perm = Entry.SETSPACEPERMISSIONS;
        } else if (type.equals("page")) {
            if (op.equals("create")) perm = Entry.EDITSPACE;
            else if (op.equals("delete")) perm = Entry.REMOVEPAGE;
        } else if (type.equals("blogpost")) {
            if (op.equals("create")) perm = Entry.EDITBLOG;
            else if (op.equals("delete")) perm = Entry.REMOVEBLOG;
        } else if (type.equals("comment")) {
            if (op.equals("create")) perm = Entry.COMMENT;
            else if (op.equals("delete")) perm = Entry.REMOVECOMMENT;
        } else if (type.equals("attachment")) {
            if (op.equals("create")) perm = Entry.CREATEATTACHMENT;
            else if (op.equals("delete")) perm = Entry.REMOVEATTACHMENT;
        } else if (type.equals("mail") && op.equals("delete")) perm = Entry.REMOVEMAIL;

        // Any pair not listed above, such as "mail" with "create", ends here.
        if (perm == null) throw new CliClient.ClientException("Unrecognized permission entry. Operation: " + op + ", type: " + type);
        return perm;
    }


    public boolean equals(SpacePermissionsNew other) {
        // Both equality and ordering defer to the entity, which compares name and type.
        return other != null && isValid() && other.entity.equals(entity);
    }

    public boolean isValid() {
        return entity != null;
    }

    @Override
    public int compareTo(SpacePermissionsNew other) {
        return entity.compareTo(other.entity);
    }
}
