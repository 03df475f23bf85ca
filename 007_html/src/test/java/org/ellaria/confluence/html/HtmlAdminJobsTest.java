/*
 * Drives the plug-in end to end through a loaded PluginHost: admin actions, REST calls, macro
 * runs, servlet requests, listener events and the cloud migration. Results are checked through the
 * Bandana settings, the ActiveObjects store, the analytics collector and files under a temporary
 * home. Each test starts from a reset StandIn state and a freshly loaded host with a license set,
 * so the install and licensed events are already posted before the test body runs. The local HTTP
 * server is kept in a field so tearDown can stop it, and tearDown also puts the administrator back
 * as the thread's user.
 */
package org.ellaria.confluence.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.ellaria.confluence.html.ao.entity.ProfileEntity;
import org.ellaria.stubs.AnalyticsCollector;
import org.ellaria.stubs.HostStore;
import org.ellaria.stubs.PluginHost;
import org.ellaria.stubs.StandIn;
import org.ellaria.stubs.StandInHttp;
import org.ellaria.stubs.StandInUser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin screen, profiles over REST, the iframe servlet, the listeners and the cloud migration, as the host joins them. */
class HtmlAdminJobsTest {

	/**
	 * JSON body for a new profile; %s receives the URL the profile points at, and the user and
	 * password match what serveToBob's handler expects.
	 */
	static final String PROFILE = "{\"profileName\":\"intranet\",\"url\":\"%s\",\"profileType\":\"url\",\"user\":\"bob\",\"password\":\"secret\"}";

	/**
	 * JUnit gives each test a fresh directory; setUp publishes it as standin.home, where the tests
	 * expect the temp and templates folders.
	 */
	@TempDir
	Path home;

	PluginHost host;
	/**
	 * Set only by serveToBob and otherwise null, which is why tearDown checks it before stopping.
	 */
	HttpServer server;

	@BeforeEach
	void setUp() throws Exception {
		// The property must be set before the reset and the load, so the loaded host works in this
		// test's directory.
		System.setProperty("standin.home", home.toString());
		StandIn.reset();
		host = PluginHost.load();
		// Setting a license after the load posts the licensed event, so every test begins with
		// install followed by licensed in the event list.
		StandIn.service(PluginLicenseManager.class).setLicense(new PluginLicense(null));
	}

