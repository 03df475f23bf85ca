/*
 * Runs the command-line client end to end against a new StandInWikiServer, built with port 0, for
 * the space, blog, comment, label, attachment and trash actions. Each test gets its own server,
 * with one admin account added in start, and stop shuts that server down afterwards. Every call
 * goes through run, which makes a new StandInClient and copies what it printed into the shared
 * output field, so assertions and id extraction read only the latest run. ok and fails check the
 * exit code and that the output contains an expected fragment. Later steps in a test rely on the
 * server state that earlier steps left behind.
 */
package org.ellaria.confluence.cli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ellaria.common.cli.CliClient.ExitCode;
import org.ellaria.stubs.server.StandInWikiServer;

/**
 * The space, blog, comment, label, attachment and trash actions run from the command line against
 * the stand-in wiki server.
 */
class SpaceContentActionsTest {

    /**
     * Recreated for each test in start, so no server state carries over from one test to the next.
     */
    private StandInWikiServer server;
    /**
     * Text printed by the most recent run; the next call overwrites it, so anything needed from it
     * must be read first.
     */
    private String output;

    /**
     * Starts a new server and registers the admin account and password that every run signs in
     * with.
     */
    @BeforeEach
    void start() throws Exception {
        server = new StandInWikiServer(0).start();
        server.getStore().addUser("admin", "secret");
    }

    /**
     * JUnit runs this after each test even when the test fails, so a failed test still releases
     * its server.
     */
    @AfterEach
    void stop() {
        server.stop();
    }

    /** Runs the client as admin; keeps what it printed. */
    private ExitCode run(String... args) {
        // A new client per call, so runs share nothing but the server's store.
        StandInClient client = new StandInClient(server);
        ExitCode code = client.run("admin", "secret", args);
        // Kept before returning so that a caller can still show the output when the exit code is
        // not the expected one.
        output = client.output;
        return code;
    }

    /**
     * Passing output as the assertion message makes a failure show all that the client printed;
     * contains rather than equals lets expected be any fragment, including several lines joined by
     * newlines.
     */
    private void ok(String expected, String... args) {
        assertEquals(ExitCode.SUCCESS, run(args), output);
        assertTrue(output.contains(expected), output);
    }

    /**
     * Same check as ok, but for a given failing exit code such as CLIENT_ERROR or REMOTE_ERROR.
     */
    private void fails(ExitCode code, String expected, String... args) {
        assertEquals(code, run(args), output);
        assertTrue(output.contains(expected), output);
    }

