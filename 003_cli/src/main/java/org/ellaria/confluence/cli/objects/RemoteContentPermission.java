/*
 * Pairs a permission string with a UserGroupEntity that wraps either a group name or a RemoteUser.
 * The constructors and setters choose which kind it holds. Setting a group or user name replaces
 * the whole entity, so switching from a group to a user drops the group. Every name, kind, group
 * and user getter reads through whichever entity is current.
 */
package org.ellaria.confluence.cli.objects;

/**
 * A page restriction: a permission (View or Edit) given to a group or a user.
 */
public class RemoteContentPermission {

    protected String type;
    protected UserGroupEntity entity;

    public RemoteContentPermission(String permission, String group) {
        this.type = permission;
        this.entity = new UserGroupEntity(group);
    }

    public RemoteContentPermission(String permission, RemoteUser user) {
        this.type = permission;
        this.entity = new UserGroupEntity(user);
    }

    /**
     * Returns the same field as getType; the two are aliases.
     */
    public String getPermission() {
        return type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public UserGroupEntity getEntity() {
        return entity;
    }

    public String getEntityName() {
        return entity.getName();
    }

    public boolean isGroup() {
        return entity.isGroup();
    }

    public boolean isUser() {
        return entity.isUser();
    }

    public String getGroupName() {
        return entity.getGroup();
    }

    public void setGroupName(String group) {
        entity = new UserGroupEntity(group);
    }

    /** The user's name, or null for a group. */
    public String getUserName() {
        return entity.getUser() == null ? null : entity.getUser().getName();
    }

    public void setUserName(String user) {
        entity = new UserGroupEntity(new RemoteUser(user));
    }
}
