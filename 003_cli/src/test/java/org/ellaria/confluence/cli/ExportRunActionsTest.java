/*
 * Drives the command-line client end to end against a StandInWikiServer, checking exit codes,
 * printed messages and the files that actions write. Before every test, start() builds a fresh
 * server with an admin user and a TEST space, and stop() shuts it down afterwards. Each action
 * goes through run(), which makes a new StandInClient, runs it as admin and saves what it printed
 * in the output field. ok() then demands SUCCESS and a substring of that text, so any check on
 * output reads only the most recent run().
 */
package org.ellaria.confluence.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ellaria.common.cli.CliClient.ExitCode;
import org.ellaria.stubs.server.StandInWikiServer;

/**
 * Export and restore, questions and topics, publish, loading files and running action lists, from
 * the command line against the stand-in wiki server.
 */
class ExportRunActionsTest {

    /**
     * Reassigned mid-test in exportDataRunsOnAnotherServer, so stop() shuts down whichever server
     * the field holds at the end.
     */
    private StandInWikiServer server;
    /**
     * Each run() call overwrites this; a client called directly, without run(), leaves it
     * unchanged.
     */
    private String output;

    /**
     * JUnit supplies a new empty directory for each test; every path from file(...) lives here.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void start() throws Exception {
        server = new StandInWikiServer(0).start();
        server.getStore().addUser("admin", "secret");
        server.getStore().addSpace("TEST", "Test space");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * A new client per call keeps no state between actions; the exit code is returned and the
     * printed text goes to output.
     */
    private ExitCode run(String... args) {
        StandInClient client = new StandInClient(server);
        ExitCode code = client.run("admin", "secret", args);
        output = client.output;
        return code;
    }

    /**
     * Passing output as the assertion message shows what the client printed when a check fails;
     * the match is a substring, so expected text may be any fragment, even one spanning lines.
     */
    private void ok(String expected, String... args) {
        assertEquals(ExitCode.SUCCESS, run(args), output);
        assertTrue(output.contains(expected), output);
    }

    /**
     * The file need not exist, which errors() relies on for its missing path.
     */
    private String file(String name) {
        return dir.resolve(name).toString();
    }

    /**
     * Extracts a PDF's plain text with PDFBox so exports can be checked by content;
     * try-with-resources closes the document even if extraction throws.
     */
    private static String pdfText(String file) throws Exception {
        try (PDDocument document = Loader.loadPDF(new java.io.File(file))) {
            return new PDFTextStripper().getText(document);
        }
    }

    @Test
    void exportAndRestore() throws Exception {
        ok("Page created", "--action", "storePage", "--space", "TEST", "--title", "Page one", "--content", "<p>Hello page</p>");
        // Given a directory, exportPage names the file after the page title: 'Page one' becomes
        // 'Page one.pdf' inside dir.
        ok("Page exported to " + file("Page one.pdf"), "--action", "exportPage", "--space", "TEST", "--title", "Page one", "--file",
                dir.toString());
        assertTrue(pdfText(file("Page one.pdf")).contains("Hello page"));
        // The space is exported three ways: PDF and HTML are checked by content, and the run
        // without --exportType writes space.xml, which restoreExport reads back once the page is
        // removed.
        ok("Space exported", "--action", "exportSpace", "--space", "TEST", "--exportType", "pdf", "--file", file("space.pdf"));
        assertTrue(pdfText(file("space.pdf")).contains("Page one"));
        ok("Space exported", "--action", "exportSpace", "--space", "TEST", "--exportType", "html", "--file", file("space.html"));
        assertTrue(Files.readString(dir.resolve("space.html")).contains("<h1>Page one</h1>\n<p>Hello page</p>"));
        ok("Site exported", "--action", "exportSite", "--file", file("site.xml"));
        assertTrue(Files.readString(dir.resolve("site.xml")).contains("title=\"Page one\""));
        ok("Space exported", "--action", "exportSpace", "--space", "TEST", "--file", file("space.xml"));
        ok("Removed page", "--action", "removePage", "--space", "TEST", "--title", "Page one");
        ok("Restore completed.", "--action", "restoreExport", "--file", file("space.xml"));
        // The restored page returns its original source, so the round trip kept the content.
        ok("<p>Hello page</p>", "--action", "getSource", "--space", "TEST", "--title", "Page one");
        ok("User 'bob' added", "--action", "addUser", "--userId", "bob", "--userFullName", "Bob", "--group", "devs", "--autoGroup");
        ok("permissions were added", "--action", "addPermissions", "--space", "TEST", "--group", "devs", "--permissions", "VIEWSPACE,COMMENT");
        // exportData writes CLI lines rather than raw data; includeContinue shows as a trailing
        // --continue on the addUser line, matched here with its newline.
        ok("Data exported written to file", "--action", "exportData", "--space", "TEST", "--exportType", "SPACE,USERS", "--options",
                "includeContinue", "--file", file("data.txt"));
        String data = Files.readString(dir.resolve("data.txt"));
        assertTrue(data.contains("-a addUser --userId \"bob\" --userFullName \"Bob\" --continue\n")
                && data.contains("-a addSpace --space TEST --name \"Test space\""), data);
        // With the space gone, replaying data.txt must rebuild it: the run reports 4 successful
        // actions and the permission list again shows group devs.
        ok("Removed space", "--action", "removeSpace", "--space", "TEST");
        ok("Run completed successfully. 4 actions were successful", "--action", "run", "--file", file("data.txt"));
        ok("\"TEST\",\"Test space\",\"global\",\"group\",\"devs\",\"Yes\"", "--action", "getSpacePermissionList", "--space", "TEST");
    }