    @Test
    void spaceActions() {
        // Space ONE is created first because every later step in this test renames, copies or
        // removes it.
        ok("Space added with key ONE, name 'Space one'", "--action", "addSpace", "--space", "ONE", "--name", "Space one",
                "--description", "First");
        // getSpace shows that the new space already has a home page titled Home.
        ok("Home page title          : Home", "--action", "getSpace", "--space", "ONE");
        ok("Page created", "--action", "storePage", "--space", "ONE", "--title", "Top", "--content", "<p>top</p>");
        // --parent Top nests Below under the page created just before.
        ok("Page created", "--action", "storePage", "--space", "ONE", "--title", "Below", "--parent", "Top", "--content", "<p>b</p>");
        // A --postingDate makes storePage create a blog post, so the message reads Blog created
        // rather than Page created.
        ok("Blog created", "--action", "storePage", "--space", "ONE", "--title", "News", "--postingDate", "2024-05-01", "--content", "<p>n</p>");
        // Makes Top the home page and changes the name and description, which the space list
        // checks further down.
        ok("Space ONE updated.", "--action", "updateSpace", "--space", "ONE", "--name", "Renamed", "--description", "Second", "--home", "Top");
        // --copyBlogs copies blog posts as well, so both the page Below and the blog News must
        // show up in TWO.
        ok("Space copied successfully to TWO.", "--action", "copySpace", "--space", "ONE", "--newSpace", "TWO", "--copyBlogs");
        // The same CQL query is run twice so that each of the two copied items can be checked on
        // its own.
        ok("\"TWO\",\"Below\"", "--action", "getContentList", "--cql", "space=TWO and (title=Below or title=News)");
        ok("\"TWO\",\"News\"", "--action", "getContentList", "--cql", "space=TWO and (title=Below or title=News)");
        // Two spaces now exist; the expected text runs from the count through the header into
        // ONE's row, so ONE is listed first and carries the new name and description.
        ok("2 spaces in list\n\"Key\",\"Name\",\"Description\",\"Id\",\"Home Page\",\"Home Page Id\",\"Type\",\"Categories\",\"URL\"\n\"ONE\",\"Renamed\",\"Second\"",
                "--action", "getSpaceList");
        // Adding TWO again succeeds only because of --continue; --clearContent empties it, and the
        // next check shows that one item is left.
        ok("Content cleared for space TWO.", "--action", "addSpace", "--space", "TWO", "--continue", "--clearContent");
        ok("1 items in list", "--action", "getContentList", "--cql", "space=TWO");
        // The removal message uses the current name Renamed, not the name the space was created
        // with.
        ok("Removed space with key ONE and name 'Renamed'.", "--action", "removeSpace", "--space", "ONE");
        ok("1 spaces in list", "--action", "getSpaceList");
        // --personal turns the key admin into ~admin, and the space is named admin.
        ok("Space added with key ~admin, name 'admin'", "--action", "addSpace", "--space", "admin", "--personal");
        // The plain list that follows still counts one space, so the personal space appears only
        // when --personal is given.
        ok("\"~admin\",\"admin\",\"\",", "--action", "getSpaceList", "--personal");
        assertTrue(output.contains("\"personal\""), output);
        ok("1 spaces in list", "--action", "getSpaceList");
    }

    @Test
    void blogActions() {
        // run rather than ok, since this setup step's result is not checked.
        run("--action", "addSpace", "--space", "ONE");
        // Label x is checked later by the label-filtered blog list.
        ok("Blog created as 'News' in space ONE with labels: x. Blog has id", "--action", "storePage", "--space", "ONE", "--title", "News",
                "--postingDate", "2024-05-01", "--content", "<p>first</p>", "--labels", "x");
        // The same title on a second posting date creates another blog post instead of updating
        // the first, which is why three blogs are listed later.
        ok("Posting date was 2024-05-02.", "--action", "storePage", "--space", "ONE", "--title", "News", "--postingDate", "2024-05-02",
                "--content", "<p>second</p>");
        // A blog title alone is ambiguous here, so --postingDate picks the first News post.
        ok("Created                  : 2024-05-01 12:00:00", "--action", "getContent", "--space", "ONE", "--title", "News",
                "--postingDate", "2024-05-01");
        // --copyLabels carries label x over to Old news, which the label-filtered list then finds.
        ok("Blog 'News' copied to 'Old news' in space ONE. Blog has id", "--action", "copyBlog", "--space", "ONE", "--title", "News",
                "--postingDate", "2024-05-01", "--newTitle", "Old news", "--copyLabels");
        // The copy keeps the first post's body and is found again by that post's posting date.
        ok("Source\n<p>first</p>", "--action", "getSource", "--space", "ONE", "--title", "Old news", "--postingDate", "2024-05-01");
        // Blogs are listed one title per line: the two News posts, then Old news.
        ok("3 blogs in list\nNews\nNews\nOld news", "--action", "getBlogList", "--space", "ONE");
        // With --outputFormat 2 the titles come back as quoted fields instead of the plain lines
        // of the default blog list.
        ok("\"Old news\"", "--action", "getBlogList", "--labels", "x", "--outputFormat", "2");
        // Only the News post on the first posting date goes, leaving two blogs.
        ok("Removed blog 'News' in space ONE with posting date of 2024-05-01.", "--action", "removePage", "--space", "ONE", "--title",
                "News", "--postingDate", "2024-05-01");
        ok("2 blogs in list", "--action", "getBlogList", "--space", "ONE");
    }

