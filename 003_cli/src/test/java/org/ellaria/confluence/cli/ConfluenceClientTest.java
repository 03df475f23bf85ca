/*
 * Runs CLI actions against a StandInWikiServer that each test starts on a free port, seeded with
 * an admin user and a TEST space, and stops afterwards. run builds a StandInClient for that
 * server, passes the admin credentials and keeps the client's text output for the assertions. ok
 * demands a SUCCESS exit code and a given substring of that output. Within each test the calls
 * build on one another, so later actions read, copy, move and remove pages made by earlier ones,
 * and reordering them changes the expected counts.
 */
package org.ellaria.confluence.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.ellaria.common.cli.CliClient.ExitCode;
import org.ellaria.stubs.server.StandInWikiServer;

/**
 * The actions run from the command line against the stand-in wiki server.
 */
class ConfluenceClientTest {

    private StandInWikiServer server;
    private String output;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the operating system pick a free port, so parallel runs do not clash.
        server = new StandInWikiServer(0).start();
        server.getStore().addUser("admin", "secret");
        server.getStore().addSpace("TEST", "Test space");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Runs the client with the server and credentials in front of the arguments. */
    private ExitCode run(String... args) {
        StandInClient client = new StandInClient(server);
        // When the arguments carry their own --password, null is passed so the wrong password in
        // the errors test is the one used.
        ExitCode code = client.run("admin", Arrays.asList(args).contains("--password") ? null : "secret", args);
        output = client.output;
        return code;
    }

    /**
     * The output is passed as the assertion message so a failure shows what the client printed.
     */
    private void ok(String expected, String... args) {
        assertEquals(ExitCode.SUCCESS, run(args), output);
        assertTrue(output.contains(expected), output);
    }

    @Test
    void systemActions() {
        // Server info and login come first; the render checks that wiki markup escapes the
        // less-than sign.
        ok("Version                  : 7.19.0", "--action", "getServerInfo");
        ok("JSESSIONID=", "--action", "login");
        ok("<p>a &lt; b</p>", "--action", "render", "--content", "a < b", "--wiki");
        ok("Page created", "--action", "addPage", "--space", "TEST", "--title", "Home", "--content", "<p>home text</p>");
        // renderRequest reads back the page added just above.
        ok("<p>home text</p>", "--action", "renderRequest", "--space", "TEST", "--title", "Home");
    }

    @Test
    void pageActions() {
        ok("Page created as 'Top'", "--action", "storePage", "--space", "TEST", "--title", "Top", "--content", "<p>one</p>");
        // The --wiki flag converts x & y from wiki markup before storing, and --parent nests Wiki
        // under Top.
        ok("as child of 'Top'", "--action", "addPage", "--space", "TEST", "--title", "Wiki", "--parent", "Top", "--content", "x & y",
                "--wiki");
        ok("<h1>Head</h1>", "--action", "convertToStorageFormat", "--content", "# Head", "--markdown");
        ok("Page created as 'Markdown'", "--action", "addPage", "--space", "TEST", "--title", "Markdown", "--content", "*em*",
                "--markdown");
        ok("modified", "--action", "modifyPage", "--space", "TEST", "--title", "Top", "--content2", "<p>two</p>");
        // modifyPage with --content2 appends, so the source holds both paragraphs and the history
        // has 2 entries.
        ok("Source\n<p>one</p><p>two</p>", "--action", "getSource", "--space", "TEST", "--title", "Top");
        ok("Parent title             : Top", "--action", "getPage", "--space", "TEST", "--title", "Wiki");
        ok("2 history entries", "--action", "getPageHistoryList", "--space", "TEST", "--title", "Top");
        // The list includes Top itself, then its one descendant Wiki; Markdown is not yet under
        // Top.
        ok("2 pages in list\nTop\nWiki", "--action", "getPageList", "--space", "TEST", "--title", "Top", "--descendents");
        // The @title@ token in newTitle is filled with each copied title, giving Top copy with one
        // descendant, Wiki copy.
        ok("Page 'Top' with 1 descendents copied to 'Top copy'", "--action", "copyPage", "--space", "TEST", "--title", "Top", "--newTitle",
                "@title@ copy", "--descendents");
        // The hierarchy copy puts Wiki under Top copy with the Copied prefix and no separator, for
        // a total of 2 pages.
        ok("Page hierarchy copied to page 'Top copy' in space TEST. Total of 2 pages.", "--action", "copyPageHierarchy", "--space", "TEST",
                "--title", "Top", "--newTitle", "Top copy", "--options", "titlePrefix=Copied,wait");
        // Output format 2 quotes each title, and both the prefixed copy and the earlier Wiki copy
        // appear.
        ok("\"CopiedWiki\"", "--action", "getPageList", "--space", "TEST", "--title", "Top copy", "--descendents", "--outputFormat", "2");
        assertTrue(output.contains("\"Wiki copy\""), output);
        ok("moved", "--action", "movePage", "--space", "TEST", "--title", "Markdown", "--parent", "Wiki");
        ok("Parent title             : Wiki", "--action", "getPage", "--space", "TEST", "--title", "Markdown");
        ok("Removed page 'Top copy'", "--action", "removePage", "--space", "TEST", "--title", "Top copy", "--descendents");
        // Removing Top copy with its descendants leaves Top, Wiki and Markdown, so 3 pages.
        ok("3 pages in list", "--action", "getPageList", "--space", "TEST");
    }