    @Test
    void exportDataRunsOnAnotherServer() throws Exception {
        ok("Group 'flight crew' added.", "--action", "addUser", "--userId", "bob", "--userPassword", "pw", "--group", "flight crew",
                "--autoGroup");
        ok("permissions were added", "--action", "addPermissions", "--space", "TEST", "--group", "flight crew", "--permissions", "VIEWSPACE");
        ok("Page created", "--action", "storePage", "--space", "TEST", "--title", "Page one", "--content", "<p>one</p>");
        // bob comments under his own login so that he counts as a participant; this direct client
        // call leaves output unchanged.
        assertEquals(ExitCode.SUCCESS, new StandInClient(server).run("bob", "pw", "--action", "addComment", "--space", "TEST", "--title",
                "Page one", "--content", "<p>hi</p>"));
        ok("Data exported", "--action", "exportData", "--space", "TEST", "--exportType", "PARTICIPANTS", "--options",
                "includeGroups,includeContinue", "--file", file("people.txt"));
        ok("Data exported", "--action", "exportData", "--space", "TEST", "--file", file("space.txt"));
        // The field is replaced so @AfterEach stops the new server; no TEST space is created here,
        // so it has to come from replaying space.txt.
        server.stop();
        server = new StandInWikiServer(0).start();
        server.getStore().addUser("admin", "secret");
        // people.txt is replayed before space.txt; each reports 2 successful actions, and the
        // final list shows 'flight crew' holding its permission on the new server.
        ok("Run completed successfully. 2 actions were successful", "--action", "run", "--file", file("people.txt"));
        ok("Run completed successfully. 2 actions were successful", "--action", "run", "--file", file("space.txt"));
        ok("\"TEST\",\"Test space\",\"global\",\"group\",\"flight crew\",\"Yes\"", "--action", "getSpacePermissionList", "--space", "TEST");
    }

