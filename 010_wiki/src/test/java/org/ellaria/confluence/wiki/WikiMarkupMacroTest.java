/*
 * Checks the wiki-markup macro as rendered through the plug-in host, where markup in the body is
 * escaped and a blank line starts a paragraph, with the first paragraph left without tags. Each
 * test gets its own temporary home folder.
 */
package org.ellaria.confluence.wiki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Map;

import org.ellaria.stubs.PluginHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WikiMarkupMacroTest {

	@TempDir
	Path home;

	@BeforeEach
	void setUp() {
		// Set before each test body calls PluginHost.load, so every load sees this test's own
		// empty folder.
		System.setProperty("standin.home", home.toString());
	}

	@Test
	void rendersTheBodyInlineThroughTheHost() throws Exception {
		PluginHost host = PluginHost.load();
		String body = "one <b>\n\ntwo";
		assertEquals("one &lt;b&gt;<p>two</p>", host.macro("wiki-markup", Map.of(), body, false));
		assertEquals("one &lt;b&gt;<p>two</p>", host.macro("wiki-markup", Map.of(), body, true));
	}

	@Test
	void stripsOnlyALeadingParagraph() {
		// A paragraph later in the text keeps its tags, and an unclosed leading <p> is still
		// removed.
		assertEquals("plain <p>x</p>", Utilities.stripFirstParagraphTags("plain <p>x</p>"));
		assertEquals("a", Utilities.stripFirstParagraphTags("<p>a"));
	}

	@Test
	void anUnknownMacroIsRefused() throws Exception {
		// The name must match exactly, so "wiki" is refused even though "wiki-markup" renders.
		assertThrows(IllegalArgumentException.class, () -> PluginHost.load().macro("wiki", Map.of(), "", false));
	}
}
