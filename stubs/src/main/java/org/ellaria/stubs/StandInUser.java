/*
 * Stand-in for a user of the wiki server: a name and whether the user administers the site.
 */
package org.ellaria.stubs;

import com.atlassian.confluence.user.ConfluenceUser;

public class StandInUser implements ConfluenceUser {

    public static final StandInUser ADMIN = new StandInUser("admin", true);

    private final String name;
    private final boolean administrator;

    public StandInUser(String name, boolean administrator) {
        this.name = name;
        this.administrator = administrator;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullName() {
        return name;
    }

    @Override
    public String getEmail() {
        return name + "@localhost";
    }

    public boolean isAdministrator() {
        return administrator;
    }

    @Override
    public String toString() {
        return name;
    }
}
