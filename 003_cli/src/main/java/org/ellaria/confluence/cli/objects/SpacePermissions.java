/*
 * A space permission holder identified by an id and a type (group, user or anonymous), with a map
 * from each permission entry to a granted flag. The map is filled through put, setNoPermissions or
 * updatePermissions. getEntity turns the holder into a UserGroupEntity. Holders sort by type and
 * then by id.
 */
package org.ellaria.confluence.cli.objects;

import java.util.HashMap;
import java.util.Map;

import org.ellaria.common.cli.PrettyUtils;

public class SpacePermissions implements Comparable<SpacePermissions> {

    public enum Type {
        GROUP, USER, ANONYMOUS;

        public static String getListOfValues() {
            return "GROUP, USER, ANONYMOUS";
        }

        /**
         * Case is ignored; null or unknown names give null instead of throwing.
         */
        public static Type toType(String name) {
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

    public enum Entry {
        VIEWSPACE, EDITSPACE, EXPORTPAGE, SETPAGEPERMISSIONS, REMOVEPAGE, EDITBLOG, REMOVEBLOG, COMMENT, REMOVECOMMENT,
        CREATEATTACHMENT, REMOVEATTACHMENT,
        REMOVEMAIL, EXPORTSPACE, SETSPACEPERMISSIONS;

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

    protected String id;
    protected Type type;
    protected Map<Entry, Boolean> permissions = new HashMap<>();

    public SpacePermissions(String id, Type type) {
        this.id = id;
        this.type = type;
    }

    public SpacePermissions(String id, String type) {
        this(id, Type.toType(type));
    }

    public SpacePermissions(Type type) {
        // Only ANONYMOUS gets an id ("anonymous"); GROUP or USER get a null id, so isValid returns
        // false for them.
        this(type.equals(Type.ANONYMOUS) ? "anonymous" : null, type);
    }

    public void appendFormattedOutput(StringBuilder out) {
        PrettyUtils.appendLine(out, "Id", getId());
        PrettyUtils.appendLine(out, "Type", getType());
    }

    public String getFormattedOutput() {
        StringBuilder output = new StringBuilder();
        appendFormattedOutput(output);
        return output.toString();
    }

    //getter/setters

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public boolean isAnonymous() {
        return Type.ANONYMOUS.equals(type);
    }

    public boolean isGroup() {
        return Type.GROUP.equals(type);
    }

    public boolean isUser() {
        return Type.USER.equals(type);
    }

    public UserGroupEntity getEntity() {
        // Any type that is neither ANONYMOUS nor GROUP, including a null type, is treated as a
        // user whose name is the id.
        return isAnonymous() ? new UserGroupEntity() : isGroup() ? new UserGroupEntity(getId()) : new UserGroupEntity(new RemoteUser(getId()));
    }

    public Map<Entry, Boolean> getPermissions() {
        return permissions;
    }

    /**
     * Stores false for every Entry, so the map has one key per Entry before any grants are put.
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
        // An unknown name maps to a null key, which HashMap allows, so all unknown names share one
        // entry.
        permissions.put(Entry.toEntry(p), b);
    }

    public void debug() {
        System.out.println(getFormattedOutput());
    }

    /**
     * Entries from other overwrite matching keys here; keys missing from other keep their current
     * values.
     */
    public void updatePermissions(SpacePermissions other) {
        for (Map.Entry<Entry, Boolean> pair : other.permissions.entrySet()) {
            put(pair.getKey(), pair.getValue());
        }
    }

    public boolean equals(SpacePermissions other) {
        return other != null && isValid() && type.equals(other.type) && id.equals(other.id);
    }

    public boolean isValid() {
        return id != null && type != null;
    }

    @Override
    public String toString() {
        return "[id: " + id + ", type: " + type.toString() + ", permissions: " + permissions.toString() + "]";
    }

    @Override
    public int compareTo(SpacePermissions other) {
        // Types order as declared (GROUP, USER, ANONYMOUS). Ids break ties and must be non-null.
        int out = type.compareTo(other.type);
        return out != 0 ? out : id.compareTo(other.id);
    }
}