    @Test
    void questionsAndTopics() {
        // The name 'Java' is reported back as 'java', and later lookups by 'JAVA' and 'java' both
        // find it.
        ok("Topic 'java' added", "--action", "addTopic", "--name", "Java", "--description", "The language", "--featured", "true");
        ok("Question 'How to build?' added", "--action", "addQuestion", "--title", "How to build?", "--content", "With maven?",
                "--topics", "java,build");
        ok("Question 'Why test?' added", "--action", "addQuestion", "--title", "Why test?", "--content", "Because");
        ok("Content                  : With maven?", "--action", "getQuestion", "--title", "How to build?");
        // The expected text ends with the opening quote of the only data row; the next assertion
        // checks that this row is the question tagged build.
        ok("1 questions in list\n\"Id\",\"Title\",\"Date Asked\",\"Author\",\"Author Name\",\"Answers\",\"Votes\"\n\"", "--action",
                "getQuestionList", "--topic", "build");
        assertTrue(output.contains("\"How to build?\""), output);
        ok("Question watch added.", "--action", "addQuestionWatch", "--title", "Why test?");
        ok("Question watch removed.", "--action", "removeQuestionWatch", "--title", "Why test?");
        ok("Topic watch added.", "--action", "addTopicWatch", "--name", "build");
        // The regex b.* picks topic build; the assertion below checks the end of its row.
        ok("\"build\",", "--action", "getTopicList", "--regex", "b.*");
        assertTrue(output.contains("\"\",\"false\",\"true\",\"1\""), output);
        ok("Featured                 : true", "--action", "getTopic", "--name", "JAVA");
        // After the rename, later actions must use 'builds'.
        ok("Topic 'build' updated. Topic renamed to 'builds'.", "--action", "updateTopic", "--name", "build", "--newName", "builds");
        ok("Topic watch removed.", "--action", "removeTopicWatch", "--name", "builds");
        // The double space here and in the next message is matched exactly as the client prints
        // it.
        ok("Question  'How to build?' removed.", "--action", "removeQuestion", "--title", "How to build?");
        ok("Topic  'java' removed.", "--action", "removeTopic", "--name", "java");
        // Of the topics java and build, java is removed and build was renamed to builds, leaving
        // 1.
        ok("1 topics in list", "--action", "getTopicList");
    }

    @Test
    void publish() throws Exception {
        server.getStore().addSpace("PUB", "Published");
        // With --wiki the text is escaped and wrapped in a paragraph: 'a <b>' comes back as '<p>a
        // &lt;b&gt;</p>' in space PUB.
        ok("Page 'From wiki' published to space PUB", "--action", "publishPage", "--space", "TEST", "--content", "a <b>", "--wiki",
                "--newSpace", "PUB", "--newTitle", "From wiki");
        ok("<p>a &lt;b&gt;</p>", "--action", "getSource", "--space", "PUB", "--title", "From wiki");
        Files.writeString(dir.resolve("csv.xml"), "<p>Scores</p><ac:structured-macro ac:name=\"csv\"><ac:plain-text-body><![CDATA["
                + "Name,Score\namy,5\n\"bob, jr\",3]]></ac:plain-text-body></ac:structured-macro>");
        // convertCsv turns the csv macro into a table: the first line becomes header cells, and
        // the quoted "bob, jr" stays one cell without its quotes.
        ok("Page 'Scores' published", "--action", "publishPage", "--space", "TEST", "--file", file("csv.xml"), "--newSpace", "PUB",
                "--newTitle", "Scores", "--options", "convertCsv");
        ok("<p>Scores</p><table class=\"confluenceTable\"><tbody><tr><th>Name</th><th>Score</th></tr><tr><td>amy</td><td>5</td></tr>"
                + "<tr><td>bob, jr</td><td>3</td></tr></tbody></table>", "--action", "getSource", "--space", "PUB", "--title", "Scores");
    }

    @Test
    void loadFiles() throws Exception {
        Files.createDirectories(dir.resolve("docs/guide"));
        Files.writeString(dir.resolve("docs/index.html"), "<a href=\"guide/intro.txt\">intro</a><img src=\"logo.png\">");
        Files.writeString(dir.resolve("docs/guide/intro.txt"), "plain text");
        Files.writeString(dir.resolve("docs/notes.md"), "# Notes");
        Files.writeString(dir.resolve("docs/logo.png"), "PNG");
        // Each path becomes a page whose title joins the path parts with ' - ', such as 'docs -
        // guide - intro.txt' under parent 'docs - guide'; logo.png is checked below as an
        // attachment of page 'docs'.
        ok("5 files/directories loaded from '" + file("docs") + "' to page 'docs' in space TEST. 5 pages added.", "--action", "loadFiles",
                "--space", "TEST", "--file", file("docs"));
        ok("\"logo.png\",", "--action", "getAttachmentList", "--space", "TEST", "--title", "docs");
        ok("Parent title             : docs - guide", "--action", "getPage", "--space", "TEST", "--title", "docs - guide - intro.txt");
        // Pulls the page id out of getPage's output with a regex for the checks that follow.
        String id = output.replaceAll("(?s).*Data for page with id: (\\d+).*", "$1");
        ok("plain text", "--action", "getSource", "--id", id);
        // Loading rewrites index.html: the link to intro.txt points at that page's id, the image
        // at an attachment download path, and the source is wrapped in {html}.
        ok("{html}\n<a href=\"/pages/viewpage.action?pageId=" + id + "\">intro</a><img src=\"/download/attachments/", "--action",
                "getSource", "--space", "TEST", "--title", "docs - index.html");
        assertTrue(output.contains("/logo.png\">"), output);
        // Markdown is converted, so '# Notes' becomes an h1.
        ok("<h1>Notes</h1>", "--action", "getSource", "--space", "TEST", "--title", "docs - notes.md");
    }

