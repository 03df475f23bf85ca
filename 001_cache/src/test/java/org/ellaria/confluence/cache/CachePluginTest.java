/*
 * Runs the cache, future and text-extractor macros, their servlet and their admin actions through
 * a PluginHost that each test loads over a freshly reset StandIn registry and its own temporary
 * home. setUp registers the static CacheManager before loading the host and grants a license. It
 * then wraps XhtmlContent so that each storage-to-view conversion adds one to renders, which is
 * how the tests tell a fresh render from a served copy. Because that CacheManager outlives every
 * test, setUp also resets the cache administrator's limits to the defaults and flushes it whenever
 * an administrator exists. tearDown clears the thread-local request and puts the admin user back.
 */
package org.ellaria.confluence.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.cache.CacheConfigManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

import org.ellaria.confluence.cache.library.admin.DefaultCacheAdministrator;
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

class CachePluginTest {

	/** The host's caches live as long as the host, across the tests' stand-in services. */
	private static final CacheManager CACHES = new CacheManager();

	/**
	 * JUnit supplies a new directory per test; setUp points the standin.home property at it before
	 * the host loads.
	 */
	@TempDir
	Path home;

	PluginHost host;
	Page page;
	/**
	 * Counts conversions made by the wrapped XhtmlContent; a test that expects n renders expects
	 * exactly n bodies to have gone through it since setUp.
	 */
	int renders;

	@BeforeEach
	void setUp() throws Exception {
		StandIn.reset();
		System.setProperty("standin.home", home.toString());
		// Registered before PluginHost.load so the loaded plugin finds this shared instance rather
		// than creating its own.
		StandIn.register(CacheManager.class, CACHES);
		host = PluginHost.load();
		StandIn.service(PluginLicenseManager.class).setLicense(new PluginLicense(null));
		StandIn.register(XhtmlContent.class, new XhtmlContent() {
			@Override
			public String convertStorageToView(String storage, ConversionContext context) throws XhtmlException, XMLStreamException {
				renders++;
				return super.convertStorageToView(storage, context);
			}
		});
		page = PluginHost.contextPage();
		// This is null until a host has created the administrator, so the reset is skipped in that
		// case.
		DefaultCacheAdministrator admin = DefaultCacheAdministrator.getCacheAdministrator();
		if (admin != null) {
			admin.getConfig().setMaxEntries(Constants.DEFAULT_MAX_ENTRIES);
			admin.getConfig().setCacheCapacity(Constants.DEFAULT_CACHE_CAPACITY);
			// Flushing here keeps entries stored by an earlier test from being served and leaving
			// renders at zero.
			admin.flushAll();
		}
	}

	@AfterEach
	void tearDown() {
		ServletContextThreadLocal.setRequest(null);
		// Tests that switch to a non-admin user would otherwise leave that user on the thread for
		// later tests.
		AuthenticatedUserThreadLocal.set(StandInUser.ADMIN);
	}

	String macro(String name, String body, String... params) throws Exception {
		return host.macro(name, parameters(params), body, false);
	}

	static Map<String, String> parameters(String... params) {
		return PluginHost.parameters(List.of(params));
	}

	/**
	 * Installs a GET request for the Home page of DEMO, so macros can read request parameters such
	 * as refresh.
	 */
	static void request(String... params) {
		ServletContextThreadLocal.setRequest(StandInHttp.request("GET", "/display/DEMO/Home", parameters(params), null));
	}

	@Test
	void withoutLicenceTheMacrosRefuse() throws Exception {
		// Each of the three macros must fail before converting anything, so renders stays at zero
		// after the loop.
		StandIn.service(PluginLicenseManager.class).setLicense(null);
		for (String name : new String[] {"cache", "future", "text-extractor"}) {
			assertTrue(assertThrows(MacroExecutionException.class, () -> macro(name, "<p>x</p>")).getMessage().startsWith("Unlicensed"));
		}
		assertEquals(0, renders);
	}

