// Stand-in for the host's user.
package com.atlassian.user;

public interface User {

    String getName();

    String getFullName();

    String getEmail();
}
