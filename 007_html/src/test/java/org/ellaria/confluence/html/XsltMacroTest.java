/*
 * Runs the xslt macro through a loaded PluginHost with XML and stylesheets taken from the body,
 * attachments, template files and a loopback server, and checks the transformed output, the
 * transformer's messages and the errors. STYLE takes a title parameter and sorts the items of XML,
 * so a correct run gives an h1 holding the title followed by the items a then b. Each test starts
 * from a fresh home, a reset store and a license, and attach puts files on the page the host gives
 * as the macro's context.
 */
package org.ellaria.confluence.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.ellaria.stubs.HostStore;
import org.ellaria.stubs.PluginHost;
import org.ellaria.stubs.StandIn;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XsltMacroTest {

	/**
	 * The items are out of order so the sort in STYLE shows in the output.
	 */
	static final String XML = "<list><item>b</item><item>a</item></list>";
	/**
	 * The tests fill the title parameter from a macro parameter of the same name.
	 */
	static final String STYLE = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
			+ "<xsl:param name='title'/><xsl:template match='/'><h1><xsl:value-of select='$title'/></h1>"
			+ "<xsl:for-each select='list/item'><xsl:sort/><p><xsl:value-of select='.'/></p></xsl:for-each></xsl:template></xsl:stylesheet>";

	@TempDir
	Path home;

	PluginHost host;

	@BeforeEach
	void setUp() throws Exception {
		System.setProperty("standin.home", home.toString());
		StandIn.reset();
		host = PluginHost.load();
		StandIn.service(PluginLicenseManager.class).setLicense(new PluginLicense(null));
	}

	/**
	 * Calls the page-format form of the macro, reusing HtmlMacroTest's key=value parser.
	 */
	String xslt(String body, String... params) throws Exception {
		return host.macro("xslt", HtmlMacroTest.parameters(params), body, false);
	}

	static void attach(String name, String text) {
		HostStore.storeAttachment(PluginHost.contextPage(), name, text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void transformsXmlAndStylesheetFromBodyAttachmentOrTemplateWithTheMacrosParameters() throws Exception {
		attach("style.xsl", STYLE);
		attach("list.xml", XML);
		// With style given, the body is taken as the XML.
		assertEquals("<h1>Sorted</h1><p>a</p><p>b</p>", xslt(XML, "style=^style.xsl", "title=Sorted"));
		// With source given, the body is taken as the stylesheet; no title is passed, so the h1
		// comes out empty.
		assertEquals("<h1/><p>a</p><p>b</p>", xslt(STYLE, "source=^list.xml"));
		Files.createDirectories(home.resolve("templates"));
		Files.writeString(home.resolve("templates/Sorted list.xhtml"), STYLE);
		// A style value without ^ or # names a template, found as the value plus .xhtml in the
		// templates folder.
		assertEquals("<h1>Template</h1><p>a</p><p>b</p>", xslt(XML, "style=Sorted list", "title=Template"));
	}

	@Test
	void readsXmlAndStylesheetFromUrls() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Answers any path: the stylesheet for names ending in .xsl, the XML for the rest.
			byte[] data = (exchange.getRequestURI().getPath().endsWith(".xsl") ? STYLE : XML).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		try {
			// Both parameters take # followed by a URL on this server.
			String url = "#http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
			assertEquals("<h1>Web</h1><p>a</p><p>b</p>", xslt("", "source=" + url + "/list.xml", "style=" + url + "/style.xsl", "title=Web"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void runsXslt2And3ThroughSaxon() throws Exception {
		String style = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/'>"
				+ "<xsl:for-each-group select='//item' group-by='.'><p><xsl:value-of select='upper-case(current-grouping-key())'/></p></xsl:for-each-group>"
				+ "</xsl:template></xsl:stylesheet>";
		attach("style.xsl", style);
		// for-each-group and upper-case need an XSLT 2.0 processor; groups keep first-appearance
		// order, so B comes before A, under both versions.
		assertEquals("<p>B</p><p>A</p>", xslt(XML, "style=^style.xsl", "xsltVersion=2.0"));
		assertEquals("<p>B</p><p>A</p>", xslt(XML, "style=^style.xsl", "xsltVersion=3.0"));
	}

	@Test
	void showsTheTransformersMessagesWhenAsked() throws Exception {
		attach("style.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/'>"
				+ "<xsl:message>careful</xsl:message><p>done</p></xsl:template></xsl:stylesheet>");
		// The xsl:message is dropped unless showErrors=true, which appends it as a warning in a
		// preformatted panel after the output.
		assertEquals("<p>done</p>", xslt(XML, "style=^style.xsl"));
		assertEquals("<p>done</p><p><div class=\"preformatted\"><div class=\"preformattedHeader\"><b>XSLT transformer errors</b></div><pre>\nWARNING: careful\n</pre></div></p>",
				xslt(XML, "style=^style.xsl", "showErrors=true"));
	}

	@Test
	void reportsATransformThatTerminates() throws Exception {
		attach("style.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/'>"
				+ "<xsl:message terminate='yes'>stop</xsl:message></xsl:template></xsl:stylesheet>");
		String shown = xslt(XML, "style=^style.xsl");
		// terminate='yes' doesn't make the macro throw; the output shows the message and a FATAL
		// notice instead.
		assertTrue(shown.contains("WARNING: stop") && shown.endsWith("XSLT transformer was terminated with error level: FATAL.</span></div>"), shown);
	}

	@Test
	void reportsAMalformedStylesheet() throws Exception {
		// The stylesheet is cut off, so building the transformer fails.
		attach("style.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template>");
		MacroExecutionException e = assertThrows(MacroExecutionException.class, () -> xslt(XML, "style=^style.xsl"));
		assertTrue(e.getMessage().startsWith("Error creating the XSLT transformer"), e.getMessage());
	}

	@Test
	void refusesAnExternalEntity() throws Exception {
		attach("style.xsl", STYLE);
		// The DOCTYPE declares an external entity, which the macro refuses with its own message.
		MacroExecutionException e = assertThrows(MacroExecutionException.class,
				() -> xslt("<!DOCTYPE list [<!ENTITY x SYSTEM 'file:///etc/passwd'>]><list><item>&x;</item></list>", "style=^style.xsl"));
		assertTrue(e.getMessage().startsWith("External entities are disabled"), e.getMessage());
	}

	@Test
	void needsAStylesheetWhenTheBodyIsTheXml() throws Exception {
		// With only a body and no style, the body counts as the XML and there is no stylesheet to
		// apply.
		MacroExecutionException e = assertThrows(MacroExecutionException.class, () -> xslt(XML));
		assertTrue(e.getMessage().startsWith("The body is used as the XML"), e.getMessage());
	}

	@Test
	void theOldWikiMarkupMacroReachesTheSameCode() throws Exception {
		attach("style.xsl", STYLE);
		// true selects the wiki markup form, which gives the same result as the page-format form.
		assertEquals("<h1>Old</h1><p>a</p><p>b</p>", host.macro("xslt", HtmlMacroTest.parameters("style=^style.xsl", "title=Old"), XML, true));
	}

	@Test
	void macroSecurityRefusesAUserTheRulesLeaveOut() throws Exception {
		// The rules allow xslt only for one named user, which leaves out the test's current user.
		Properties rules = new Properties();
		rules.setProperty("xslt", "someone");
		StandIn.service(BandanaManager.class).setValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.macrosecurity.properties", rules);
		MacroExecutionException e = assertThrows(MacroExecutionException.class, () -> xslt(XML, "style=^style.xsl"));
		assertTrue(e.getMessage().contains("not permitted"), e.getMessage());
	}
}