	@Test
	void cacheRendersOnceAndServesTheStoredCopy() throws Exception {
		String first = macro("cache", "<p>Hello <b>world</b></p>", "showRefresh=true", "showDate=true", "dateFormat=yyyy");
		// The identical second call is answered from the cache: renders stays at 1 and the two
		// outputs match exactly, including the refresh link and the year.
		String second = macro("cache", "<p>Hello <b>world</b></p>", "showRefresh=true", "showDate=true", "dateFormat=yyyy");

		assertEquals(1, renders);
		assertEquals(first, second);
		assertTrue(first.endsWith("<br/>Hello <b>world</b>"), first);
		assertTrue(first.contains("href=\"/pages/viewpage.action?pageId=" + page.getId() + "&amp;refresh="), first);
		assertTrue(first.contains(">Refresh</a>" + new java.text.SimpleDateFormat("yyyy").format(new java.util.Date())), first);
	}

	@Test
	void cacheExpiresAfterItsRefreshPeriod() throws Exception {
		macro("cache", "<p>news</p>", "refresh=1s");
		// Within the one-second period the second call is served from the cache; after sleeping
		// 1.1 s the third call renders again.
		macro("cache", "<p>news</p>", "refresh=1s");
		assertEquals(1, renders);
		Thread.sleep(1100);
		macro("cache", "<p>news</p>", "refresh=1s");
		assertEquals(2, renders);
		// The unparsable period xd still caches: of the two calls only the first renders, so the
		// count goes from 2 to 3.
		macro("cache", "<p>daily</p>", "refresh=xd");
		macro("cache", "<p>daily</p>", "refresh=xd");
		assertEquals(3, renders);
	}

	@Test
	void cacheRendersAgainWhenTheBodyOrTheAttachmentsChange() throws Exception {
		macro("cache", "<p>old</p>", "id=news");
		// Under the same id a changed body is not served from the old entry; it renders and
		// returns the new text.
		assertEquals("new", macro("cache", "<p>new</p>", "id=news"));
		macro("cache", "<p>new</p>", "id=news");
		assertEquals(2, renders);

		// Storing an attachment on the page makes the next call render again even though the body
		// is unchanged.
		HostStore.storeAttachment(page, "data.csv", "a,b".getBytes());
		macro("cache", "<p>new</p>", "id=news");
		assertEquals(3, renders);
		// Adding checkattachments=false to the same id also gives a render, taking the count to 4.
		macro("cache", "<p>new</p>", "id=news", "checkattachments=false");
		assertEquals(4, renders);
	}

	@Test
	void aRefreshRequestRendersAgain() throws Exception {
		request();
		macro("cache", "<p>news</p>");
		// A refresh value of x is ignored, so the copy from the first call is served; the values 1
		// and true each force a render, giving 3.
		request("refresh=x");
		macro("cache", "<p>news</p>");
		assertEquals(1, renders);
		request("refresh=1");
		macro("cache", "<p>news</p>");
		request("refresh=true");
		macro("cache", "<p>news</p>");
		assertEquals(3, renders);
	}

	@Test
	void failoverKeepsTheLastCopyWhenARenderFails() throws Exception {
		macro("cache", "<p>good</p>", "id=news");
		// With failover on by default, a body whose render fails returns the last good copy stored
		// under that id.
		assertEquals("good", macro("cache", "<p>bad <b></p>", "id=news"));
		assertTrue(assertThrows(MacroExecutionException.class, () -> macro("cache", "<p>bad <b></p>", "id=news", "failover=false"))
				.getMessage().contains("Failed to load/refresh cache"));
		// When the id has no earlier copy to fall back on, the macro returns this fixed message
		// instead of throwing.
		assertEquals("The content is not available now. Please try again later.", macro("cache", "<p>bad <b></p>", "id=other"));
	}

