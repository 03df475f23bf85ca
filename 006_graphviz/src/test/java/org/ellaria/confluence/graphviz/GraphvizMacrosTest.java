/*
 * Runs each diagram macro of the graphviz plug-in through a freshly loaded host and checks what it
 * outputs. That output is PNG downloads, image maps, inline SVG, PDF attachments and error boxes.
 * The host's pages, their properties and its temporary download folder are reached through its
 * home folder, which is set before each load. Most calls pass enableScroll=false. Without it, the
 * graphviz test sees the output open with the plug-in's wrapping div, while with it the output
 * starts with the map, svg or error box itself.
 */
package org.ellaria.confluence.graphviz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.ellaria.stubs.HostStore;
import org.ellaria.stubs.PluginHost;
import org.ellaria.stubs.StandIn;
import org.ellaria.stubs.StandInUser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraphvizMacrosTest {

	@TempDir
	Path home;

	PluginHost host;

	@BeforeEach
	void setUp() throws Exception {
		StandIn.reset();
		System.setProperty("standin.home", home.toString());
		host = PluginHost.load();
		StandIn.service(PluginLicenseManager.class).setLicense(new PluginLicense(null));
	}

	String macro(String name, String body, String... params) throws Exception {
		return host.macro(name, parameters(params), body, false);
	}

	static Map<String, String> parameters(String... params) {
		// A LinkedHashMap keeps the parameters in the order the test gives them.
		Map<String, String> map = new LinkedHashMap<>();
		for (String param : params) {
			map.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
		}
		return map;
	}

	/** The image that the output's img element names, from the host's download folder. */
	BufferedImage downloadedImage(String output) throws Exception {
		// The image name comes from the single-quoted src of the first img that points into the
		// temporary download path. Its file is read from the temp folder of the home.
		Matcher src = Pattern.compile("<img src='/download/temp/([^']+)'").matcher(output);
		assertTrue(src.find(), output);
		return ImageIO.read(home.resolve("temp").resolve(src.group(1)).toFile());
	}

	static void page(String title, String body, String... properties) throws Exception {
		HostStore.storePage("DEMO", title, body);
		Properties props = new Properties();
		for (String property : properties) {
			// Properties such as parent and viewers are saved on the page, and spacegraph reads
			// them to build the tree and its view restrictions.
			props.setProperty(property.substring(0, property.indexOf('=')), property.substring(property.indexOf('=') + 1));
		}
		HostStore.saveProperties(HostStore.page("DEMO", title), props);
	}

	@Test
	void withoutLicenceTheMacroAnswersWithTheUnlicensedMessage() {
		// With no licence, each macro fails with a message that names the macro.
		StandIn.service(PluginLicenseManager.class).setLicense(null);
		MacroExecutionException e = assertThrows(MacroExecutionException.class, () -> macro("graphviz", "digraph { a -> b }"));
		assertTrue(e.getMessage().startsWith("Unlicensed: the graphviz macro"), e.getMessage());
		e = assertThrows(MacroExecutionException.class, () -> macro("spacegraph", ""));
		assertTrue(e.getMessage().startsWith("Unlicensed: the spacegraph macro"), e.getMessage());
	}

	@Test
	void graphvizDrawsDotAsAPngDownload() throws Exception {
		String output = macro("graphviz", "digraph { a -> b; b -> c }");
		assertTrue(output.startsWith("<div class='galdalin-gviz-div'"), output);
		BufferedImage image = downloadedImage(output);
		// Three nodes in a chain give three ranks drawn top to bottom, so the image is taller than
		// wide.
		assertTrue(image.getHeight() > image.getWidth(), "three ranks, top to bottom");
	}

	@Test
	void digraphTurnsWikiLinksIntoAnImageMap() throws Exception {
		// In [Plan|Project plan], Plan is the shown title and Project plan the page linked, so the
		// href encodes its space as '+'.
		String output = macro("digraph", "[Design] -> [Plan|Project plan];", "enableScroll=false");
		assertTrue(output.startsWith("<map id=\"graphviz_1\" name=\"graphviz_1\">"), output);
		assertTrue(output.contains("href=\"/display/DEMO/Design\" title=\"Design\""), output);
		assertTrue(output.contains("href=\"/display/DEMO/Project+plan\" title=\"Plan\""), output);
		assertTrue(output.contains(" usemap=\"#graphviz_1\"/>"), output);
		assertNotNull(downloadedImage(output));
	}

	@Test
	void graphGivesInlineSvgInTheLayoutAsked() throws Exception {
		String neato = macro("graph", "a -- b; b -- c; c -- a;", "output=svg", "layout=neato", "enableScroll=false");
		String dot = macro("graph", "a -- b; b -- c; c -- a;", "output=svg", "enableScroll=false");
		assertTrue(neato.startsWith("<svg "), neato);
		assertTrue(neato.contains("<title>c</title>"), neato);
		// The same edges laid out by neato and by dot give different SVG, so the layout parameter
		// reaches the engine.
		assertFalse(neato.equals(dot), "neato places the nodes otherwise than dot");
	}

	@Test
	void flowchartPdfIsSavedAsAnAttachment() throws Exception {
		String output = macro("flowchart", "Start -> Stop", "output=pdf", "attachment=flow", "enableScroll=false");
		// The attachment name gets the .pdf extension. The file lands in the folder of the DEMO
		// space's Home page, and the output shows it through viewfile.
		assertTrue(output.contains("{viewfile:flow.pdf}"), output);
		byte[] pdf = Files.readAllBytes(home.resolve("spaces/DEMO/Home/flow.pdf"));
		assertEquals("%PDF", new String(pdf, 0, 4));
	}

	@Test
	void plantumlDrawsPngAndSvg() throws Exception {
		String png = macro("plantuml", "Alice -> Bob: hello", "enableScroll=false");
		assertTrue(downloadedImage(png).getWidth() > 0);
		String svg = macro("plantuml", "Alice -> Bob: hello", "output=svg", "enableScroll=false");
		assertTrue(svg.startsWith("<svg "), svg);
		assertTrue(svg.contains(">hello</text>"), svg);
	}

	@Test
	void spacegraphDrawsThePagesAndTheirLinks() throws Exception {
		// Home links to Plan in its body, and Plan and Secret are children of Home. Only nobody
		// may view Secret.
		page("Home", "<p>See <ac:link><ri:page ri:content-title=\"Plan\"/></ac:link></p>");
		page("Plan", "<p>plan</p>", "parent=Home");
		page("Secret", "<p>hidden</p>", "parent=Home", "viewers=nobody");
		String output = macro("spacegraph", "", "output=svg", "showoutgoinglinks=true", "enableScroll=false");
		assertTrue(output.contains("<title>Home&#45;&gt;Plan</title>"), output);
		// The link found in the body is drawn dashed, and nodes link to their pages by id.
		assertTrue(output.contains("stroke-dasharray"), "the link from Home to Plan is dashed");
		assertTrue(output.contains("pageId=" + HostStore.page("DEMO", "Plan").getId()), output);
		assertTrue(output.contains("<title>Secret</title>"), "an administrator sees every page");
		// For bob the restricted page is left out of the graph, while the link from Home to Plan
		// stays.
		AuthenticatedUserThreadLocal.set(new StandInUser("bob", false));
		String restricted = macro("spacegraph", "", "output=svg");
		AuthenticatedUserThreadLocal.set(StandInUser.ADMIN);
		assertTrue(restricted.contains("<title>Home&#45;&gt;Plan</title>") && !restricted.contains("Secret"), restricted);
	}

	@Test
	void graphFromTableDrawsTheRowsAsEdges() throws Exception {
		// The first row holds the column headings. In each later row the third cell gives the
		// edge's attributes, and it may be empty.
		String table = "<table><tbody><tr><th>From</th><th>To</th><th>Edge</th></tr>"
				+ "<tr><td>Order</td><td>Invoice</td><td>label=\"bill\"</td></tr>"
				+ "<tr><td>Invoice</td><td>Payment</td><td></td></tr></tbody></table>";
		String output = macro("graph-from-table", table, "output=svg", "direction=LR");
		assertTrue(output.contains("<title>Order&#45;&gt;Invoice</title>"), output);
		assertTrue(output.contains(">bill</text>"), output);
		assertTrue(output.contains("<title>Invoice&#45;&gt;Payment</title>"), output);
		assertFalse(output.contains("From"), "the heading row is no edge");
	}

	@Test
	void oldWikiMarkupMacroReachesTheSameCode() throws Exception {
		// True calls the old wiki-markup form, which must give the same output as the current one.
		String legacy = host.macro("digraph", parameters("output=svg"), "a -> b", true);
		assertEquals(macro("digraph", "a -> b", "output=svg"), legacy);
	}

	@Test
	void dotSyntaxErrorIsShownInTheErrorBox() throws Exception {
		String output = macro("digraph", "a -> b;\nb -> ;", "enableScroll=false");
		assertTrue(output.startsWith("<div class=\"errorBox\">\nError: &lt;stdin&gt;: syntax error in line 3"), output);
		assertFalse(output.contains("<img"), output);
	}

	@Test
	void unknownLayoutIsReportedByDot() throws Exception {
		// The unknown layout name comes back in dot's own message, HTML-escaped.
		String output = macro("graphviz", "digraph { a -> b }", "layout=nosuch", "enableScroll=false");
		assertTrue(output.contains("There is no layout engine support for &quot;nosuch&quot;"), output);
		assertFalse(output.contains("<img"), output);
	}

	@Test
	void emptyBodyWithoutTemplateDrawsNothing() throws Exception {
		// An empty body with no template gives empty output rather than an error.
		assertEquals("", macro("graphviz", "", "enableScroll=false"));
	}
}