    /** The number in "with id N" of the last output. */
    private String id() {
        // The greedy (?s).* runs across newlines and backtracks, so the last "with id N" in the
        // output wins; for example, "Comment added with id 42 ..." yields "42". With no match,
        // replaceAll returns the whole output unchanged.
        return output.replaceAll("(?s).*with id (\\d+).*", "$1");
    }

    @Test
    void commentActions() {
        run("--action", "addSpace", "--space", "ONE");
        run("--action", "storePage", "--space", "ONE", "--title", "Page", "--content", "<p>p</p>");
        // Captured from "has id N"; the comment list row checked later must carry this page id.
        String page = output.replaceAll("(?s).*has id (\\d+).*", "$1");
        // Other is the page that copyComments copies onto.
        run("--action", "storePage", "--space", "ONE", "--title", "Other", "--content", "<p>o</p>");
        // id() reads the first comment's id from this output; the replies and updates below refer
        // to it.
        ok("added with url", "--action", "addComment", "--space", "ONE", "--title", "Page", "--content", "first", "--wiki");
        String first = id();
        ok("added", "--action", "addComment", "--space", "ONE", "--title", "Page", "--content", "<p>second</p>");
        String second = id();
        // --parentId makes this a reply to the first comment, so the page holds three comments,
        // one of them nested.
        ok("added", "--action", "addComment", "--parentId", first, "--content", "<p>reply</p>");
        String reply = id();
        ok("Comment with id " + first + " updated.", "--action", "updateComment", "--id", first, "--content", "<p>changed</p>");
        ok("Comment source\n<p>changed</p>", "--action", "getComment", "--id", first);
        // getComments counts the reply as well, giving three.
        ok("Data for 3 comments\n\nadmin added a comment on", "--action", "getComments", "--space", "ONE", "--title", "Page");
        ok("3 comments associated with page 'Page' in space ONE.", "--action", "getCommentList", "--space", "ONE", "--title", "Page",
                "--outputFormat", "2");
        // The reply's row pairs the page id with the first comment's id and the reply's own id.
        assertTrue(output.contains("\"ONE\",\"Page\",\"" + page + "\",\"" + first + "\",\"" + reply + "\",\"admin\""), output);
        // @creator@ in --commentPrefix is expanded for each comment, which the next check sees as
        // "admin wrote:" before the reply's body.
        ok("3 comments copied from page 'Page' to 'Other' in space ONE.", "--action", "copyComments", "--space", "ONE", "--title", "Page",
                "--newTitle", "Other", "--commentPrefix", "@creator@ wrote:");
        ok("admin wrote:\n<p>reply</p>", "--action", "getComments", "--space", "ONE", "--title", "Other");
        // --descendents removes the first comment together with its reply, two in all, leaving
        // only the second comment.
        ok("2 comments removed from content", "--action", "removeComment", "--id", first, "--descendents");
        // The first row after the header must be the second comment, the only one left on Page.
        ok("1 comments associated with page 'Page' in space ONE.\n\"Id\",\"Author\",\"Created\",\"Modifier\",\"Updated\"\n\"" + second,
                "--action", "getCommentList", "--space", "ONE", "--title", "Page");
        ok("Comment " + second + " removed.", "--action", "removeComment", "--id", second);
        // All three copies on Other are removed in one call.
        ok("3 comments removed from content", "--action", "removeComments", "--space", "ONE", "--title", "Other");
        ok("Data for 0 comments", "--action", "getComments", "--space", "ONE", "--title", "Other");
    }