	@Test
	void theCacheKeepsWithinItsSizeAndTheHostsEntryLimit() throws Exception {
		// With a capacity of 1, the two bodies of about 600 KB cannot both stay: only the later
		// one remains, keyed as page title, space key, id and display.
		DefaultCacheAdministrator.getCacheAdministrator().getConfig().setCacheCapacity(1);
		String large = "x".repeat(600 * 1024);
		macro("cache", large, "id=large", "refresh=1h");
		macro("cache", large + "y", "id=larger", "refresh=2h");
		assertEquals(List.of("Home:DEMO:larger:display"), List.copyOf(CACHES.getCache(Constants.CACHE_KEY).getKeys()));

		// Sets the host's entry limit for the macro cache to 2 through CacheConfigManager.
		StandIn.service(CacheConfigManager.class).changeMaxCacheSize(Constants.CACHE_KEY, 2);
		// Trace: a and b fill both slots, c evicts a, and the second a renders again and evicts b.
		// That leaves c then a, and makes 2 + 4 = 6 renders.
		for (String id : new String[] {"a", "b", "c", "a"}) {
			macro("cache", "<p>" + id + "</p>", "id=" + id);
		}
		assertEquals(List.of("Home:DEMO:c:display", "Home:DEMO:a:display"), List.copyOf(CACHES.getCache(Constants.CACHE_KEY).getKeys()));
		assertEquals(6, renders);
		// The plugin stores the host limit it applied in Bandana under maxEntriesKey, as the
		// string 2.
		assertEquals("2", StandIn.service(BandanaManager.class).getValue(new ConfluenceBandanaContext(), Constants.maxEntriesKey));
	}

	@Test
	void futureShowsAPlaceholderThatTheRendererFillsForThePage() throws Exception {
		// The placeholder only carries the escaped body, page id and content type; nothing is
		// converted until the servlet is called.
		String placeholder = macro("future", "<p>Later <b>on</b></p>", "title=Report");

		assertEquals(0, renders);
		assertTrue(placeholder.contains("data-content-id=\"" + page.getId() + "\" data-content-type=\"xhtml\""), placeholder);
		assertTrue(placeholder.contains("<span class=\"future-loading\">Report</span>"), placeholder);
		assertTrue(placeholder.contains("Later &lt;b&gt;on&lt;/b&gt;"), placeholder);

		// The servlet is given the same page id, raw content and type, and returns the converted
		// HTML as text/html.
		StandInHttp.Response response = host.servlet("POST", "/plugins/servlet/cache/future",
				parameters("pageId=" + page.getId(), "content=Later <b>on</b>", "contentType=xhtml"));
		assertEquals("text/html", response.getContentType());
		assertEquals("Later <b>on</b>", response.getText());
	}

	@Test
	void theRendererRefusesAPageTheUserMayNotSee() throws Exception {
		Properties properties = HostStore.properties(page);
		// Restricting viewers to one other user makes the page invisible to the non-admin user set
		// just below.
		properties.setProperty("viewers", "bob");
		HostStore.saveProperties(page, properties);
		AuthenticatedUserThreadLocal.set(new StandInUser("eve", false));

		String text = host.servlet("POST", "/plugins/servlet/cache/future", parameters("pageId=" + page.getId(), "content=secret")).getText();
		assertTrue(text.contains("You are not authorized to view page Home."), text);
		// The refusal must not echo the posted content.
		assertFalse(text.contains("secret"));
	}

	@Test
	void textExtractorShowsTheTextOfItsBody() throws Exception {
		String body = "<p>Hello <a href=\"/x\" title=\"greeting\">world</a> hello world</p>";
		// By default the href and title attribute values are extracted with the text, in document
		// order.
		assertEquals("Hello /x greeting world hello world", macro("text-extractor", body).replaceAll("\\s+", " ").trim());
		// With attributes off and compress on, the output is exactly this string: no attribute
		// values, the second world gone and a trailing space.
		assertEquals("Hello world hello ", macro("text-extractor", body, "attributes=false", "compress=true"));
	}

	@Test
	void theOldWikiMarkupMacrosHandOnToTheCurrentOnes() throws Exception {
		// The true flag takes the wiki-markup entry point: cache escapes the body into a
		// paragraph, text-extractor returns plain text and future tags its content as wiki.
		assertEquals("<p>Hello &lt;b&gt;</p>", host.macro("cache", parameters(), "Hello <b>", true).trim());
		assertEquals("Hello", host.macro("text-extractor", parameters(), "<p>Hello</p>", true));
		assertTrue(host.macro("future", parameters(), "Later", true).contains("data-content-type=\"wiki\""));
	}

