// Stand-in for the host's user directory; the stand-in host knows its current user (AuthenticatedUserThreadLocal).
package com.atlassian.confluence.user;

public class UserAccessor {
}
