// Stand-in for the host's user lookup: the current user of AuthenticatedUserThreadLocal, administrators as the stand-in user says.
package com.atlassian.sal.api.user;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import org.ellaria.stubs.StandInUser;

public class UserManager {

    public UserKey getRemoteUserKey() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return user == null ? null : new UserKey(user.getName());
    }

    public String getRemoteUsername() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return user == null ? null : user.getName();
    }

    /**
     * Unlike SAL, which checks the given user's rights, this is true only when the key is the
     * current user's name; isSystemAdmin returns the same.
     */
    public boolean isAdmin(UserKey userKey) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return userKey != null && user instanceof StandInUser && user.getName().equals(userKey.getStringValue())
                && ((StandInUser) user).isAdministrator();
    }

    public boolean isSystemAdmin(UserKey userKey) {
        return isAdmin(userKey);
    }
}
