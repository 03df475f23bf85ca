/*
 * Stand-in for the host's permission checks. An administrator may do anything. Another user may do
 * anything but administer, except on content whose properties name its viewers (property
 * "viewers", comma-separated user names): only they may see it.
 */
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.user.User;
import org.ellaria.stubs.HostStore;
import org.ellaria.stubs.StandInUser;

import java.util.Arrays;

public class PermissionManager {

    public static final Object TARGET_APPLICATION = "application";

    public boolean hasPermission(User user, Permission permission, Object target) {
        if (user instanceof StandInUser && ((StandInUser) user).isAdministrator()) {
            return true;
        }
        if (user == null || permission == Permission.ADMINISTER || permission == Permission.SET_PERMISSIONS) {
            return false;
        }
        if (target instanceof ContentEntityObject) {
            String viewers = HostStore.properties((ContentEntityObject) target).getProperty("viewers");
            return viewers == null || Arrays.asList(viewers.split("\\s*,\\s*")).contains(user.getName());
        }
        return true;
    }

    public boolean hasCreatePermission(User user, Object container, Class<?> typeToCreate) {
        return hasPermission(user, Permission.EDIT, container);
    }
}
