/*
 * Exercises the graphviz plugin's admin action, template and profile REST resources, preview
 * servlet, analytics listener and cloud-migration export through a PluginHost that each test loads
 * over a reset StandIn registry as the admin user, with a license granted. Settings are read back
 * from Bandana under the CONFIG prefix, where null means nothing was stored. A test that needs a
 * remote source starts a loopback HttpServer in the server field, and tearDown stops it and
 * restores the admin user.
 */
package org.ellaria.confluence.graphviz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.ellaria.confluence.graphviz.service.ManageProfileService;
import org.ellaria.stubs.AnalyticsCollector;
import org.ellaria.stubs.PluginHost;
import org.ellaria.stubs.StandIn;
import org.ellaria.stubs.StandInHttp;
import org.ellaria.stubs.StandInUser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraphvizAdminTest {

	/**
	 * Prefix of every Bandana key the admin screen writes; setting appends the short name.
	 */
	static final String CONFIG = "com.atlassian.confluence.extra.graphviz.config.";

	@TempDir
	Path home;

	PluginHost host;
	HttpServer server;

	@BeforeEach
	void setUp() throws Exception {
		StandIn.reset();
		AuthenticatedUserThreadLocal.set(StandInUser.ADMIN);
		System.setProperty("standin.home", home.toString());
		host = PluginHost.load();
		StandIn.service(PluginLicenseManager.class).setLicense(new PluginLicense(null));
	}

	@AfterEach
	void tearDown() {
		AuthenticatedUserThreadLocal.set(StandInUser.ADMIN);
		if (server != null) {
			server.stop(0);
		}
	}

	static Object setting(String name) {
		return StandIn.service(BandanaManager.class).getValue(new ConfluenceBandanaContext(), CONFIG + name);
	}

	@Test
	void adminScreenSavesTheSettingsThatTheMacrosRead() throws Exception {
		assertEquals(Map.of("web-section vendor-config-section", true, "web-item graphviz-configure", true), host.webItems());
		String form = host.action("configure", null, Map.of());
		// The configure form lists the loaded templates by name and macro.
		assertTrue(form.contains("<tr><td>Network</td><td>graph</td>"), form);

		// Only sendStatistics is posted; allowJavascript is absent from the form and is stored as
		// off.
		String saved = host.action("POST", "doconfigure", null, Map.of("confirm", "true", "sendStatistics", "off"));
		assertTrue(saved.contains("<div class=\"message\">Settings saved.</div>"), saved);
		assertEquals("off", setting("allowJavascript"));
		// With JavaScript off, a label containing a script tag makes the digraph macro fail.
		MacroExecutionException e = assertThrows(MacroExecutionException.class,
				() -> host.macro("digraph", Map.of(), "a [label=<<script>alert(1)</script>>]", false));
		assertTrue(e.getMessage().startsWith("JavaScript is not allowed"), e.getMessage());

		// Restoring defaults removes the stored value, so the lookup returns null again.
		host.action("POST", "restoredefaults", null, Map.of());
		assertEquals(null, setting("sendStatistics"));
	}

	@Test
	void saveAsGetIsRefused() throws Exception {
		// A save made without POST is refused and nothing is stored.
		String refused = host.action("doconfigure", null, Map.of("confirm", "true"));
		assertTrue(refused.contains("This operation is not supported"), refused);
		assertEquals(null, setting("sendStatistics"));
	}

	@Test
	void nonAdministratorIsRefused() throws Exception {
		AuthenticatedUserThreadLocal.set(new StandInUser("bob", false));
		// A non-admin gets the notpermitted result for both the form and the save, and 403 from
		// the profiles resource.
		assertEquals("notpermitted", host.action("configure", null, Map.of()));
		assertEquals("notpermitted", host.action("POST", "doconfigure", null, Map.of("confirm", "true")));
		assertEquals(null, setting("sendStatistics"));
		assertEquals(403, host.rest("POST", "/profile/profiles", "{\"profileName\":\"p\",\"url\":\"http://localhost/\"}").getStatus());
	}

	@Test
	void templatesLoadedOnEnableAreServedAndDrawn() throws Exception {
		// Templates are stored when the plugin is enabled; filtering by the graph macro returns a
		// JSON array without digraph templates.
		String graphs = PluginHost.entity(host.rest("GET", "/rest/graphviz/1.0/templates?macroName=graph", null));
		assertTrue(graphs.startsWith("[{") && graphs.contains("\"templateName\":\"Network\"") && !graphs.contains("digraph"), graphs);
		// The template name is matched regardless of case.
		String body = PluginHost.entity(host.rest("GET", "/templatebody?templateName=network", null));
		assertTrue(body.contains("\"wikiSyntax\":\"router -- switch;"), body);

		String svg = host.macro("graph", Map.of("template", "Network", "output", "svg"), "", false);
		// The SVG title escapes each hyphen of the edge as a numeric entity.
		assertTrue(svg.contains("<title>router&#45;&#45;switch</title>"), svg);

		String added = PluginHost.entity(host.rest("POST", "/template", "{\"templateName\":\"Ring\",\"macroName\":\"graph\",\"wikiSyntax\":\"a -- b;\"}"));
		assertTrue(added.contains("\"templateName\":\"Ring\""), added);
		// Extracts the new template's numeric id from the JSON, which the update and delete calls
		// then use.
		String id = added.replaceAll("(?s).*\"id\":(\\d+),\"templateName\":\"Ring\".*", "$1");
		String updated = PluginHost.entity(host.rest("PUT", "/template", "{\"id\":" + id + ",\"templateName\":\"Ring\",\"macroName\":\"graph\",\"wikiSyntax\":\"a -- b -- a;\"}"));
		assertTrue(updated.contains("\"wikiSyntax\":\"a -- b -- a;\""), updated);
		// Delete answers with the remaining templates.
		String left = PluginHost.entity(host.rest("POST", "/deletetemplate", "{\"id\":" + id + "}"));
		assertTrue(left.contains("Network") && !left.contains("Ring"), left);
	}

	@Test
	void unknownTemplateNameIsRefused() throws Exception {
		MacroExecutionException e = assertThrows(MacroExecutionException.class,
				() -> host.macro("graph", Map.of("template", "nosuch"), "", false));
		assertEquals("No template of that name. Choose a template from the list.", e.getMessage());
		// For an unknown name the REST body is empty instead of an error.
		assertEquals("", PluginHost.entity(host.rest("GET", "/templatebody?templateName=nosuch", null)));
	}

	@Test
	void profileStoredOverRestFetchesTheDiagram() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Returns the DOT source only when the request carries Basic credentials matching the
		// stored profile; otherwise it returns text that would not draw.
		server.createContext("/dot", exchange -> {
			String expected = "Basic " + Base64.getEncoder().encodeToString("amy:s3cret".getBytes(StandardCharsets.UTF_8));
			byte[] data = (expected.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? "digraph { fetched -> shown }" : "denied")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort() + "/dot";
		assertEquals(200, host.rest("POST", "/profile/profiles",
				"{\"profileName\":\"diagrams\",\"url\":\"" + url + "\",\"user\":\"amy\",\"password\":\"s3cret\"}").getStatus());
		// Profile names are unique regardless of case, so this name is refused with 400.
		assertEquals(400, host.rest("POST", "/profile/profiles", "{\"profileName\":\"Diagrams\",\"url\":\"" + url + "\"}").getStatus());
		assertEquals("[\"diagrams\"]", PluginHost.entity(host.rest("GET", "/profile/macroprofiles", null)));
		String stored = StandIn.service(ManageProfileService.class).getProfiles().get(0).getPassword();
		// The password is not kept as the plain text that was posted.
		assertNotEquals("s3cret", stored);

		// The graphviz macro fetches the profile URL with its credentials and draws the returned
		// DOT.
		String svg = host.macro("graphviz", Map.of("profile", "diagrams", "output", "svg"), "", false);
		assertTrue(svg.contains("<title>fetched&#45;&gt;shown</title>"), svg);
	}

	@Test
	void previewServletDrawsATemplate() throws Exception {
		StandInHttp.Response png = host.servlet("GET", "/plugins/servlet/graphviz/image", Map.of("macroName", "flowchart", "wikiSyntax", "Start -> Stop"));
		assertEquals("image/png", png.getContentType());
		// The PNG must decode to an image with a non-zero height.
		assertTrue(ImageIO.read(new ByteArrayInputStream(png.getBytes())).getHeight() > 0);
	}

	@Test
	void previewOfBadDotGivesNoImage() throws Exception {
		// A DOT edge with no target draws nothing, so the response body is empty.
		StandInHttp.Response png = host.servlet("GET", "/graphviz/image?macroName=digraph&wikiSyntax=a+->+;", Map.of());
		assertEquals(0, png.getBytes().length);
	}

	@Test
	void listenerPostsInstallAndNewMacroEvents() throws Exception {
		host.store("DEMO:Diagram", "<ac:structured-macro ac:name=\"graphviz\"><ac:parameter ac:name=\"url\">http://localhost/x.dot</ac:parameter>"
				+ "</ac:structured-macro>");
		List<Map.Entry<String, String>> events = StandIn.service(AnalyticsCollector.class).events();
		assertEquals("install", events.get(0).getKey());
		Map.Entry<String, String> macro = events.get(events.size() - 1);
		assertEquals("macro", macro.getKey());
		// The macro event reports each parameter as true rather than its value, so the URL is not
		// sent.
		assertTrue(macro.getValue().contains("\"macroName\":\"graphviz\",") && macro.getValue().contains("\"macroParams\":{\"url\":\"true\"}"), macro.getValue());
	}

	@Test
	void cloudMigrationCarriesSettingsAndProfiles() throws Exception {
		host.action("POST", "doconfigure", null, Map.of("confirm", "true", "allowJavascript", "on"));
		host.rest("POST", "/profile/profiles", "{\"profileName\":\"p1\",\"url\":\"http://localhost/\",\"user\":\"amy\",\"password\":\"s3cret\"}");
		// The export is keyed by the plugin key; settings appear under allowJavaScript, and
		// sendStatistics defaults to off.
		String data = host.cloudMigration().get("com.atlassian.confluence.extra.graphviz");
		assertTrue(data.contains("\"allowJavaScript\":\"on\"") && data.contains("\"sendStatistics\":\"off\""), data);
		// Profiles are nested as an escaped JSON string that includes user, URL and the password
		// in plain text.
		assertTrue(data.contains("\\\"p1\\\":{\\\"user\\\":\\\"amy\\\",\\\"url\\\":\\\"http://localhost/\\\",\\\"password\\\":\\\"s3cret\\\"}"), data);
		assertFalse(data.contains("allowWhitelistedUrls\":\"on"), data);
	}
}
