/*
 * Runs the HTML macro through a loaded PluginHost and compares its rendered output for document
 * bodies, script sources, output formats, tidying, find and replace, iframes, licensing and the
 * global settings that restrict it. Each test gets a fresh home directory, a reset store and a
 * license; serve starts a loopback server kept in a field so tearDown can stop it. Settings are
 * written straight to the Bandana store before the macro call that should see them.
 */
package org.ellaria.confluence.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.ellaria.stubs.HostStore;
import org.ellaria.stubs.PluginHost;
import org.ellaria.stubs.StandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HtmlMacroTest {

	@TempDir
	Path home;

	PluginHost host;
	HttpServer server;

	@BeforeEach
	void setUp() throws Exception {
		System.setProperty("standin.home", home.toString());
		StandIn.reset();
		host = PluginHost.load();
		StandIn.service(PluginLicenseManager.class).setLicense(new PluginLicense(null));
	}

	@AfterEach
	void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * false calls the macro in its page-format form; theOldWikiMarkupMacroReachesTheSameCode
	 * passes true for the wiki markup form.
	 */
	String html(String body, String... params) throws Exception {
		return host.macro("html-bobswift", parameters(params), body, false);
	}

	/**
	 * The same split at the first '=' as in HtmlAdminJobsTest; XsltMacroTest reuses this copy.
	 */
	static Map<String, String> parameters(String... params) {
		Map<String, String> map = new HashMap<>();
		for (String param : params) {
			map.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
		}
		return map;
	}

	static void setting(String key, Object value) {
		StandIn.service(BandanaManager.class).setValue(new ConfluenceBandanaContext(), key, value);
	}

	/** Serves text at /NAME from a local server; the URL of the server. */
	String serve(String name, String text) throws Exception {
		// Port 0 picks a free loopback port, which the returned URL reads back from the bound
		// address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/" + name, exchange -> {
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/" + name;
	}

	@Test
	void cleansTheDocumentTagsOffTheBodyAndKeepsTheHeadOnlyWhenAsked() throws Exception {
		String page = "<!DOCTYPE html><html><head><style>p {}</style></head><body><p>Hi</p></body></html>";
		// By default only the body element's content is kept; head=true puts the head's content in
		// front of it.
		assertEquals("<p>Hi</p>", html(page));
		assertEquals("<style>p {}</style><p>Hi</p>", html(page, "head=true"));
	}

	@Test
	void appendsTheScriptFromAFileAnAttachmentOrAUrlToTheBody() throws Exception {
		Files.createDirectories(home.resolve("script"));
		Files.writeString(home.resolve("script/part.html"), "<i>file</i>");
		HostStore.storeAttachment(PluginHost.contextPage(), "part.html", "<i>attached</i>".getBytes(StandardCharsets.UTF_8));
		// #part, with no extension, finds part.html in the script folder, and its text is appended
		// after the body.
		assertEquals("<b>body</b><i>file</i>", html("<b>body</b>", "script=#part"));
		// ^ reads an attachment of the context page; with an empty body only the attachment
		// remains.
		assertEquals("<i>attached</i>", html("", "script=^part.html"));
		// # followed by a URL fetches that address instead of a file.
		assertEquals("<i>fetched</i>", html("", "script=#" + serve("part.html", "<i>fetched</i>")));
	}

	@Test
	void rendersWikiAndXhtmlOutput() throws Exception {
		// The surrounding spaces are trimmed, the inner {html} is kept as text, and wiki output
		// shows the markup escaped in a preformatted block.
		assertEquals("<p><div class=\"preformatted\"><pre>&lt;b&gt;x&lt;/b&gt; {html}&lt;i&gt;y&lt;/i&gt;{html}</pre></div></p>",
				html(" <b>x</b> {html}<i>y</i>{html} ", "output=wiki", "noPanel=true"));
		assertEquals("<p>x</p>", html("<p>x</p>", "output=xhtml"));
		// xhtml output needs well-formed markup, so the unclosed p makes the macro fail.
		assertThrows(MacroExecutionException.class, () -> html("<p>x", "output=xhtml"));
	}

	@Test
	void tidiesMalformedHtml() throws Exception {
		// The regex removes the line breaks and indentation the tidier adds, leaving the closing
		// tags it inserted.
		assertEquals("<p>open <b>bold</b></p>", html("<p>open <b>bold", "tidy=true").replaceAll("\\s*\\n\\s*", "").trim());
	}

	@Test
	void replacesWhatTheFindParameterMatches() throws Exception {
		// find is a regular expression, and the whole match, not only the group, is replaced.
		assertEquals("<p>Hello there</p>", html("<p>Hello world</p>", "find=w(or)ld", "replace=there"));
	}

	@Test
	void showsTheHtmlInAnIframeWhenNotCleaned() throws Exception {
		// With srcdoc the HTML is escaped into the attribute; height comes out as 500 when only
		// width is given.
		assertEquals("<iframe srcdoc=\"&lt;p&gt;x&lt;/p&gt;\" width=\"300\" height=\"500\"/>", html("<p>x</p>", "clean=false", "srcdoc=true", "width=300"));
		String iframe = html("<p>y</p>", "clean=false");
		String key = iframe.replaceAll(".*fileKey=([^\"]*)\".*", "$1");
		// Without srcdoc the iframe points at the download servlet with a key naming a file under
		// temp.
		assertTrue(iframe.startsWith("<iframe src=\"http://localhost:8090/plugins/servlet/htmlMacroDownloadResource?fileKey="), iframe);
		assertEquals("<p>y</p>", Files.readString(home.resolve("temp/html_iframe" + key + ".txt")));
	}

	@Test
	void removesScriptsWhenJavascriptIsNotAllowed() throws Exception {
		String unsafe = "<section><b onclick=\"steal()\">Hi</b><script>steal()</script></section>";
		// With nothing stored, JavaScript is allowed and the markup passes unchanged.
		assertEquals(unsafe, html(unsafe));
		setting(Constants.DB_ALLOW_JAVASCRIPT, "off");
		assertEquals("<section><b>Hi</b></section>", html(unsafe));
		// Even with JavaScript off, clean=false still produces an iframe.
		assertTrue(html("<p>harmless</p>", "clean=false").startsWith("<iframe src="));
	}

	@Test
	void theOldWikiMarkupMacroReachesTheSameCode() throws Exception {
		assertEquals("<p>Hi</p>", host.macro("html", parameters("find=Hello", "replace=Hi"), "<body><p>Hello</p></body>", true));
	}

	@Test
	void refusesWithoutALicense() throws Exception {
		// A null license makes the wiki markup form refuse with an Unlicensed message.
		StandIn.service(PluginLicenseManager.class).setLicense(null);
		MacroException e = assertThrows(MacroException.class, () -> host.macro("html", new HashMap<>(), "<p>x</p>", true));
		assertTrue(e.getMessage().startsWith("Unlicensed"), e.getMessage());
	}

	@Test
	void refusesABlockedUrl() throws Exception {
		String url = serve("x.html", "<i>x</i>");
		// Only the switch is turned on, with no list stored, and the loopback server's URL is
		// still refused.
		setting(Constants.DB_BLACKLIST_DOMAINS, "on");
		MacroExecutionException e = assertThrows(MacroExecutionException.class, () -> html("", "script=#" + url));
		assertTrue(e.getMessage().contains("blocked"), e.getMessage());
		// A file URL is refused as well.
		assertThrows(MacroExecutionException.class, () -> html("", "script=#file:///etc/passwd"));
	}

	@Test
	void refusesAScriptFileOutsideTheScriptDirectory() throws Exception {
		Files.writeString(home.resolve("secret.html"), "secret");
		// A path climbing out of the script folder is refused even though the file exists.
		assertThrows(MacroExecutionException.class, () -> html("", "script=#../secret.html"));
	}
}