    @Test
    void runningActionLists() throws Exception {
        // The script has a comment line, a blank line and two actions; the second uses @pageId@,
        // filled with the id of the page the first one added.
        Files.writeString(dir.resolve("actions.txt"), "# two pages; the second names the first one's id\n"
                + "-a addPage --title \"Page one\" --content \"<p>one</p>\"\n\n-a addPage --title \"Page two\" --content \"<p>@pageId@ XX</p>\"\n");
        // --common adds --space TEST to every line and --findReplace turns XX into done, so Page
        // two ends up holding '<p>' + id + ' done</p>'.
        ok("Run completed successfully. 2 actions were successful", "--action", "run", "--file", file("actions.txt"), "--common",
                "--space TEST", "--findReplace", "XX:done");
        String id = output.replaceAll("(?s).*'Page one' in space TEST. Page has id (\\d+).*", "$1");
        ok("<p>" + id + " done</p>", "--action", "getSource", "--space", "TEST", "--title", "Page two");
        Files.writeString(dir.resolve("three.txt"), "-a addPage --title \"Third\" --content \"<p>XX</p>\"\n");
        // A replacement that contains its own search text, XX to 'XX and YY', is applied once,
        // giving '<p>XX and YY</p>'.
        ok("1 actions were successful", "--action", "run", "--file", file("three.txt"), "--common", "--space TEST", "--findReplace",
                "XX:XX and YY");
        ok("<p>XX and YY</p>", "--action", "getSource", "--space", "TEST", "--title", "Third");
        // Page.* matches Page one and Page two but not Third, so 2 actions run, each with @space@
        // and @title@ filled from its page; --content2 appends to the body.
        ok("2 actions were successful", "--action", "runFromPageList", "--space", "TEST", "--regex", "Page.*", "--common",
                "-a modifyPage --space @space@ --title \"@title@\" --content2 \"<p>more</p>\"");
        ok("<p>one</p><p>more</p>", "--action", "getSource", "--space", "TEST", "--title", "Page one");
        // --simulate prints each command with @contentId@ filled in but runs none, so the next
        // check still finds Page one.
        ok("Simulate: -a removeContent --id " + id + "\n\nRun completed", "--action", "runFromContentList", "--cql",
                "space=TEST and title~one", "--common", "-a removeContent --id @contentId@", "--simulate");
        ok("<p>one</p>", "--action", "getSource", "--id", id);
        ok("Question 'Q1' added", "--action", "addQuestion", "--title", "Q1", "--topics", "t1");
        ok("Title                    : Q1", "--action", "runFromQuestionList", "--common", "-a getQuestion --id @questionId@");
        // --quiet drops the run summary, so no 'Run' text appears while the action's own output
        // still does.
        ok("Name                     : t1", "--action", "runFromTopicList", "--common", "-a getTopic --name @topic@", "--quiet");
        assertFalse(output.contains("Run"), output);
    }