    @Test
    void labelActions() {
        run("--action", "addSpace", "--space", "ONE");
        run("--action", "storePage", "--space", "ONE", "--title", "Page", "--content", "<p>p</p>");
        run("--action", "storePage", "--space", "ONE", "--title", "Other", "--content", "<p>o</p>");
        // The comma-separated list adds three labels at once.
        ok("3 labels added to 'Page' in space ONE.", "--action", "addLabels", "--space", "ONE", "--title", "Page", "--labels", "red,green,blue");
        ok("1 labels added", "--action", "addLabels", "--space", "ONE", "--title", "Other", "--labels", "green");
        // Without --title the labels go on the space itself, and getSpace shows them as
        // Categories.
        ok("2 labels added to space ONE.", "--action", "addLabels", "--space", "ONE", "--labels", "team,docs");
        ok("Categories               : docs team", "--action", "getSpace", "--space", "ONE");
        ok("1 labels removed from space ONE.", "--action", "removeLabels", "--space", "ONE", "--labels", "docs");
        // The trailing newline proves that team is now the only category.
        ok("Categories               : team\n", "--action", "getSpace", "--space", "ONE");
        ok("1 labels removed from 'Page' in space ONE.", "--action", "removeLabels", "--space", "ONE", "--title", "Page", "--labels", "red");
        // red was just removed, so the page lists blue and green in that order.
        ok("2 labels in list\n\"Label\"\n\"blue\"\n\"green\"", "--action", "getLabelList", "--space", "ONE", "--title", "Page");
        // --regex b.* keeps only blue.
        ok("1 labels in list\n\"Label\"\n\"blue\"", "--action", "getLabelList", "--space", "ONE", "--title", "Page", "--regex", "b.*");
        // Without a title the space-wide list puts green before blue, an order unlike the page
        // list.
        ok("2 labels in list\n\"Label\"\n\"green\"\n\"blue\"", "--action", "getLabelList", "--space", "ONE");
        // --cql selects by query, and each row in format 2 starts with the space and the title.
        ok("\"ONE\",\"Other\",", "--action", "getLabelList", "--cql", "space=ONE", "--outputFormat", "2");
        // Page's two remaining labels, blue and green, are copied to Other, and the count stays 2
        // even though Other already had green.
        ok("2 labels copied from page 'Page' to 'Other' in space ONE.", "--action", "copyLabels", "--space", "ONE", "--title", "Page",
                "--newTitle", "Other");
        // @all removes every label from Other.
        ok("2 labels removed from 'Other' in space ONE.", "--action", "removeLabels", "--space", "ONE", "--title", "Other", "--labels", "@all");
        // With neither space nor title, the first row after the header has empty location cells
        // and the label blue.
        ok("2 labels in list\n\"Space\",\"Title\",\"Id\",\"Type\",\"Label\"\n,\"\",\"\",\"\",\"blue\"\n", "--action", "getLabelList",
                "--outputFormat", "2");
    }

