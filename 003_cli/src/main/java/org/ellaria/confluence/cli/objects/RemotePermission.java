/*
 * Links a content item to a user or group together with a lock type such as View or Edit, and
 * renders it as CSV or labelled lines. The static helpers look up or filter permission lists by
 * lock type and build the JSON restrictions payload used for updates, which groups the users and
 * groups under a read or update operation. getGroupOrUserJson and getEntityJson produce the
 * single-entity pieces of that payload.
 */
package org.ellaria.confluence.cli.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.AbstractEntity;

@SuppressWarnings("serial")
public class RemotePermission extends AbstractEntity
{
  private final RemoteContent content;
  private UserGroupEntity entity;
  /**
   * The lock type is compared case-insensitively by find, removeAll and getJsonForUpdate.
   */
  private String lockType;

  public RemotePermission(final RemoteContent content, final UserGroupEntity entity)
  {
    this.content = content;
    this.entity = entity;
  }

  public static void appendCsvHeader(final StringBuilder builder)
  {
    RemoteContent.appendContentIdentifierCsvHeader(builder);
    builder.append(",\"Permission\",");
    UserGroupEntity.appendCsvHeader(builder);
  }

  @Override
  public void appendCsv(final StringBuilder builder)
  {
    this.content.appendContentIdentifierCsv(builder);
    builder.append(',');
    CliUtils.appendDoubleQuoteStringWithComma(builder, this.lockType);
    this.entity.appendCsv(builder);
  }

  @Override
  public void appendFormattedOutput(final StringBuilder builder)
  {
    this.content.appendContentIdentifierFormattedOutput(builder);
    PrettyUtils.appendLine(builder, "Permission", this.getLockType());
    this.entity.appendFormattedOutput(builder);
  }

  public boolean isGroup()
  {
    return this.entity.isGroup();
  }

  public boolean isUser()
  {
    return this.entity.isUser();
  }

  public boolean isCloud()
  {
    return this.entity.isUser() && this.entity.getUser().isCloud();
  }

  public String getLockType()
  {
    return this.lockType;
  }

  public void setLockType(final String lockType)
  {
    this.lockType = lockType;
  }

  public String getLockedBy()
  {
    // Gives the group name for group permissions and the user's name otherwise; this is the value
    // that find compares against.
    return this.isGroup() ? this.entity.getGroup() : this.entity.getUser().getName();
  }

  public RemoteUser getUser()
  {
    return this.entity.getUser();
  }

  public void setUser(final RemoteUser user)
  {
    // The entity is created on first use so that a permission built without one can still be given
    // a user; setGroup follows the same pattern.
    if (this.entity == null) {
      this.entity = new UserGroupEntity(user);
    } else {
      this.entity.setUser(user);
    }
  }

  public String getUserId()
  {
    // Returns null for group permissions.
    return this.isUser() ? this.entity.getUserKey() :null;
  }

  public String getGroup()
  {
    return this.entity.getGroup();
  }

  public void setGroup(final String group)
  {
    if (this.entity == null) {
      this.entity = new UserGroupEntity(group);
    } else {
      this.entity.setGroup(group);
    }
  }

  /**
   * Returns the first permission whose lock type matches, ignoring case, and whose lockedBy
   * matches exactly. A null list or no match gives null.
   */
  public static RemotePermission find(final String lockType, final String lockedBy, final List<RemotePermission> permissionSet)
  {
    if (permissionSet != null) {
      for (final RemotePermission permission : permissionSet) {
        if (permission.getLockType().equalsIgnoreCase(lockType) && permission.getLockedBy().equals(lockedBy)) {
          return permission;
        }
      }
    }
    return null;
  }

  /**
   * Builds a new list holding every permission whose lock type differs; the input list is left
   * unchanged.
   */
  public static List<RemotePermission> removeAll(final String lockType, final List<RemotePermission> permissionSet)
  {
    final List<RemotePermission> permissions = new ArrayList<RemotePermission>();
    if (permissionSet != null) {
      for (final RemotePermission permission : permissionSet) {
        if (!permission.getLockType().equalsIgnoreCase(lockType)) {
          permissions.add(permission);
        }
      }
    }
    return permissions;
  }

  /**
   * Makes at most two entries, View first and then Edit, each shaped as {"operation": "read" or
   * "update", "restrictions": {...}}. An operation with no permissions is left out, and a null or
   * empty list gives null rather than an empty array. For example, View for user a, View for group
   * g and Edit for user b produce a read entry holding user [a] and group [g], then an update
   * entry holding user [b].
   */
  public static JSONArray getJsonForUpdate(final List<RemotePermission> permissionList)
  {
    JSONArray json = null;
    if (permissionList != null && !permissionList.isEmpty()) {
      json = new JSONArray();
      final String[] lockTypes = {"View", "Edit"};
      for (final String lockType : lockTypes) {
        boolean found = false;
        final JSONObject entry = JsonUtils.getElementJson("operation", getPermissionAsOperation(lockType));
        final JSONObject restrictions = new JSONObject();
        for (final RemotePermission permission : permissionList) {
          if (permission.lockType.equalsIgnoreCase(lockType)) {
            // Each matching permission's user or group list is added to that of "restrictions".
            final JSONObject holder = permission.getGroupOrUserJson();
            for (final Object key : holder.keySet()) {
              // The first holder array found for a key is stored as it is; arrays from later
              // permissions of that lock type are appended to it.
              final JSONArray holders = (JSONArray) restrictions.get(key);
              if (holders == null) {
                restrictions.put(key, holder.get(key));
              } else {
                holders.addAll((JSONArray) holder.get(key));
              }
            }
            found = true;
          }
        }
        if (found) {
          entry.put("restrictions", restrictions);
          json.add(entry);
        }
      }
    }
    return json;
  }

  public JSONObject getGroupOrUserJson()
  {
    // Rebuilds a fresh entity from the group or the user; if the permission is neither, an empty
    // entity is used.
    final UserGroupEntity entity = this.isGroup() ? new UserGroupEntity(this.getGroup())
        : this.isUser() ? new UserGroupEntity(this.getUser()) : new UserGroupEntity();
    // isCloud is true only for users, so groups never take the cloud key.
    return getGroupOrUserJson(entity, this.isCloud());
  }

  public static JSONObject getGroupOrUserJson(final UserGroupEntity entity, final boolean isCloud)
  {
    final JSONObject kind = getEntityJson(entity, isCloud);
    // The entity object is wrapped in a one-element array under the key "group" or "user".
    return JsonUtils.getElementJson(entity.isGroup() ? "group" : "user", JsonUtils.getElementJsonArray(kind));
  }

  public static JSONObject getEntityJson(final UserGroupEntity entity, final boolean isCloud)
  {
    final JSONObject json = new JSONObject();
    if (entity.isGroup()) {
      json.put("type", "group");
      json.put("name", entity.getName());
    } else {
      json.put("type", "known");
      // Users are keyed by "accountId" on cloud and by "userKey" otherwise. An anonymous entity
      // supplies its name in place of a user key.
      json.put(isCloud ? "accountId" : "userKey", entity.isAnonymous() ? entity.getName() : entity.user.getUserKey());
    }
    return json;
  }

  public static String getPermissionAsOperation(final String lockType)
  {
    // "view" in any case maps to "read"; every other lock type, including "Edit", maps to
    // "update".
    return lockType.equalsIgnoreCase("view") ? "read" : "update";
  }
}
