// Stand-in for the host's current user: an administrator unless a test or a run sets another.
package com.atlassian.confluence.user;

import org.ellaria.stubs.StandInUser;

public class AuthenticatedUserThreadLocal {

    private static volatile ConfluenceUser user = StandInUser.ADMIN;

    public static ConfluenceUser get() {
        return user;
    }

    public static void set(ConfluenceUser current) {
        user = current;
    }

    public static String getUsername() {
        return user == null ? null : user.getName();
    }

    public static boolean isAnonymousUser() {
        return user == null;
    }
}