	@AfterEach
	void tearDown() {
		// onlyAnAdministratorChangesProfilesAndNamesStayUnique switches the thread to a non-admin
		// user; without this reset that user would stay on the thread for the next test.
		AuthenticatedUserThreadLocal.set(StandInUser.ADMIN);
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Splits each argument at its first '=', so a value may itself contain '='; for example
	 * "script=#a=b" gives key script and value #a=b. An argument with no '=' makes indexOf return
	 * -1 and substring throw.
	 */
	static Map<String, String> parameters(String... params) {
		Map<String, String> map = new HashMap<>();
		for (String param : params) {
			map.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
		}
		return map;
	}

	/**
	 * Reads the same global context the admin action writes; null when the key was never saved or
	 * has been removed.
	 */
	static Object setting(String key) {
		return StandIn.service(BandanaManager.class).getValue(new ConfluenceBandanaContext(), key);
	}

	/**
	 * Keeps only the event names, in posting order, dropping their payloads.
	 */
	static List<String> events() {
		return StandIn.service(AnalyticsCollector.class).events().stream().map(Map.Entry::getKey).collect(Collectors.toList());
	}

	/** A local server answering /page.html only to bob's basic authentication; its base URL. */
	String serveToBob() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address; the returned URL reads
		// that port back from the bound address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/page.html", exchange -> {
			String expected = "Basic " + Base64.getEncoder().encodeToString("bob:secret".getBytes(StandardCharsets.UTF_8));
			byte[] data = "<i>for bob</i>".getBytes(StandardCharsets.UTF_8);
			// A request without exactly the expected basic credentials gets status 401, so the
			// macro's output only matches when the profile's user and password were sent.
			exchange.sendResponseHeaders(expected.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 200 : 401, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	@Test
	void savedSettingsAreShownAndReadByTheMacros() throws Exception {
		// confirm=true marks the save as coming from the form; without it nothing is stored, as
		// the next test shows.
		String view = host.action("POST", "doconfigure", null, parameters("confirm=true", "allowJavascript=off", "blacklistDomains=on",
				"blacklistDomainValues=192.0.2.7", "disableSecureProcessing=on"));
		assertTrue(view.contains("Settings saved."), view);
		assertTrue(view.contains("value=\"192.0.2.7\""), view);
		assertEquals("off", setting(Constants.DB_ALLOW_JAVASCRIPT));
		// With JavaScript off, the script element is removed from the rendered body.
		assertEquals("<b>Hi</b>", host.macro("html-bobswift", new HashMap<>(), "<b>Hi</b><script>steal()</script>", false));
		// The address is on the saved block list, so the macro refuses the URL.
		MacroExecutionException e = assertThrows(MacroExecutionException.class,
				() -> host.macro("html-bobswift", parameters("script=#http://192.0.2.7/page.html"), "", false));
		assertTrue(e.getMessage().contains("blocked"), e.getMessage());

		// Restoring defaults removes the stored keys rather than writing default values, so the
		// read gives null while the form still shows on as the default.
		host.action("POST", "restoredefaults", null, new HashMap<>());
		assertEquals(null, setting("org.ellaria.confluence.html.disableSecureProcessing"));
		assertTrue(host.action("configure", null, new HashMap<>()).contains("name=\"disableSecureProcessing\" value=\"on\"/>"));
		assertTrue(host.action("display", null, new HashMap<>()).contains("configure.action"));
		// Each admin web section and item is reported visible to the current administrator.
		assertEquals(Map.of("web-section html-admin-section", true, "web-item html-configure", true, "web-item html-migrate", true), host.webItems());
	}

	@Test
	void aSaveWithoutConfirmationOrByGetOrWithABadAddressStoresNothing() throws Exception {
		// Without confirm=true the save is refused with a hint at an expired login, and a GET is
		// refused even with it.
		assertTrue(host.action("POST", "doconfigure", null, parameters("allowJavascript=off")).contains("login may have expired"));
		assertTrue(host.action("GET", "doconfigure", null, parameters("confirm=true", "allowJavascript=off")).contains("only through the form"));
		assertEquals(null, setting(Constants.DB_ALLOW_JAVASCRIPT));
		// 300 is above 255, the largest value of an IPv4 octet, so the whole save is rejected and
		// the list is not stored.
		String view = host.action("POST", "doconfigure", null, parameters("confirm=true", "blacklistDomains=on", "blacklistDomainValues=10.0.0.300"));
		assertTrue(view.contains("Not a valid IP address or range: 10.0.0.300"), view);
		assertEquals(null, setting("org.ellaria.confluence.html.blacklistDomainValues"));
	}

	@Test
	void profilesAreStoredWithEncryptedSecretsAndUsedByTheMacro() throws Exception {
		String url = serveToBob();
		assertEquals(200, host.rest("POST", "/rest/html/1.0/profiles", String.format(PROFILE, url)).getStatus());
		// The stored password differs from the plain text that was posted.
		ProfileEntity stored = StandIn.service(ActiveObjects.class).find(ProfileEntity.class)[0];
		assertNotEquals("secret", stored.getPassword());
		// The profiles offered to the html macro come back as a JSON array of names.
		assertEquals("[\"intranet\"]", PluginHost.entity(host.rest("GET", "/rest/html/1.0/macroprofiles?macroName=html", null)));
		assertTrue(host.action("configure", null, new HashMap<>()).contains("<td>intranet</td><td>url</td>"));
		// The script path is resolved against the profile's URL and fetched with its credentials;
		// getting the 200 body shows they were sent.
		assertEquals("<i>for bob</i>", host.macro("html-bobswift", parameters("profile=intranet", "script=#/page.html"), "", false));

		// a blank password keeps the stored one
		String edited = "{\"profileName\":\"intranet\",\"url\":\"" + url + "/\",\"user\":\"bob\",\"password\":\"\"}";
		assertEquals(200, host.rest("PUT", "/rest/html/1.0/profiles/intranet", edited).getStatus());
		// The edited URL now ends in a slash and the path has none, so the join still yields the
		// same /page.html address.
		assertEquals("<i>for bob</i>", host.macro("html-bobswift", parameters("profile=intranet", "script=#page.html"), "", false));
		assertEquals(200, host.rest("DELETE", "/rest/html/1.0/profiles/intranet", null).getStatus());
		assertEquals("[]", PluginHost.entity(host.rest("GET", "/rest/html/1.0/macroprofiles", null)));
		// containsAll rather than equality, since the events posted at load and on licensing are
		// in the list too.
		assertTrue(events().containsAll(List.of("profile", "install")), events().toString());
	}

	@Test
	void onlyAnAdministratorChangesProfilesAndNamesStayUnique() throws Exception {
		String profile = String.format(PROFILE, "http://localhost/");
		assertEquals(200, host.rest("POST", "/rest/html/1.0/profiles", profile).getStatus());
		// Only the letter case differs, yet the name counts as a duplicate.
		Response duplicate = host.rest("POST", "/rest/html/1.0/profiles", profile.replace("intranet", "INTRANET"));
		assertEquals(400, duplicate.getStatus());
		assertEquals("A profile with the same name already exists.", PluginHost.entity(duplicate));
		// A non-admin user for the rest of this test; tearDown restores the administrator.
		AuthenticatedUserThreadLocal.set(new StandInUser("bob", false));
		assertEquals(403, host.rest("POST", "/rest/html/1.0/profiles", profile.replace("intranet", "other")).getStatus());
		assertEquals(403, host.rest("DELETE", "/rest/html/1.0/profiles/intranet", null).getStatus());
		// Neither the duplicate nor the refused requests added an entity.
		assertEquals(1, StandIn.service(ActiveObjects.class).find(ProfileEntity.class).length);
	}

	@Test
	void theServletServesWhatTheMacroWroteForItsIframeOnce() throws Exception {
		// clean=false makes the macro write the body to a temporary file and return an iframe
		// whose src points at the download servlet.
		String iframe = host.macro("html-bobswift", parameters("clean=false"), "<p>framed</p>", false);
		// Pulls the fileKey query value out of the iframe's src attribute.
		String key = iframe.replaceAll(".*fileKey=([^\"]*)\".*", "$1");
		StandInHttp.Response response = host.servlet("GET", "/plugins/servlet/htmlMacroDownloadResource?fileKey=" + key, new HashMap<>());
		assertEquals("<p>framed</p>", response.getText());
		// After the first download the temporary file no longer exists.
		assertFalse(Files.exists(home.resolve("temp/html_iframe" + key + ".txt")));
		// A key containing ../ is answered with 400.
		assertEquals(400, host.servlet("GET", "/plugins/servlet/htmlMacroDownloadResource?fileKey=../ids", new HashMap<>()).getStatus());
	}

	@Test
	void theListenersAndTheUpgradeTaskPostTheirEvents() throws Exception {
		// Only the events from setUp so far: the load's install, then the license's licensed.
		assertEquals(List.of("install", "licensed"), events());
		// A value under the older key, without the html segment, for the upgrade task to find.
		StandIn.service(BandanaManager.class).setValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.sendStatistics", "on");
		// Clearing the recorded build makes the next load run the upgrade task again.
		HostStore.setSetting(null, "standin.upgrade.build:" + host.getPluginKey(), null);
		StandIn.reset();
		host = PluginHost.load();
		// the old key moved to the plug-in's own, after the upgrade task posted the settings it found
		assertEquals("on", setting(Constants.DB_SEND_STATISTICS));
		assertEquals(null, setting("org.ellaria.confluence.sendStatistics"));
		// No licensed event this time, because this reload sets no license.
		assertEquals(List.of("install"), events());

		// Runs the upgrade task once more; with the setting now under the plug-in's own key it
		// posts globalconfig ahead of install.
		HostStore.setSetting(null, "standin.upgrade.build:" + host.getPluginKey(), null);
		StandIn.reset();
		host = PluginHost.load();
		assertEquals(List.of("globalconfig", "install"), events());

		String page = "<ac:structured-macro ac:name=\"html\"><ac:parameter ac:name=\"script\">#http://localhost/x</ac:parameter></ac:structured-macro>"
				+ "<ac:structured-macro ac:name=\"code\"/>";
		// Storing a page that uses the html macro adds one macro event, before the licensed event
		// of the next line.
		host.store("DEMO:New", page);
		StandIn.service(PluginLicenseManager.class).setLicense(new PluginLicense(null));
		List<Map.Entry<String, String>> posted = StandIn.service(AnalyticsCollector.class).events();
		assertEquals(List.of("globalconfig", "install", "macro", "licensed"), events());
		// The macro event's payload gives the script parameter by its kind, url, not by its value.
		assertTrue(posted.get(2).getValue().contains("\"macroParams\":{\"script\":\"url\"}"), posted.get(2).getValue());
	}

	@Test
	void aCloudMigrationWritesTheSettingsAndProfiles() throws Exception {
		// A profile and a setting are created first so the migration has both to write.
		host.rest("POST", "/rest/html/1.0/profiles", String.format(PROFILE, "http://localhost/"));
		host.action("POST", "doconfigure", null, parameters("confirm=true", "allowJavascript=off"));
		// The migration output is keyed by the plug-in's key.
		String written = host.cloudMigration().get("org.ellaria.confluence.html");
		assertTrue(written.contains("\"allowJavaScript\":\"off\""), written);
		// The profiles sit as a JSON string inside the settings JSON, hence the escaped quotes,
		// and the password appears decrypted.
		assertTrue(written.contains("\\\"intranet\\\":{\\\"user\\\":\\\"bob\\\",\\\"url\\\":\\\"http://localhost/\\\",\\\"type\\\":\\\"url\\\",\\\"password\\\":\\\"secret\\\"}"), written);
	}

	@Test
	void theMigrationRenamesTheHtmlMacroInPagesAndTemplatesAndTheScreensShowTheCounts() throws Exception {
		String macro = "<ac:structured-macro ac:name=\"html\"><ac:parameter ac:name=\"script\">#x</ac:parameter>"
				+ "<ac:plain-text-body><![CDATA[<b>x</b>]]></ac:plain-text-body></ac:structured-macro>";
		// Three pages: one with the macro at top level, one with it inside an expand macro's body,
		// and one without it.
		HostStore.storePage("DEMO", "Report", "<p>Intro</p>" + macro);
		HostStore.storePage("DEMO", "Notes", "<ac:structured-macro ac:name=\"expand\"><ac:rich-text-body>" + macro + "</ac:rich-text-body></ac:structured-macro>");
		HostStore.storePage("DEMO", "Plain", "<p>plain</p>");
		// One template file holding the macro, in the templates folder under the home.
		Files.createDirectories(home.resolve("templates"));
		Files.writeString(home.resolve("templates/Banner.xhtml"), macro);
		// Before migrating, the check warns that html macros remain.
		assertTrue(host.cloudMigration().get("check Unmigrated-HTML-check").startsWith("WARNING: <paragraph>There seem to be some unmigrated HTML macros."));

		String view = host.action("POST", "domigrate", null, new HashMap<>());
		// The columns are pages then templates: 3 pages and 1 template in all, 2 pages and the
		// template migrated, none left.
		assertTrue(view.contains("<tr><th>In all</th><td>3</td><td>1</td></tr>"), view);
		assertTrue(view.contains("<tr><th>Migrated</th><td>2</td><td>1</td></tr>"), view);
		assertTrue(view.contains("<tr><th>Left to migrate</th><td>0</td><td>0</td></tr>"), view);
		String renamed = macro.replace("\"html\"", "\"html-bobswift\"");
		// Only the macro name changes; the surrounding body, the parameter and the CDATA body stay
		// as they were.
		assertEquals("<p>Intro</p>" + renamed, HostStore.page("DEMO", "Report").getBodyAsString());
		assertTrue(HostStore.page("DEMO", "Notes").getBodyAsString().contains(renamed));
		// The page without the macro is not saved again, so it stays at version 1.
		assertEquals(1, HostStore.page("DEMO", "Plain").getVersion());
		assertEquals("Macro name changed from html to html-bobswift during server to cloud migration processing.",
				HostStore.properties(HostStore.page("DEMO", "Report")).getProperty("versionComment"));
		assertEquals(renamed, Files.readString(home.resolve("templates/Banner.xhtml")));
		assertTrue(events().contains("migration"), events().toString());

		// Opening the migrate screen again recounts and finds no html macros left.
		view = host.action("migrate", null, new HashMap<>());
		assertTrue(view.contains("<tr><th>With the html macro</th><td>0</td><td>0</td></tr>"), view);
		assertEquals("SUCCESS", host.cloudMigration().get("check Unmigrated-HTML-check"));
	}
}
