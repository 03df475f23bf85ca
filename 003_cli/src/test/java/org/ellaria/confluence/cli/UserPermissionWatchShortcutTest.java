/*
 * Runs the command-line client against a new StandInWikiServer for the user, group, permission,
 * watch and shortcut actions. start adds an admin account and the spaces TEST and COPY, so tests
 * can work on spaces at once, and stop shuts the server down after each test. runAs can sign in as
 * any account, which lets a test check how an account's state affects signing in; ok and fails
 * always run as admin. All three store the printed text in the shared output field, and later
 * steps rely on the state that earlier steps left on the server.
 */
package org.ellaria.confluence.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ellaria.common.cli.CliClient.ExitCode;
import org.ellaria.stubs.server.StandInWikiServer;

/**
 * The user, group, permission, watch and shortcut actions run from the command line against the
 * stand-in wiki server.
 */
class UserPermissionWatchShortcutTest {

    private StandInWikiServer server;
    /**
     * Overwritten by every runAs, so it holds only the latest run's text.
     */
    private String output;

    @BeforeEach
    void start() throws Exception {
        // Setup goes straight into the server's store rather than through the client, so it does
        // not depend on the actions under test.
        server = new StandInWikiServer(0).start();
        server.getStore().addUser("admin", "secret");
        server.getStore().addSpace("TEST", "Test space");
        // COPY is the target space of copyPermissions.
        server.getStore().addSpace("COPY", "Copy space");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Runs the client as the user given first, with the server in front of the arguments. */
    private ExitCode runAs(String user, String password, String... args) {
        // A null password makes StandInClient leave --password off the command line.
        StandInClient client = new StandInClient(server);
        ExitCode code = client.run(user, password, args);
        output = client.output;
        return code;
    }

    /**
     * Runs as admin and requires SUCCESS plus the expected fragment; the output is the assertion
     * message so that failures show it.
     */
    private void ok(String expected, String... args) {
        assertEquals(ExitCode.SUCCESS, runAs("admin", "secret", args), output);
        assertTrue(output.contains(expected), output);
    }

    /**
     * Same as ok, but expects the given failing exit code.
     */
    private void fails(ExitCode code, String expected, String... args) {
        assertEquals(code, runAs("admin", "secret", args), output);
        assertTrue(output.contains(expected), output);
    }

    @Test
    void userAndGroupActions(@TempDir Path folder) throws Exception {
        // The mixed-case id given is reported in lower case, along with the user key derived from
        // it.
        ok("User 'bob' added with user key key-bob.", "--action", "addUser", "--userId", "Bob", "--userPassword", "pw", "--userFullName",
                "Bob Smith", "--userEmail", "bob@example.com");
        // --autoGroup creates the groups that do not yet exist while adding the user, and the
        // output names the added group.
        ok("Group 'testers' added.", "--action", "addUser", "--userId", "carol", "--group", "devs,testers", "--autoGroup");
        // The group name comes back in lower case.
        ok("Group 'admins' added.", "--action", "addGroup", "--group", "Admins");
        ok("User with id 'bob' added to group 'admins'.", "--action", "addUserToGroup", "--userId", "bob", "--group", "admins");
        // Only the full name is changed; the email from creation is echoed unchanged.
        ok("updated with full name 'Robert Smith' and email bob@example.com", "--action", "updateUser", "--userId", "bob",
                "--userFullName", "Robert Smith");
        ok("Full name                : Robert Smith\nEmail                    : bob@example.com", "--action", "getUser", "--userId", "bob");
        // getUser also lists the group the user was just added to.
        assertTrue(output.contains("Group                : admins"), output);
        // Three users are listed in order: admin and the two added.
        ok("3 users in list\nadmin\nbob\ncarol", "--action", "getUserList");
        ok("\"devs\",\"carol\",\"key-carol\",\"carol\"", "--action", "getUserList", "--group", "devs", "--outputFormat", "2");
        ok("3 groups in list\nadmins\ndevs\ntesters", "--action", "getGroupList");
        ok("\"carol\",\"testers\"", "--action", "getGroupList", "--userId", "carol", "--outputFormat", "2");
        ok("removed from group 'testers'", "--action", "removeUserFromGroup", "--userId", "carol", "--group", "testers");
        // The testers group is removed while admins is given as --defaultGroup.
        ok("Group 'testers' removed.", "--action", "removeGroup", "--group", "testers", "--defaultGroup", "admins");
        // deactivating and reactivating goes through websudo; a deactivated user cannot sign in
        ok("User 'bob' deactivated.", "--action", "updateUser", "--userId", "bob", "--deactivate");
        // The client signs in as the deactivated user with that user's own password, and
        // REMOTE_ERROR shows the server refused.
        assertEquals(ExitCode.REMOTE_ERROR, runAs("bob", "pw", "--action", "getUser"), output);
        ok("User 'bob' activated.", "--action", "updateUser", "--userId", "bob", "--activate");
        assertEquals(ExitCode.SUCCESS, runAs("bob", "pw", "--action", "getUser"), output);
        // A four-byte file named .png; the store check below compares only its length, 4.
        Path picture = Files.write(folder.resolve("bob.png"), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
        ok("Picture added for bob", "--action", "addUserPicture", "--userId", "bob", "--file", picture.toString());
        assertEquals(4, server.getStore().getUser("bob").picture.length);
        ok("User 'carol' removed.", "--action", "removeUser", "--userId", "carol");
        // One user was removed, so two are left.
        ok("2 users in list", "--action", "getUserList");
    }

    @Test
    void permissionActions() {
        // Kid is placed under Top so that the --children and --descendents steps have a child page
        // to reach.
        ok("Page created", "--action", "addPage", "--space", "TEST", "--title", "Top", "--content", "<p>top</p>");
        ok("Page created", "--action", "addPage", "--space", "TEST", "--title", "Kid", "--parent", "Top", "--content", "<p>kid</p>");
        ok("Group 'devs' added.", "--action", "addUser", "--userId", "bob", "--group", "devs", "--autoGroup");
        // Names are accepted in lower case with a space after the comma, and are reported in upper
        // case, sorted.
        ok("[COMMENT, VIEWSPACE] permissions were added to space TEST for 'devs'.", "--action", "addPermissions", "--space", "TEST",
                "--group", "devs", "--permissions", "viewspace, comment");
        // @all grants the user every space permission.
        ok("permissions were added to space TEST for 'bob'.", "--action", "addPermissions", "--space", "TEST", "--userId", "bob",
                "--permissions", "@all");
        ok("[EXPORTSPACE] permissions were removed from space TEST for 'bob'.", "--action", "removePermissions", "--space", "TEST",
                "--userId", "bob", "--permissions", "EXPORTSPACE");
        // The user's row has Yes in every column but the one for the removed permission: 14
        // columns, 13 Yes.
        ok("\"TEST\",\"Test space\",\"global\",\"user\",\"bob\",\"Yes\",\"Yes\",\"Yes\",\"Yes\",\"Yes\",\"Yes\",\"Yes\",\"Yes\",\"Yes\",\"Yes\","
                + "\"Yes\",\"Yes\",\"No\",\"Yes\"", "--action", "getSpacePermissionList", "--space", "TEST");
        // The group row has Yes only for the two permissions granted to it.
        assertTrue(output.contains("\"group\",\"devs\",\"Yes\",\"No\",\"No\",\"No\",\"No\",\"No\",\"No\",\"No\",\"Yes\",\"No\""), output);
        // Of the 14 that @all granted, one was removed, leaving 13.
        ok("13 permissions for user 'bob' in list", "--action", "getPermissionList", "--space", "TEST", "--userId", "bob");
        ok("2 space permissions copied from space TEST to space COPY", "--action", "copyPermissions", "--space", "TEST", "--newSpace",
                "COPY");
        ok("All permissions removed for group 'devs'.", "--action", "removeAllPermissionsForGroup", "--group", "devs");
        // After the group's permissions are removed everywhere, one entry is left in COPY.
        ok("1 permissions in list", "--action", "getSpacePermissionList", "--space", "COPY");
        // page restrictions, on a page and its children
        ok("1 child pages had Edit permission added.", "--action", "addPermissions", "--space", "TEST", "--title", "Top", "--group", "devs",
                "--permissions", "View,Edit", "--children");
        // Adds a View restriction for the user on Top alone.
        ok("[View] permissions were added to page 'Top'", "--action", "addPermissions", "--space", "TEST", "--title", "Top", "--userId",
                "bob", "--permissions", "View");
        // Edit is taken back from the group on Top, leaving its View.
        ok("[Edit] permissions were removed from page 'Top'", "--action", "removePermissions", "--space", "TEST", "--title", "Top", "--group",
                "devs", "--permissions", "Edit");
        // Kid then lists two permissions, a View row for the group and one for the user.
        ok("2 page permissions copied", "--action", "copyPermissions", "--space", "TEST", "--title", "Top", "--newTitle", "Kid");
        ok("2 permissions in list", "--action", "getPermissionList", "--space", "TEST", "--title", "Kid");
        assertTrue(output.contains("\"page\",\"View\",\"group\",\"devs\",\"\",\"\",\"\",\"\",\"\"\n"), output);
        assertTrue(output.contains("\"View\",\"user\",\"\",\"bob\",\"key-bob\""), output);
        // --descendents clears Kid as well as Top, which the next list shows as empty.
        ok("All restrictions removed from page 'Top'.", "--action", "removePermissions", "--space", "TEST", "--title", "Top", "--permissions",
                "@all", "--descendents");
        ok("0 permissions in list", "--action", "getPermissionList", "--space", "TEST", "--title", "Kid");
    }

    @Test
    void watchActions() {
        ok("Page created", "--action", "addPage", "--space", "TEST", "--title", "Top", "--content", "<p>top</p>");
        ok("Page created", "--action", "addPage", "--space", "TEST", "--title", "Kid", "--parent", "Top", "--content", "<p>kid</p>");
        ok("User 'bob' added", "--action", "addUser", "--userId", "bob");
        // With no --userId the watch is for the signed-in admin and covers the whole space.
        ok("Watch for 'admin' added to space TEST.", "--action", "addWatch", "--space", "TEST");
        // --children also adds a watch on Kid, reported on a second line.
        ok("Watch for 'bob' added to 'Top' in space TEST.", "--action", "addWatch", "--space", "TEST", "--title", "Top", "--userId", "bob",
                "--children");
        assertTrue(output.contains("Watch added for children of 'Top' in space TEST."), output);
        // A space watch row leaves the title and id cells empty.
        ok("\"TEST\",\"\",\"\",\"space\",\"admin\",\"key-admin\"", "--action", "getWatchList", "--space", "TEST");
        // Kid has exactly one watch, the page watch added through --children.
        ok("1 entries in list", "--action", "getWatchList", "--space", "TEST", "--title", "Kid");
        assertTrue(output.contains("\"TEST\",\"Kid\","), output);
        assertTrue(output.contains(",\"page\",\"bob\",\"key-bob\""), output);
        // --descendents removes the watch from Kid as well.
        ok("Watch for 'bob' removed from 'Top'", "--action", "removeWatch", "--space", "TEST", "--title", "Top", "--userId", "bob",
                "--descendents");
        ok("0 entries in list", "--action", "getWatchList", "--space", "TEST", "--title", "Kid");
        ok("Watch for 'admin' removed from space TEST.", "--action", "removeWatch", "--space", "TEST");
        ok("0 entries in list", "--action", "getWatchList", "--space", "TEST");
    }

    @Test
    void shortcutActions() {
        ok("Page created", "--action", "addPage", "--space", "TEST", "--title", "Top", "--content", "<p>top</p>");
        // With no --name the shortcut takes the page title as its name.
        ok("Shortcut 'Top' added", "--action", "addShortcut", "--space", "TEST", "--title", "Top");
        // An external shortcut needs an explicit --name.
        ok("Shortcut 'Example' added", "--action", "addShortcut", "--space", "TEST", "--url", "https://example.com/", "--name", "Example");
        // The two added shortcuts plus the two main ones a new space already has; Blog sits in
        // category main at position 1.
        ok("4 shortcuts in list", "--action", "getShortcutList", "--space", "TEST");
        assertTrue(output.contains("\"Blog\",\"/pages/viewrecentblogposts.action?key=TEST\",\"blog\",\"main\",\"1\",\"false\",\"true\""), output);
        ok("Shortcut 'Blog' hidden.", "--action", "hideShortcut", "--space", "TEST", "--name", "Blog");
        // The lower-case name still finds Blog, so shortcut names match regardless of case.
        ok("Hidden                   : true", "--action", "getShortcut", "--space", "TEST", "--name", "blog");
        ok("Shortcut 'Blog' shown.", "--action", "showShortcut", "--space", "TEST", "--name", "Blog");
        // @first puts Example at position 0 in its category.
        ok("Shortcut 'Example' moved.", "--action", "moveShortcut", "--space", "TEST", "--name", "Example", "--position", "@first");
        // --options quick lists only the quick category, which holds Top and Example.
        ok("2 shortcuts in list", "--action", "getShortcutList", "--space", "TEST", "--options", "quick");
        assertTrue(output.contains("\"Example\",\"https://example.com/\",\"external_link\",\"quick\",\"0\""), output);
        assertTrue(output.contains("\"Top\",\"/pages/viewpage.action?pageId="), output);
        // Moving to the position of Top puts Example at 1.
        ok("Shortcut 'Example' moved.", "--action", "moveShortcut", "--space", "TEST", "--name", "Example", "--position", "Top");
        ok("\"Example\",\"https://example.com/\",\"external_link\",\"quick\",\"1\"", "--action", "getShortcutList", "--space", "TEST");
        ok("Shortcut 'Example' removed.", "--action", "removeShortcut", "--space", "TEST", "--name", "Example");
        // @all removes only Top here, since shortcuts in category main cannot be removed; two
        // remain.
        ok("1 shortcuts removed.", "--action", "removeShortcut", "--space", "TEST", "--name", "@all");
        ok("2 shortcuts in list", "--action", "getShortcutList", "--space", "TEST");
    }

    @Test
    void errors() {
        ok("User 'bob' added", "--action", "addUser", "--userId", "bob", "--userPassword", "first");
        // A second addUser for an existing id fails without --continue.
        fails(ExitCode.CLIENT_ERROR, "User 'bob' is already defined.", "--action", "addUser", "--userId", "bob", "--userPassword", "second");
        ok("User 'bob' is already defined. Ignore.", "--action", "addUser", "--userId", "bob", "--userPassword", "second", "--continue");
        // The store check proves that the skipped duplicate did not overwrite the first password.
        assertTrue(server.getStore().checkPassword("bob", "first"));
        // FLY is skipped with a note, and because no permission was added the run fails.
        fails(ExitCode.CLIENT_ERROR, "No permissions were added to space TEST for 'bob'.", "--action", "addPermissions", "--space", "TEST",
                "--userId", "bob", "--permissions", "FLY");
        assertTrue(output.contains("Ignore invalid permission entry: FLY."), output);
        ok("Page created", "--action", "addPage", "--space", "TEST", "--title", "Top", "--content", "<p>top</p>");
        // For a page permission one bad name fails the whole run, and it is reported in upper
        // case.
        fails(ExitCode.CLIENT_ERROR, "'FLY' is invalid for a page permission.", "--action", "addPermissions", "--space", "TEST", "--title",
                "Top", "--userId", "bob", "--permissions", "View,fly");
        // The group name is reported in lower case in the error.
        fails(ExitCode.CLIENT_ERROR, "Group with name 'nogroup' not found.", "--action", "removeGroup", "--group", "NoGroup");
        ok("Group with name 'nogroup' not found. Ignore.", "--action", "removeGroup", "--group", "nogroup", "--continue");
        fails(ExitCode.CLIENT_ERROR, "Shortcut 'Nothing' was not found.", "--action", "moveShortcut", "--space", "TEST", "--name", "Nothing",
                "--position", "@first");
        // Shortcuts in category main are refused, and the next list shows both still there.
        fails(ExitCode.CLIENT_ERROR, "Shortcuts with category main cannot be removed.", "--action", "removeShortcut", "--space", "TEST",
                "--name", "Pages");
        ok("2 shortcuts in list", "--action", "getShortcutList", "--space", "TEST", "--options", "main");
    }
}