    @Test
    void runFromOtherLists() {
        ok("Simulate: -a getSpace --space TEST", "--action", "runFromSpaceList", "--common", "-a getSpace --space @space@", "--simulate");
        // A posting date makes storePage create a blog post; its id is read from the output for
        // runFromBlogList.
        ok("Blog created", "--action", "storePage", "--space", "TEST", "--title", "News", "--postingDate", "2024-05-01", "--content", "x");
        String blogId = output.replaceAll("(?s).*Blog has id (\\d+).*", "$1");
        ok("Simulate: -a getContent --id " + blogId, "--action", "runFromBlogList", "--space", "TEST", "--common",
                "-a getContent --id @blogId@", "--simulate");
        ok("Page created", "--action", "storePage", "--space", "TEST", "--title", "Page", "--content", "<p>page</p>");
        ok("Comment with id", "--action", "addComment", "--space", "TEST", "--title", "Page", "--content", "<p>first comment</p>");
        ok("<p>first comment</p>", "--action", "runFromCommentList", "--space", "TEST", "--title", "Page", "--common",
                "-a getComment --id @commentId@");
        ok("User 'bob' added", "--action", "addUser", "--userId", "bob", "--userFullName", "Bob", "--group", "devs", "--autoGroup");
        ok("User 'carol' added", "--action", "addUser", "--userId", "carol", "--group", "devs");
        // --limit 1 stops the user list after bob, so carol never appears.
        ok("Simulate: -a getUser --userId bob", "--action", "runFromUserList", "--group", "devs", "--common", "-a getUser --userId @userId@",
                "--simulate", "--limit", "1");
        assertFalse(output.contains("carol"), output);
        // runFromGroupList walks bob's groups and removes him from each; here that is only devs.
        ok("User with id 'bob' removed from group 'devs'.", "--action", "runFromGroupList", "--userId", "bob", "--common",
                "-a removeUserFromGroup --userId bob --group @group@");
        ok("Watch for 'bob' added", "--action", "addWatch", "--space", "TEST", "--title", "Page", "--userId", "bob");
        ok("Watch for 'bob' removed from 'Page'", "--action", "runFromWatchList", "--space", "TEST", "--title", "Page", "--common",
                "-a removeWatch --space @space@ --title @title@ --userId @userId@");
        ok("Simulate: -a getShortcut --space TEST --name Blog", "--action", "runFromShortcutList", "--space", "TEST", "--common",
                "-a getShortcut --space TEST --name @shortcut@", "--simulate");
        // Adding a.txt twice gives one attachment with two versions: the attachment list yields a
        // single line, the version list 2 then 1, newest first.
        ok("added", "--action", "addAttachment", "--space", "TEST", "--title", "Page", "--name", "a.txt", "--content", "one");
        ok("added", "--action", "addAttachment", "--space", "TEST", "--title", "Page", "--name", "a.txt", "--content", "two");
        ok("Simulate: -a getAttachment --name a.txt\n", "--action", "runFromAttachmentList", "--space", "TEST", "--title", "Page",
                "--common", "-a getAttachment --name @attachment@", "--simulate");
        ok("Simulate: -a getAttachment --version 2\nSimulate: -a getAttachment --version 1\n", "--action",
                "runFromAttachmentVersionList", "--space", "TEST", "--title", "Page", "--name", "a.txt", "--common",
                "-a getAttachment --version @attachmentVersion@", "--simulate");
        // The removed page goes to the trash, where runFromTrashList removes it, leaving the trash
        // list empty.
        ok("Removed page", "--action", "removePage", "--space", "TEST", "--title", "Page");
        ok("Trash with id", "--action", "runFromTrashList", "--space", "TEST", "--common", "-a removeTrash --space @space@ --id @contentId@");
        ok("0 entries in list", "--action", "getTrashList", "--space", "TEST");
    }

    @Test
    void errors() throws Exception {
        // The first line fails because the page is missing; the second would print server
        // information.
        Files.writeString(dir.resolve("fails.txt"), "-a getSource --space TEST --title Missing\n-a getServerInfo\n");
        // Without --continue the run stops at the first failure, so getServerInfo never runs.
        assertEquals(ExitCode.CLIENT_ERROR, run("--action", "run", "--file", file("fails.txt")));
        assertTrue(output.contains("1 actions failed") && !output.contains("Server information"), output);
        // With --continue the second action runs too, yet the exit code stays CLIENT_ERROR because
        // one action failed.
        assertEquals(ExitCode.CLIENT_ERROR, run("--action", "run", "--file", file("fails.txt"), "--continue"));
        assertTrue(output.contains("Server information") && output.contains("1 actions failed, 1 actions were successful"), output);
        ok("added", "--action", "addQuestion", "--title", "Q", "--topics", "busy");
        // A topic still referenced by a question cannot be removed.
        assertEquals(ExitCode.CLIENT_ERROR, run("--action", "removeTopic", "--name", "busy"));
        assertTrue(output.contains("Cannot remove a topic that is referenced by a question."), output);
        // A missing source path fails with CLIENT_ERROR and the message names that path.
        assertEquals(ExitCode.CLIENT_ERROR, run("--action", "loadFiles", "--space", "TEST", "--file", file("missing")));
        assertTrue(output.contains("File '" + file("missing") + "' not found."), output);
    }
}