    @Test
    void contentActions() {
        ok("Page created", "--action", "storePage", "--space", "TEST", "--title", "Item", "--content", "<p>v1</p>");
        ok("updated", "--action", "storePage", "--space", "TEST", "--title", "Item", "--content", "<p>v2</p>");
        ok("updated", "--action", "storePage", "--space", "TEST", "--title", "Item", "--content", "<p>v3</p>");
        // Takes the numeric id from the phrase has id N in the last store's output; later actions
        // address the page by this id.
        String id = output.replaceAll("(?s).*has id (\\d+).*", "$1");
        ok("Content type             : page", "--action", "getContent", "--id", id);
        ok("<p>v3</p>", "--action", "getSource", "--id", id);
        ok("3 history entries", "--action", "getContentHistoryList", "--id", id);
        // After removing version 1 and then one more by limit, 1 of the 3 history entries remains.
        ok("Version 1 removed", "--action", "removeContentVersion", "--id", id, "--version", "1");
        ok("1 versions removed", "--action", "removeContentVersions", "--id", id, "--limit", "1");
        ok("1 history entries", "--action", "getContentHistoryList", "--id", id);
        ok("changed to 'Thing'", "--action", "renameContent", "--id", id, "--newTitle", "Thing");
        ok("Page created", "--action", "storePage", "--space", "TEST", "--title", "Shelf", "--content", "<p>s</p>");
        ok("changed to 'Thing' as child of 'Shelf'", "--action", "renameContent", "--id", id, "--newTitle", "Thing", "--parent", "Shelf");
        // Renaming to the same title and parent a second time changes nothing and is reported as
        // ignored.
        ok("Request ignored", "--action", "renameContent", "--id", id, "--newTitle", "Thing", "--parent", "Shelf");
        // The CQL list row is quoted CSV of space, title, id and type.
        ok("\"TEST\",\"Thing\",\"" + id + "\",\"page\"", "--action", "getContentList", "--cql", "space=TEST and title=Thing");
        ok("Content with id " + id + " removed", "--action", "removeContent", "--id", id);
        ok("0 items in list", "--action", "getContentList", "--cql", "space=TEST and title=Thing");
    }

    @Test
    void errors() {
        // A missing page is a client error, a missing required parameter a parameter error, and a
        // failed login a remote error.
        assertEquals(ExitCode.CLIENT_ERROR, run("--action", "getPage", "--space", "TEST", "--title", "Missing"));
        assertTrue(output.contains("Page not found for 'Missing' in space 'TEST'"), output);
        assertEquals(ExitCode.PARAMETER_ERROR, run("--action", "removeContent"));
        assertTrue(output.contains("Parameter 'id' is required."), output);
        // A --space flag without a value makes the parser print the usage text.
        assertEquals(ExitCode.PARAMETER_ERROR, run("--action", "getPage", "--space"));
        assertTrue(output.contains("Usage: confluence"), output);
        assertEquals(ExitCode.REMOTE_ERROR, run("--action", "login", "--password", "wrong"));
        assertTrue(output.contains("Login failed"), output);
        run("--action", "addPage", "--space", "TEST", "--title", "Once", "--content", "<p>first</p>");
        assertEquals(ExitCode.CLIENT_ERROR, run("--action", "addPage", "--space", "TEST", "--title", "Once", "--content", "<p>2</p>"));
        assertTrue(output.contains("already exists"), output);
        // With --continue the duplicate page is reported but the exit code is SUCCESS.
        ok("already exists", "--action", "addPage", "--space", "TEST", "--title", "Once", "--content", "<p>2</p>", "--continue");
        // The stored source keeps the first content, so neither duplicate call overwrote it.
        ok("<p>first</p>", "--action", "getSource", "--space", "TEST", "--title", "Once");
        assertFalse(output.contains("<p>2</p>"), output);
    }
}