    @Test
    void attachmentActions(@TempDir Path dir) throws Exception {
        run("--action", "addSpace", "--space", "ONE");
        run("--action", "storePage", "--space", "ONE", "--title", "Page", "--content", "<p>p</p>");
        run("--action", "storePage", "--space", "ONE", "--title", "Other", "--content", "<p>o</p>");
        // 3000 bytes from a fixed seed give the same binary file on each run, so the round trip
        // through upload and download can be compared byte for byte.
        byte[] bytes = new byte[3000];
        new Random(12).nextBytes(bytes);
        Files.write(dir.resolve("data.bin"), bytes);
        // A nested folder for addAttachments --descendents: a.txt one level down and b.txt a level
        // deeper.
        Files.createDirectories(dir.resolve("more/deeper"));
        Files.writeString(dir.resolve("more/a.txt"), "text a");
        Files.writeString(dir.resolve("more/deeper/b.txt"), "text b");
        // Uploads a file with a comment and a label; the row check further down looks for both.
        ok("Attachment 'data.bin' of type 'application/octet-stream' added to page 'Page' in space ONE with labels: raw, id: ",
                "--action", "addAttachment", "--space", "ONE", "--title", "Page", "--file", dir.resolve("data.bin").toString(),
                "--comment", "first", "--labels", "raw");
        // --name with --content uploads text directly, with no file on disk.
        ok("Attachment 'notes.txt' of type 'text/plain' added", "--action", "addAttachment", "--space", "ONE", "--title", "Page", "--name",
                "notes.txt", "--content", "version one");
        // Uploading under the same name adds a version rather than a second attachment: version 2
        // here and version 3 on the next call.
        ok("notes.txt?version=2", "--action", "addAttachment", "--space", "ONE", "--title", "Page", "--name", "notes.txt", "--content",
                "version two", "--comment", "second");
        ok("version=3", "--action", "addAttachment", "--space", "ONE", "--title", "Page", "--name", "notes.txt", "--content", "version three");
        // --descendents picks up files in subfolders, so both text files are added.
        ok("2 attachments added.", "--action", "addAttachments", "--space", "ONE", "--title", "Page", "--file", dir.resolve("more").toString(),
                "--descendents");
        // The byte comparison that follows proves the binary data came back unchanged.
        ok("Attachment data written to file", "--action", "getAttachment", "--space", "ONE", "--title", "Page", "--name", "data.bin",
                "--file", dir.resolve("copy.bin").toString());
        assertArrayEquals(bytes, Files.readAllBytes(dir.resolve("copy.bin")));
        // --file - prints the data to output instead, and --version 2 picks the older text.
        ok("Attachment data: \nversion two", "--action", "getAttachment", "--space", "ONE", "--title", "Page", "--name", "notes.txt",
                "--version", "2", "--file", "-");
        // Four attachments: data.bin, notes.txt, a.txt and b.txt; notes.txt counts once despite
        // its three versions.
        ok("4 attachments in list\n\"Space\",\"Title\",\"Id\",\"Parent Title\",\"Parent Id\",\"File Name\",\"File Size\"", "--action",
                "getAttachmentList", "--space", "ONE", "--title", "Page", "--outputFormat", "2");
        // The data.bin row shows size 3000, its type, the comment first and the creator.
        assertTrue(output.contains("\"data.bin\",\"3000\",\"application/octet-stream\",\"first\",\"admin\""), output);
        ok("3 attachment versions in list", "--action", "getAttachmentVersionList", "--space", "ONE", "--title", "Page", "--name", "notes.txt");
        // Removing version 2 leaves versions 1 and 3.
        ok("Version 2 removed from history for attachment 'notes.txt' on 'Page' from space ONE.", "--action", "removeAttachmentVersion",
                "--space", "ONE", "--title", "Page", "--name", "notes.txt", "--version", "2");
        // --limit 1 removes one more version, so only one remains, as the next list confirms.
        ok("1 versions removed for attachment 'notes.txt' on page 'Page' in space ONE. 1 versions remain.", "--action",
                "removeAttachmentVersions", "--space", "ONE", "--title", "Page", "--name", "notes.txt", "--limit", "1");
        ok("1 attachment versions in list", "--action", "getAttachmentVersionList", "--space", "ONE", "--title", "Page", "--name", "notes.txt");
        // .*txt matches notes.txt, a.txt and b.txt but not data.bin, so three are copied.
        ok("3 attachments copied from page 'Page' to 'Other' in space ONE.", "--action", "copyAttachments", "--space", "ONE", "--title",
                "Page", "--newTitle", "Other", "--regex", ".*txt");
        ok("Attachment 'a.txt' with id", "--action", "removeAttachment", "--space", "ONE", "--title", "Page", "--name", "a.txt");
        // Page now has data.bin, notes.txt and b.txt, and Other has three copies: six in all.
        ok("6 attachments in list", "--action", "getAttachmentList", "--space", "ONE");
        // The copy on Other has size 13, the length of "version three", the latest text.
        ok("\"notes.txt\",\"13\",\"text/plain\"", "--action", "getAttachmentList", "--cql", "title=Other");
        // a.txt was removed from Page above, so this lookup fails on the client side.
        fails(ExitCode.CLIENT_ERROR, "No attachment with name 'a.txt' found.", "--action", "getAttachment", "--space", "ONE", "--title",
                "Page", "--name", "a.txt", "--file", "-");
        // Version 5 never existed.
        fails(ExitCode.CLIENT_ERROR, "Attachment version 5 not found for attachment 'notes.txt'.", "--action", "removeAttachmentVersion",
                "--space", "ONE", "--title", "Page", "--name", "notes.txt", "--version", "5");
        // Version 3 is now the only version, and the server refuses to remove it, so the exit code
        // is REMOTE_ERROR rather than CLIENT_ERROR.
        fails(ExitCode.REMOTE_ERROR, "The only version of an attachment cannot be removed", "--action", "removeAttachmentVersion",
                "--space", "ONE", "--title", "Page", "--name", "notes.txt", "--version", "3");
    }