	@Test
	void theAdminScreenChangesTheLimitsAndFlushesTheCache() throws Exception {
		// The first save runs against a separate CacheManager and only sets maxEntries to 1000;
		// the shared one is registered again afterwards.
		StandIn.register(CacheManager.class, new CacheManager());
		assertTrue(host.action("doconfigure", null, parameters("confirm=true", "retryInterval=30", "maxEntries=1000", "cacheCapacity=100"))
				.contains("Settings saved."));
		StandIn.register(CacheManager.class, CACHES);
		macro("cache", "<p>news</p>");
		// Both the vendor section and the cache configure item are visible to the admin.
		assertEquals(Map.of("web-section vendor-config-section", true, "web-item cache-configure", true), host.webItems());
		assertTrue(host.action("configure", null, parameters()).contains("name=\"maxEntries\" value=\"1000\""));

		// Raising maxEntries to 2000 is reported as an increase of the site cache's maximum
		// entries, and both limits are read back from the administrator.
		String saved = host.action("doconfigure", null,
				parameters("confirm=true", "retry=on", "retryInterval=30", "maxEntries=2000", "cacheCapacity=200"));
		assertTrue(saved.contains("Settings saved. The maximum number of entries of the site's cache has been increased to 2000."), saved);
		assertEquals(2000, DefaultCacheAdministrator.getCacheAdministrator().getConfig().getMaxEntries());
		assertEquals(200, DefaultCacheAdministrator.getCacheAdministrator().getConfig().getCacheCapacity());
		// A retry interval of 5 is rejected, since the minimum is 15 seconds.
		assertTrue(host.action("doconfigure", null, parameters("confirm=true", "retryInterval=5", "maxEntries=2000", "cacheCapacity=200"))
				.contains("The retry interval must be 15 seconds or more."));

		// After expiring all cached content, the same body renders again, so the count goes from 1
		// to 2.
		assertTrue(host.action("expirecache", null, parameters()).contains("The cached content of all macros has expired."));
		macro("cache", "<p>news</p>");
		assertEquals(2, renders);
	}

	@Test
	void cacheExtractorAddsTheCachedTextToThePagesIndexEntry() throws Exception {
		macro("cache", "<p>Quarterly <i>figures</i></p>", "index=true");
		// With index=true the extracted text reaches the page's index entry, with a leading space.
		assertEquals(" Quarterly figures", StandIn.service(ConfluenceIndexer.class).getIndexedText(page));
	}

	@Test
	void listenersAndTheUpgradeTaskPostAnalytics(@TempDir Path otherHome) throws Exception {
		// Resets the registry and uses a second home so the preset max-entries value is seen when
		// the host loads.
		StandIn.reset();
		System.setProperty("standin.home", otherHome.toString());
		StandIn.service(BandanaManager.class).setValue(new ConfluenceBandanaContext(), Constants.maxEntriesKey, "2000");
		host = PluginHost.load();
		host.store("DEMO:Plan", "<ac:structured-macro ac:name=\"cache\"><ac:parameter ac:name=\"refresh\">1h</ac:parameter></ac:structured-macro>");
		StandIn.service(PluginLicenseManager.class).setLicense(new PluginLicense(null));
		host.disable();

		List<String> posted = StandIn.service(AnalyticsCollector.class).events().stream().map(Map.Entry::getKey).collect(Collectors.toList());
		// Events are posted in this order: global config at load, install, the stored page's cache
		// macro, licensing, then uninstall on disable.
		assertEquals(List.of("globalconfig", "install", "macro", "licensed", "uninstall"), posted);
		// The third event, the macro event, carries the macro's refresh parameter as 1h.
		assertTrue(StandIn.service(AnalyticsCollector.class).events().get(2).getValue().contains("\"refresh\":\"1h\""));
	}
}
