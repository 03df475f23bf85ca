/*
 * Records which space actions one principal, identified by an id and a Type, may perform, as a map
 * from Entry to Boolean. Strings become Type or Entry case-insensitively, or null when
 * unrecognised. Instances are matched and ordered by type and id alone, and updatePermissions
 * merges one instance's map into another's.
 */
package org.ellaria.confluence.cli;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines the permissions for different user types (space group, user, or 'anonymous') in a space
 */
public class SpacePermissions implements Comparable<SpacePermissions>
{
  protected String id;
  protected Type type;
  protected Map<Entry, Boolean> permissions = new HashMap<Entry, Boolean>();

  public enum Type
  {
    GROUP,
    USER,
    ANONYMOUS;

    public static String getListOfValues() { return "GROUP, USER, ANONYMOUS"; }

    /**
     * Upper-cases the input before matching, so "group" gives GROUP; for null input, or a name
     * such as "admin" that valueOf rejects, the result is null.
     */
    public static Type toType(final String s)
    {
      if (s != null) {
        try {
          return Type.valueOf(s.toUpperCase());
        }
        catch (Exception ignore) {
        }
      }
      return null;
    }
  }

  public enum Entry
  {
    VIEWSPACE,
    EDITSPACE,
    EXPORTPAGE,
    SETPAGEPERMISSIONS,
    REMOVEPAGE,
    EDITBLOG,
    REMOVEBLOG,
    COMMENT,
    REMOVECOMMENT,
    CREATEATTACHMENT,
    REMOVEATTACHMENT,
    REMOVEMAIL,
    EXPORTSPACE,
    SETSPACEPERMISSIONS;

    public static String getListOfValues()
    {
      return "VIEWSPACE, EDITSPACE, EXPORTPAGE, SETPAGEPERMISSIONS, REMOVEPAGE, EDITBLOG, REMOVEBLOG, COMMENT, REMOVECOMMENT, CREATEATTACHMENT, REMOVEATTACHMENT, REMOVEMAIL, EXPORTSPACE, SETSPACEPERMISSIONS";
    }

    public static Entry toEntry(final String s)
    {
      if (s != null) {
        try {
          return Entry.valueOf(s.toUpperCase());
        }
        catch (Exception ignore) {
        }
      }
      return null;
    }
  }

  public SpacePermissions(final String i, final Type t)
  {
    id = i;
    type = t;
  }

  public SpacePermissions(final String i, final String s)
  {
    this(i, Type.toType(s));
  }

  /**
   * Only ANONYMOUS gets an id ("anonymous"); GROUP or USER leave id null, so isValid is false. A
   * null t throws NullPointerException.
   */
  public SpacePermissions(final Type t)
  {
    this(t.equals(Type.ANONYMOUS) ? "anonymous" : null, t);
  }

  public String getId()
  {
    return id;
  }

  public Type getType()
  {
    return type;
  }

  public Map<Entry, Boolean> getPermissions()
  {
    return permissions;
  }

  public void setNoPermissions()
  {
    for (final Entry p : Entry.values()) {
      permissions.put(p, false);
    }
  }

  public void put(final Entry e, boolean b)
  {
    permissions.put(e, b);
  }

  public void put(final String s, boolean b)
  {
    permissions.put(Entry.toEntry(s), b);
  }

  /**
   * Copies every key of override into this map, replacing matching keys and keeping the rest:
   * {VIEWSPACE=true, COMMENT=false} merged with {COMMENT=true} gives {VIEWSPACE=true,
   * COMMENT=true}.
   */
  public void updatePermissions(final SpacePermissions override)
  {
    for (final java.util.Map.Entry<Entry, Boolean> me : override.permissions.entrySet()) {
      put(me.getKey(), me.getValue());
    }
  }

  /**
   * Compares type and id only, not the permission maps; returns false when sp is null or this
   * instance is invalid.
   */
  public boolean equals(final SpacePermissions sp)
  {
    if (sp != null && isValid() && type.equals(sp.type) && id.equals(sp.id)) {
      return true;
    }
    return false;
  }

  public boolean isValid()
  {
    return (id != null && type != null);
  }

  public String toString()
  {
    return "[id: " + id + ", type: " + type.toString() + ", permissions: " + permissions.toString() + "]";
  }

  /**
   * Sorts by Type declaration order (GROUP, USER, ANONYMOUS), then by id as a string; both
   * instances need a non-null type and id.
   */
  public int compareTo(final SpacePermissions o)
  {
    int result = type.compareTo(o.type);
    if (result != 0) {
      return result;
    }
    return id.compareTo(o.id);
  }
}
