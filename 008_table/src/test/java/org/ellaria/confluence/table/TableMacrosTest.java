/*
 * Renders each table macro through PluginHost against local data and checks the HTML it produces:
 * csv from body, attachment and URL; json-table; jql-table against an IssueTracker reached over an
 * application link; table-plus; and attachment-table. setUp resets the services, points
 * standin.home at a fresh temporary directory, loads the host and sets a license, and tearDown
 * stops any server or tracker a test started. The helpers build the sources: serve puts fixed text
 * behind a loopback URL, linkTracker writes the tracker's issues and fields and links it, and
 * pageWithAttachments stores three attachments on the context page and gives one of them labels, a
 * comment and a creator.
 */
package org.ellaria.confluence.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.ellaria.stubs.HostStore;
import org.ellaria.stubs.IssueTracker;
import org.ellaria.stubs.PluginHost;
import org.ellaria.stubs.StandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TableMacrosTest {

    @TempDir
    Path home;

    PluginHost host;
    HttpServer server;
    /**
     * Kept in a field so that tearDown can stop the tracker even when an assertion fails.
     */
    IssueTracker tracker;

    @BeforeEach
    void setUp() throws Exception {
        StandIn.reset();
        System.setProperty("standin.home", home.toString());
        host = PluginHost.load();
        StandIn.service(PluginLicenseManager.class).setLicense(new PluginLicense(null));
    }

    @AfterEach
    void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        if (tracker != null) {
            tracker.stop();
        }
    }

    /** Serves the text at /data on localhost; gives the server's address. */
    String serve(String text) throws Exception {
        // Port 0 takes a free loopback port, and the URL uses the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/data", exchange -> {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/data";
    }

    /** JSON written with single quotes. */
    static String json(String text) {
        // Every single quote becomes a double quote, so values written this way cannot contain an
        // apostrophe.
        return text.replace('\'', '"');
    }

    /** A tracker with three issues (two of project DEMO), linked as application link "tracker". */
    void linkTracker() throws Exception {
        Path folder = Files.createDirectories(home.resolve("tracker"));
        // Two issues belong to project DEMO, so "project = DEMO" matches two of them. DEMO-1's
        // summary holds angle brackets to check escaping, and its created date and
        // customfield_10001 option feed the Created and Colour columns.
        Files.writeString(folder.resolve("issues.json"), json("[{'key': 'DEMO-1', 'fields': {'summary': 'Fix <login>', 'status': {'name': 'Done', 'statusCategory': {'key': 'done'}},"
                + " 'created': '2024-01-05T10:00:00.000+0000', 'customfield_10001': {'value': 'Red'}}},"
                + " {'key': 'DEMO-2', 'fields': {'summary': 'Add export', 'status': {'name': 'Open', 'statusCategory': {'key': 'new'}}}},"
                + " {'key': 'OTHER-1', 'fields': {'summary': 'Elsewhere'}}]"));
        // Describes customfield_10001 as a custom select field named Colour.
        Files.writeString(folder.resolve("fields.json"), json("[{'id': 'customfield_10001', 'name': 'Colour', 'custom': true,"
                + " 'schema': {'type': 'option', 'custom': 'com.atlassian.jira.plugin.system.customfieldtypes:select'}}]"));
        tracker = new IssueTracker(folder).start(0);
        URI url = URI.create(tracker.getUrl());
        StandIn.service(ApplicationLinkService.class).addApplicationLink(new ApplicationLink("tracker", "Tracker", url, url));
    }

    Page pageWithAttachments() throws Exception {
        Page page = PluginHost.contextPage();
        HostStore.storeAttachment(page, "a.txt", "aaa".getBytes(StandardCharsets.UTF_8));
        HostStore.storeAttachment(page, "b.png", "bb".getBytes(StandardCharsets.UTF_8));
        HostStore.storeAttachment(page, "c.txt", "c".getBytes(StandardCharsets.UTF_8));
        // A properties file beside a.txt in the DEMO space's Home folder gives that attachment the
        // labels draft and final, a comment and a creator; the other two attachments get none.
        Files.writeString(home.resolve("spaces/DEMO/Home/.a.txt.properties"), "labels=draft,final\ncomment=first cut\ncreator=bob\n");
        return page;
    }

    @Test
    void unlicensedMacroRefuses() {
        // With a null license, every macro call must fail with a message starting "Unlicensed".
        StandIn.service(PluginLicenseManager.class).setLicense(null);
        MacroExecutionException e = assertThrows(MacroExecutionException.class, () -> host.macro("csv", Map.of(), "a,b", false));
        assertTrue(e.getMessage().startsWith("Unlicensed"), e.getMessage());
    }

    @Test
    void csvFromBodyAttachmentAndUrl() throws Exception {
        // With a semicolon delimiter and single quotes, the quoted 7;8 stays a single cell; the
        // script parameter ^more.csv names this attachment.
        HostStore.storeAttachment(PluginHost.contextPage(), "more.csv", "carl;'7;8'\n".getBytes(StandardCharsets.UTF_8));
        String html = host.macro("csv", Map.of("delimiter", ";", "quote", "single", "script", "^more.csv", "url", serve("dora;9\n"), "id", "scores"),
                "Name;Score\namy;5\n", false);
        assertTrue(html.contains("<table id=\"scores\""), html);
        assertTrue(html.contains("<th class=\"confluenceTh\">Name</th><th class=\"confluenceTh\">Score</th>"), html);
        assertTrue(html.contains("<td class=\"confluenceTd\">carl</td><td class=\"confluenceTd\">7;8</td>"), html);
        // Rows appear in the order body, then attachment, then URL.
        assertTrue(html.indexOf(">amy<") < html.indexOf(">carl<") && html.indexOf(">carl<") < html.indexOf(">dora<"), html);
        // The id parameter serves both as the table's id and as the argument to customTable.
        assertTrue(html.contains("customTable('scores'"), html);
    }

    @Test
    void csvRefusesPipeDelimiterButSplitsAtPipeSpelledOut() throws Exception {
        // A literal pipe delimiter is refused with a message that mentions pipe, while the word
        // "pipe" is accepted and splits at |; heading 0 makes the first line a data row.
        MacroExecutionException e = assertThrows(MacroExecutionException.class, () -> host.macro("csv", Map.of("delimiter", "|"), "a|b", false));
        assertTrue(e.getMessage().contains("pipe"), e.getMessage());
        String html = host.macro("csv", Map.of("delimiter", "pipe", "heading", "0"), "Ship|Crew\n", false);
        assertTrue(html.contains("<td class=\"confluenceTd\">Ship</td><td class=\"confluenceTd\">Crew</td>"), html);
    }

    @Test
    void legacyCsvReachesTheSameTable() throws Exception {
        // The final argument true renders the legacy form of the macro, which must give the same
        // cells.
        String html = host.macro("csv", Map.of("heading", "0"), "x,y\n", true);
        assertTrue(html.contains("<td class=\"confluenceTd\">x</td><td class=\"confluenceTd\">y</td>"), html);
    }

    @Test
    void jsonTableFromUrlOneTablePerPath() throws Exception {
        // The served JSON is wrapped in a show(...) call with a trailing semicolon. Paths $.people
        // and $.team give two tables whose ids are taken in the same order, sortpaths age puts the
        // entry aged 7 before the one aged 41, and the nested home.city becomes a Home.city
        // column.
        String url = serve(json("show({'team': {'name': 'core'}, 'people': [{'name': 'bob', 'age': 41, 'home': {'city': 'Oslo'}}, {'name': 'amy', 'age': 7}]});"));
        String html = host.macro("json-table", Map.of("url", url, "paths", "$.people,$.team", "sortpaths", "age", "id", "people,team"), "", false);
        assertTrue(html.contains("<th class=\"confluenceTh\">Name</th><th class=\"confluenceTh\">Age</th><th class=\"confluenceTh\">Home.city</th>"), html);
        assertTrue(html.indexOf(">amy<") < html.indexOf(">bob<") && html.contains(">Oslo<"), html);
        assertTrue(html.contains("customTable('people'") && html.contains("customTable('team'") && html.contains(">core<"), html);
    }

    @Test
    void jsonTableReportsUnknownPath() {
        // A path missing from the body's JSON fails with a message that names the path.
        MacroExecutionException e = assertThrows(MacroExecutionException.class,
                () -> host.macro("json-table", Map.of("paths", "$.missing"), "{\"present\": 1}", false));
        assertTrue(e.getMessage().startsWith("Error parsing JSON.") && e.getMessage().contains("missing"), e.getMessage());
    }

    @Test
    void jqlTableShowsIssuesOfLinkedTracker() throws Exception {
        linkTracker();
        // ORDER BY key DESC puts DEMO-2 before DEMO-1, and columns lists id:heading pairs.
        String html = host.macro("jql-table", Map.of("jiraApplinks", "tracker", "jiraAdvanceSearch", "project = DEMO ORDER BY key DESC",
                "columns", "key:Key,summary:Summary,status:Status,created:Created,customfield_10001:Colour"), "", false);
        assertTrue(html.contains("<th class=\"confluenceTh\">Key</th><th class=\"confluenceTh\">Summary</th><th class=\"confluenceTh\">Status</th>"), html);
        assertTrue(html.indexOf(">DEMO-2</a>") < html.indexOf(">DEMO-1</a>") && !html.contains("OTHER-1"), html);
        // The summary is escaped inside its link, status Done in category done shows as a success
        // lozenge, the created timestamp renders as Jan 05, 2024, and the select option renders as
        // its value Red.
        assertTrue(html.contains(">Fix &lt;login&gt;</a>") && html.contains("aui-lozenge-success\">Done<") && html.contains(">Jan 05, 2024<")
                && html.contains(">Red<"), html);
        // The footer link counts the matched issues: 2.
        assertTrue(html.contains(">2 issues</a>"), html);
    }

    @Test
    void jqlTableReportsFailedTrackerRequest() throws Exception {
        linkTracker();
        // The query "nofield = 1" is expected to be rejected by the tracker, and the macro reports
        // it with a fixed message.
        MacroExecutionException e = assertThrows(MacroExecutionException.class,
                () -> host.macro("jql-table", Map.of("jiraApplinks", "tracker", "jiraAdvanceSearch", "nofield = 1"), "", false));
        assertEquals("The issue tracker did not answer the query. Check the JQL query and the application link.", e.getMessage());
    }

    @Test
    void tablePlusRebuildsTablesOfItsBody() throws Exception {
        // Each columnStyles entry becomes one col element, and the rowStyles entries go to the
        // data rows in order while the header row gets none; the second table keeps its own id.
        String html = host.macro("table-plus", Map.of("id", "first", "columnStyles", "width:40%,color:red", "rowStyles", "background:#eee,background:#fff"),
                "<p>x</p><table><tbody><tr><th>A</th></tr><tr><td>1</td></tr><tr><td>2</td></tr></tbody></table><table id=\"second\"><tr><td>z</td></tr></table>",
                false);
        assertTrue(html.startsWith("<p>x</p><table id=\"first\" class=\"confluenceTable\"><colgroup><col style=\"width:40%\"/><col style=\"color:red\"/></colgroup>"), html);
        assertTrue(html.contains("<tr><th>A</th></tr><tr style=\"background:#eee\"><td>1</td></tr><tr style=\"background:#fff\"><td>2</td></tr>"), html);
        assertTrue(html.contains("customTable('first'") && html.contains("customTable('second'"), html);
    }

    @Test
    void attachmentTableFiltersByLabelAndName() throws Exception {
        pageWithAttachments();
        // Only a.txt carries the label draft and matches .*\.txt; c.txt matches the name but has
        // no labels, and b.png matches neither.
        String html = host.macro("attachment-table", Map.of("labelregex", "draft", "attachmentregex", ".*\\.txt", "columns", "file,size,creator,comment"), "", false);
        assertTrue(html.contains("<th class=\"confluenceTh\">File</th><th class=\"confluenceTh\">Size</th>"), html);
        // a.txt is 3 bytes long, and its creator and comment come from the properties file.
        assertTrue(html.contains("<a href=\"/download/attachments/1001/a.txt\">a.txt</a></td><td class=\"confluenceTd\">3</td><td class=\"confluenceTd\">bob</td><td class=\"confluenceTd\">first cut<"), html);
        assertFalse(html.contains("b.png") || html.contains("c.txt"), html);
    }

    @Test
    void attachmentTableStopsAtItsLimit() throws Exception {
        pageWithAttachments();
        // A limit of 2 keeps the first two attachments in stored order and adds the notice.
        String html = host.macro("attachment-table", Map.of("limit", "2", "columns", "file"), "", false);
        assertTrue(html.contains("a.txt") && html.contains("b.png") && !html.contains("c.txt"), html);
        assertTrue(html.contains("Only the first 2 attachments are shown."), html);
    }
}
