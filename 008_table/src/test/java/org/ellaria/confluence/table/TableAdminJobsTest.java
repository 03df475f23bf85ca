/*
 * Exercises the administration side of the table plugin end to end through PluginHost: the
 * settings form, the REST resource for connection profiles, field lookup over an application link,
 * the scheduled attachment-count job, migration of macros when a page is stored, and cloud
 * migration data. Each test starts from StandIn.reset, a fresh temporary home and a licensed host
 * with default settings. tearDown restores the defaults as the administrator and stops any local
 * HTTP server, so no test sees another's settings, profiles or user. Tests that need a remote
 * source call serveWithPassword first and pass its URL into a profile or a macro parameter, so
 * rows come back only when the macro's request carries the right basic authentication.
 */
package org.ellaria.confluence.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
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

import javax.ws.rs.core.Response;

import org.ellaria.confluence.scriptutil.EncryptDecryptHelper;
import org.ellaria.stubs.HostStore;
import org.ellaria.stubs.IssueTracker;
import org.ellaria.stubs.PluginHost;
import org.ellaria.stubs.StandIn;
import org.ellaria.stubs.StandInUser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TableAdminJobsTest {

    /**
     * JSON body for the profiles REST calls, where %s takes the server URL. The name "data" is
     * what the later GET, PUT and DELETE calls and the csv macro's profile parameter refer to, and
     * the plain password here is what the stored-form check must not find.
     */
    static final String PROFILE = "{\"profileName\": \"data\", \"profileType\": \"URL\", \"url\": \"%s\", \"user\": \"amy\", \"password\": \"s3cret\"}";

    /**
     * JUnit creates a new directory for each test, and setUp hands it to the host as standin.home.
     */
    @TempDir
    Path home;

    PluginHost host;
    HttpServer server;

    @BeforeEach
    void setUp() throws Exception {
        // Services left over from the previous test are cleared, and the home property is set
        // before the host is loaded.
        StandIn.reset();
        System.setProperty("standin.home", home.toString());
        host = PluginHost.load();
        // Macros need a license: TableMacrosTest shows that a null license makes them fail with an
        // Unlicensed message.
        StandIn.service(PluginLicenseManager.class).setLicense(new PluginLicense(null));
        // Every test starts from the default settings and no stored profiles.
        host.action("restoredefaults", null, Map.of());
    }

    @AfterEach
    void tearDown() throws Exception {
        // A test may have switched the thread's user to a non-administrator, so the user is set
        // back to ADMIN before the defaults are restored.
        AuthenticatedUserThreadLocal.set(StandInUser.ADMIN);
        host.action("restoredefaults", null, Map.of());
        // Only tests that called serveWithPassword have a server; stop(0) closes it without
        // waiting.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves CSV at /data on localhost, to a request with the basic authentication of amy:s3cret only. */
    String serveWithPassword() throws Exception {
        // Port 0 takes a free port on the loopback address, and the returned URL is built from the
        // port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/data", exchange -> {
            // The expected header is built exactly as a client encodes basic authentication, so a
            // missing or different Authorization header gets 401.
            String expected = "Basic " + java.util.Base64.getEncoder().encodeToString("amy:s3cret".getBytes(StandardCharsets.UTF_8));
            byte[] bytes = "Who,What\namy,secret data\n".getBytes(StandardCharsets.UTF_8);
            boolean allowed = expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
            // A length of -1 tells HttpServer that the 401 answer has no body.
            exchange.sendResponseHeaders(allowed ? 200 : 401, allowed ? bytes.length : -1);
            exchange.getResponseBody().write(allowed ? bytes : new byte[0]);
            exchange.close();
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/data";
    }

    @Test
    void settingsScreenSavesWhatTheMacrosRead() throws Exception {
        // Saves JavaScript off and an attachment limit of 1, then checks that the returned form
        // shows both values and that the admin section and item are visible.
        String view = host.action("doconfigure", null, Map.of("allowJavascript", "false", "maximumAttachment", "1"));
        assertTrue(view.contains("<option value=\"false\" selected>off</option></select></p>\n<p>Warn"), view);
        assertTrue(view.contains("name=\"maximumAttachment\" value=\"1\""), view);
        assertEquals(Map.of("web-section table-admin-section", true, "web-item table-configure", true), host.webItems());

        // Two attachments against a limit of 1, so the table may show only the first one, together
        // with the limit notice.
        HostStore.storeAttachment(PluginHost.contextPage(), "a.txt", new byte[1]);
        HostStore.storeAttachment(PluginHost.contextPage(), "b.txt", new byte[1]);
        String table = host.macro("attachment-table", Map.of("columns", "file"), "", false);
        assertTrue(table.contains("a.txt") && !table.contains("b.txt") && table.contains("Only the first 1 attachments are shown."), table);
        // disableantixss asks for raw HTML, but with JavaScript off the bold tag survives, the
        // script is dropped and a notice gives the reason.
        String csv = host.macro("csv", Map.of("disableantixss", "true"), "A\n<b>bold</b><script>alert(1)</script>\n", false);
        assertTrue(csv.contains("<b>bold</b>") && !csv.contains("alert(1)") && csv.contains("the global settings do not allow JavaScript"), csv);

        // After the defaults are restored, the REST resource reports 1000 again, so the form and
        // the REST resource read the same stored setting.
        host.action("restoredefaults", null, Map.of());
        assertEquals("1000", PluginHost.entity(host.rest("GET", "/rest/table/1.0/getMaxAttachments", null)));
    }

    @Test
    void aLaterRunShowsTheFormAndSavesOverTheStoredSettings() throws Exception {
        // Two runs, each showing the configure form and then posting doconfigure, with
        // StandIn.reset between them; the second value, 9, must be the one that is kept.
        PluginHost.run("action", "configure", ";", "action", "POST", "doconfigure", "maximumAttachment=5");
        StandIn.reset();
        PluginHost.run("action", "configure", ";", "action", "POST", "doconfigure", "maximumAttachment=9");
        // PluginHost.current gives the host of the last run, whose REST resource must report 9 and
        // not 5.
        host = PluginHost.current();
        assertEquals("9", PluginHost.entity(host.rest("GET", "/rest/table/1.0/getMaxAttachments", null)));
    }

    @Test
    void profilesOverRestAreUsedByMacros() throws Exception {
        // The profile's URL points at the password-protected server, so the macro below gets rows
        // only if the stored password decrypts back correctly.
        String url = serveWithPassword();
        assertEquals(200, host.rest("POST", "/rest/table/1.0/profiles", String.format(PROFILE, url)).getStatus());
        assertEquals("[\"data\"]", PluginHost.entity(host.rest("GET", "/getprofiles", null)));
        // Reads the raw map stored in Bandana under the profile key; the entry for "data" may hold
        // the password only in encrypted form.
        @SuppressWarnings("unchecked")
        String stored = ((Map<String, String>) StandIn.service(BandanaManager.class).getValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.table.profile")).get("data");
        assertFalse(stored.contains("s3cret"), stored);

        String html = host.macro("csv", Map.of("profile", "data"), "", false);
        assertTrue(html.contains("<td class=\"confluenceTd\">amy</td><td class=\"confluenceTd\">secret data</td>"), html);

        // A PUT under the old name with a body that names "renamed" replaces the entry, so the
        // list then holds only the new name, and the DELETE empties it.
        assertEquals(200, host.rest("PUT", "/profiles/data", String.format(PROFILE, url).replace("\"data\"", "\"renamed\"")).getStatus());
        assertEquals("[\"renamed\"]", PluginHost.entity(host.rest("GET", "/getprofiles", null)));
        assertEquals(200, host.rest("DELETE", "/profiles/renamed", null).getStatus());
        assertEquals("[]", PluginHost.entity(host.rest("GET", "/getprofiles", null)));
    }

    @Test
    void csvSendsItsOwnUserAndPasswordAlsoOnceStoredTwice() throws Exception {
        String url = serveWithPassword();
        // The user and password are given directly as macro parameters, without a profile.
        String html = host.macro("csv", Map.of("url", url, "user", "amy", "password", "s3cret"), "", false);
        assertTrue(html.contains("<td class=\"confluenceTd\">amy</td><td class=\"confluenceTd\">secret data</td>"), html);

        // The first stored body is fed back into a second store, so the password parameter passes
        // through page storage twice; the value extracted afterwards must still authenticate
        // against the server.
        String page = "<ac:structured-macro ac:name=\"csv\"><ac:parameter ac:name=\"password\">s3cret</ac:parameter></ac:structured-macro>";
        // The regex keeps only the text of the password parameter.
        String password = host.store("DEMO:Notes", host.store("DEMO:Notes", page)).replaceAll(".*ac:name=\"password\">([^<]*)<.*", "$1");
        html = host.macro("csv", Map.of("url", url, "user", "amy", "password", password), "", false);
        assertTrue(html.contains("<td class=\"confluenceTd\">amy</td><td class=\"confluenceTd\">secret data</td>"), html);
    }

    @Test
    void nonAdministratorMayNotChangeProfiles() throws Exception {
        // A user without administrator rights gets 403 for both changing calls, and the list stays
        // empty; tearDown switches the thread back to ADMIN.
        AuthenticatedUserThreadLocal.set(new StandInUser("bob", false));
        assertEquals(403, host.rest("POST", "/profiles", String.format(PROFILE, "http://localhost/x")).getStatus());
        assertEquals(403, host.rest("DELETE", "/profiles/data", null).getStatus());
        assertEquals("[]", PluginHost.entity(host.rest("GET", "/getprofiles", null)));
    }

    @Test
    void fieldsComeFromTheLinkedTracker() throws Exception {
        // The IssueTracker serves the fields.json written here, and the application link with id
        // "tracker" points at it, so /fields?appId=tracker can reach it.
        Path folder = Files.createDirectories(home.resolve("tracker"));
        Files.writeString(folder.resolve("fields.json"), "[{\"id\": \"summary\", \"name\": \"Summary\"}, {\"id\": \"customfield_1\", \"name\": \"Colour\"}]");
        IssueTracker tracker = new IssueTracker(folder).start(0);
        try {
            URI url = URI.create(tracker.getUrl());
            StandIn.service(ApplicationLinkService.class).addApplicationLink(new ApplicationLink("tracker", "Tracker", url, url));
            String fields = PluginHost.entity(host.rest("GET", "/fields?appId=tracker", null));
            // The answer maps each field id to its display name.
            assertTrue(fields.contains("\"summary\":\"Summary\"") && fields.contains("\"customfield_1\":\"Colour\""), fields);
        } finally {
            // The tracker is a local variable rather than a field tearDown knows about, so it is
            // stopped in finally.
            tracker.stop();
        }
    }

    @Test
    void fieldsOfAnUnknownApplicationAreNoContent() throws Exception {
        // An application id with no link gives 204 No Content, not an error.
        Response response = host.rest("GET", "/fields?appId=nosuch", null);
        assertEquals(204, response.getStatus());
    }

    @Test
    void attachmentCountJobRunsWhenThePluginIsEnabled() throws Exception {
        // The count starts at 0; then attachments are stored on pages in two different spaces.
        assertEquals("0", PluginHost.entity(host.rest("GET", "/getNoOfInstanceAttachments", null)));
        HostStore.storeAttachment(PluginHost.contextPage(), "a.txt", new byte[1]);
        HostStore.storeAttachment(HostStore.storePage("OTHER", "Page", ""), "b.txt", new byte[1]);
        // Loading the host again is expected to run the scheduled job, whose last run must have
        // succeeded and counted both attachments.
        host = PluginHost.load();
        assertEquals(JobRunnerResponse.RunOutcome.SUCCESS, StandIn.service(SchedulerService.class).getLastRun("instanceAttachmentSchedulerJob").getRunOutcome());
        assertEquals("2", PluginHost.entity(host.rest("GET", "/getNoOfInstanceAttachments", null)));
    }

    @Test
    void storingAPageMigratesMacrosAndEncryptsPasswords() throws Exception {
        // Three macros in one body: attachment-table with the old page parameter, table-plus with
        // a plain-text wiki body, and csv with a plain password.
        String stored = host.store("DEMO:Notes", "<ac:structured-macro ac:name=\"attachment-table\"><ac:parameter ac:name=\"page\">DEMO:Files</ac:parameter>"
                + "</ac:structured-macro><ac:structured-macro ac:name=\"table-plus\"><ac:plain-text-body><![CDATA[|| A ||]]></ac:plain-text-body></ac:structured-macro>"
                + "<ac:structured-macro ac:name=\"csv\"><ac:parameter ac:name=\"password\">s3cret</ac:parameter></ac:structured-macro>");
        // The page parameter becomes an attachmentPage link to the page titled Files in space
        // DEMO, and the macro is marked with schema version 2.
        assertTrue(stored.startsWith("<ac:structured-macro ac:name=\"attachment-table\" ac:schema-version=\"2\"><ac:parameter ac:name=\"attachmentPage\">"
                + "<ac:link><ri:page ri:content-title=\"Files\" ri:space-key=\"DEMO\"/></ac:link></ac:parameter></ac:structured-macro>"), stored);
        // The plain-text body of table-plus becomes a rich-text paragraph.
        assertTrue(stored.contains("<ac:rich-text-body><p>|| A ||</p></ac:rich-text-body>"), stored);
        String password = stored.replaceAll(".*ac:name=\"password\">([^<]*)<.*", "$1");
        // The stored password must decrypt to the plain value it started from.
        assertEquals("s3cret", EncryptDecryptHelper.decryptText(password));
        // What store returns must be exactly the body the page now holds.
        assertEquals(stored, HostStore.page("DEMO", "Notes").getBodyAsString());
    }

    @Test
    void migrationOfAttachmentTableWithoutPageKeepsItsParameters() throws Exception {
        // With no page parameter, the migration only adds schema version 2 and keeps the columns
        // parameter unchanged.
        String stored = host.store("DEMO:Notes", "<ac:structured-macro ac:name=\"attachment-table\"><ac:parameter ac:name=\"columns\">file</ac:parameter></ac:structured-macro>");
        assertEquals("<ac:structured-macro ac:name=\"attachment-table\" ac:schema-version=\"2\"><ac:parameter ac:name=\"columns\">file</ac:parameter></ac:structured-macro>", stored);
    }

    @Test
    void cloudMigrationCarriesSettingsAndProfiles() throws Exception {
        // Turns JavaScript off and stores a profile, then reads the migration data under the
        // plugin's key.
        host.action("doconfigure", null, Map.of("allowJavascript", "false"));
        host.rest("POST", "/profiles", String.format(PROFILE, "http://localhost/x"));
        String data = host.cloudMigration().get("org.ellaria.confluence.table");
        // Settings appear as on/off strings, and sendStatistics keeps its default value of on.
        assertTrue(data.contains("\"allowJavascript\":\"off\"") && data.contains("\"sendStatistics\":\"on\""), data);
        // The profile sits inside the data as escaped JSON and carries the password in plain,
        // decrypted form.
        assertTrue(data.contains("\\\"user\\\":\\\"amy\\\"") && data.contains("\\\"password\\\":\\\"s3cret\\\""), data);
    }
}
