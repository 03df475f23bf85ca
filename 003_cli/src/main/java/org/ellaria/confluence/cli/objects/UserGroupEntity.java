/*
 * Names who a permission applies to: a group by name, a user through a RemoteUser, or anonymous
 * access. Each constructor fixes the type, and getName, getAugmentedName and compareTo branch on
 * it. The CSV and formatted output instead branch on which of user and group is set. getNewEntity
 * builds an entity from a name and a type.
 */
package org.ellaria.confluence.cli.objects;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.PrettyUtils;

public class UserGroupEntity implements Comparable<UserGroupEntity> {
    public enum Type {
        GROUP, USER, ANONYMOUS;
        public static Type toType(String name) {
            if (name!=null) try {
                return valueOf(name.toUpperCase());
            } catch (Exception e) {
                return null;
            }
            return null;
        }
    }

    /**
     * Set only by the no-argument constructor or by setAnonymous; isAnonymous reads this flag, not
     * type.
     */
    protected boolean anonymous = false; // set anonymous permissions
    protected RemoteUser user;
    protected String group;
    protected Type type;

    public UserGroupEntity(String group) {
        this.group = group;
        type = Type.GROUP;
    }

    public UserGroupEntity(RemoteUser user) {
        this.user = user;
        type = Type.USER;
    }

    public UserGroupEntity() {
        this.anonymous = true;
        type = Type.ANONYMOUS;
    }

    public static void appendCsvHeader(StringBuilder out) {
        out.append("\"Permission Type\",\"Group\",");
        RemoteUser.appendCsvHeaderShort(out);
    }

    public void appendCsv(StringBuilder out) {
        CliUtils.appendDoubleQuoteStringWithComma(out, getTypeAsString());
        CliUtils.appendDoubleQuoteString(out, getGroup());

        if (user!=null) {
            out.append(",");
            user.appendCsvShort(out);
        } else {
            // Five empty fields stand in for the short user columns so each row keeps the same
            // column count as the header.
            CliUtils.appendEmptyFields(out,5);
        }
    }

    public void appendFormattedOutput(StringBuilder out) {
        PrettyUtils.appendLine(out,"Permission type",getTypeAsString());
        // User details come first; an entity with neither a user nor a group is printed as
        // anonymous.
        if (user!=null)
            user.appendFormattedOutput(out);
        else if (group != null)
            PrettyUtils.appendLine(out,"Group",getGroup());
        else
            PrettyUtils.appendLine(out,"Anonmyous",true);
    }

    public static UserGroupEntity getNewEntity(String entity, String type) {
        return getNewEntity(entity, Type.toType(type));
    }

    /**
     * Type must be non-null, because a switch on a null enum throws NullPointerException, so an
     * unknown string passed to the String overload fails here. For USER the name becomes a new
     * RemoteUser.
     */
    public static UserGroupEntity getNewEntity(String entity, Type type) {
        switch (type) {
            case GROUP : return new UserGroupEntity(entity);
            case USER : return new UserGroupEntity(new RemoteUser(entity));
            case ANONYMOUS : return new UserGroupEntity();
            default: return null;
        }
    }

    //getter/setters

    public Type getType() {
        return type;
    }

    /**
     * Unlike Type.toType, a null or unknown input throws a ClientException that includes the
     * input.
     */
    public static Type getValidType(String typeInput) throws CliClient.ClientException {
        Type type = Type.toType(typeInput);
        if (type==null) throw new CliClient.ClientException("Invalid entity type " + typeInput + " specified.");
        return type;
    }

    public String getTypeAsString() {
        return type.toString().toLowerCase();
    }

    public static boolean matchAnonymous(String entity) {
        return "anonymous".equalsIgnoreCase(entity);
    }

    public boolean isGroup() {
        // Tests the field, not type, so calling setUser on a group entity makes it report both
        // group and user.
        return group!=null;
    }

    public boolean isUser() {
        return user!=null;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public String getName() {
        // Chooses by type. USER needs a non-null user, and ANONYMOUS always gives "anonymous".
        return type==Type.GROUP ? group : type==Type.USER ? user.getName() : "anonymous";
    }

    public String getAugmentedName() {
        // With a user, the key is appended in parentheses, as in "name (key)"; groups and
        // anonymous entities get the bare name.
        return getName() + (user==null ? "" :  " (" + getUserKey() + ")");
    }

    public String getAugmentedName(boolean isCloud) {
        // The key is added only when isCloud is true and a user is set.
        return getName() + (isCloud && user!=null ? " (" + getUserKey() + ")" :  "");
    }

    public String getUserKey() {
        // Falls back to the user's name when the user has no key.
        return user==null ? null : user.getUserKey()==null ? user.getName() : user.getUserKey();
    }

    public RemoteUser getUser() {
        return user;
    }

    public void setUser(RemoteUser user) {
        this.user = user;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public boolean equals(UserGroupEntity other) {
        // Matches on name and type only, so two user entities with the same name are equal even
        // when they hold different RemoteUser objects.
        return other != null && other.getName().equals(getName()) && other.getType().equals(getType());
    }

    @Override
    public int compareTo(UserGroupEntity other) {
        // Orders GROUP before USER before ANONYMOUS, then by name.
        int out = getType().compareTo(other.type);
        return out!=0 ? out : getName().compareTo(other.getName());
    }
}
