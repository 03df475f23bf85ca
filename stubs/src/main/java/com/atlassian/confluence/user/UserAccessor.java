// Stand-in for the host's user directory; the stand-in host knows its current user (AuthenticatedUserThreadLocal).
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public class UserAccessor {

    public ConfluenceUserPreferences getConfluenceUserPreferences(User user) {
        return new ConfluenceUserPreferences(user);
    }
}