    @Test
    void trashActions() {
        run("--action", "addSpace", "--space", "ONE");
        // Each page is created and then removed so that it lands in the trash; two of the titles
        // start with A.
        for (String title : new String[] { "Apple", "Avocado", "Banana" }) {
            run("--action", "storePage", "--space", "ONE", "--title", title, "--content", "<p>x</p>");
            run("--action", "removePage", "--space", "ONE", "--title", title);
        }
        run("--action", "storePage", "--space", "ONE", "--title", "News", "--postingDate", "2024-05-01", "--content", "<p>n</p>");
        // The blog's id is kept so that the blog's trash entry can be removed on its own by id.
        String blog = output.replaceAll("(?s).*has id (\\d+).*", "$1");
        run("--action", "removePage", "--space", "ONE", "--title", "News", "--postingDate", "2024-05-01");
        // Three pages plus the blog make four trash entries.
        ok("4 entries in list", "--action", "getTrashList", "--space", "ONE");
        // A.* matches Apple and Avocado, and Apple comes first.
        ok("2 entries in list\n\"Space\",\"Title\",\"Id\",\"Type\",\"Created\",\"Creator\",\"Modified\",\"Modifier\",\"Labels\"\n\"ONE\",\"Apple\"",
                "--action", "getTrashList", "--space", "ONE", "--regex", "A.*");
        // The lower-case pattern a.* still removes both A entries, so this title match ignores
        // case.
        ok("Trash with title 'a.*' removed from space ONE. 2 entries removed.", "--action", "removeTrash", "--space", "ONE", "--title", "a.*");
        // --id removes only the blog's entry.
        ok("Trash with id " + blog + " removed from space ONE.", "--action", "removeTrash", "--space", "ONE", "--id", blog);
        // With neither title nor id, the remaining entry, Banana, is removed.
        ok("Trash removed from space ONE. 1 entries removed.", "--action", "removeTrash", "--space", "ONE");
        ok("0 entries in list", "--action", "getTrashList", "--space", "ONE");
    }

    @Test
    void errors() {
        run("--action", "addSpace", "--space", "ONE");
        // A second addSpace for the same key fails without --continue.
        fails(ExitCode.CLIENT_ERROR, "Space with key ONE already exists with name 'ONE'.", "--action", "addSpace", "--space", "ONE");
        // --continue turns the same duplicate into a note and a success.
        ok("already exists with name 'ONE'. Ignore.", "--action", "addSpace", "--space", "ONE", "--continue");
        // Labels cannot be added to a page that does not exist.
        fails(ExitCode.CLIENT_ERROR, "Page not found for 'Missing' in space 'ONE'.", "--action", "addLabels", "--space", "ONE", "--title",
                "Missing", "--labels", "x");
        // The colon makes the label invalid, so nothing is sent to the server.
        fails(ExitCode.CLIENT_ERROR, "Label a:b contains a invalid character.", "--action", "addLabels", "--space", "ONE", "--labels", "a:b");
    }
}
