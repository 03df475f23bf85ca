/*
 * Exercises the cache administrator kept under the key test-cache: eviction once the entry count
 * or the size limit is passed, staleness of expired and missing keys, and the refresh period a
 * cron expression yields.
 */
package org.ellaria.confluence.cache.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.ellaria.confluence.cache.library.admin.DefaultCacheAdministrator;
import org.ellaria.confluence.cache.library.bean.CacheSetting;
import org.ellaria.confluence.cache.library.bean.Config;
import org.ellaria.confluence.cache.library.bean.DefaultCachedContent;
import org.ellaria.confluence.cache.library.exception.StaleContentException;
import org.ellaria.confluence.cache.library.util.CacheUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CacheLibraryTest {

	private DefaultCacheAdministrator admin;

	@BeforeEach
	void setUp() {
		Config config = new Config();
		config.setCacheKey("test-cache");
		admin = DefaultCacheAdministrator.getInstance(config);
		admin.getConfig().setMaxEntries(2);
		admin.getConfig().setCacheCapacity(1);
		admin.flushAll();
	}

	private static DefaultCachedContent content(String text, long refreshPeriod, String cron) {
		CacheSetting setting = new CacheSetting();
		setting.setRefreshPeriod(refreshPeriod);
		setting.setCronExpression(cron);
		return new DefaultCachedContent(text, setting);
	}

	@Test
	void keepsEntriesWithinTheCountDroppingTheNearestToExpire() throws Exception {
		// With room for two entries, adding c must drop one; a, whose 60-second period ends
		// soonest, goes, while b and c (3600 seconds each) stay.
		admin.putInCache("a", content("first", 60, null));
		admin.putInCache("b", content("second", 3600, null));
		admin.putInCache("c", content("third", 3600, null));

		assertEquals(Set.of("b", "c"), new HashSet<String>(admin.getExistingCache().getKeys()));
		assertEquals("third", admin.getDataFromCache("c").getContent());
	}

	@Test
	void keepsEntriesWithinTheSize() throws Exception {
		// Two strings of 600 * 1024 characters each are too much for a capacity of 1 together, so
		// only b, the later-expiring one (7200 against 3600 seconds), is expected to remain.
		String large = "x".repeat(600 * 1024);
		admin.putInCache("a", content(large, 3600, null));
		admin.putInCache("b", content(large, 7200, null));

		assertEquals(Set.of("b"), new HashSet<String>(admin.getExistingCache().getKeys()));
	}

	@Test
	void expiredAndMissingEntriesAreStale() throws Exception {
		// A refresh period of 0 makes the entry stale at once; the exception must carry that same
		// content object, not a copy.
		DefaultCachedContent expired = content("old", 0, null);
		admin.putInCache("a", expired);

		assertSame(expired, assertThrows(StaleContentException.class, () -> admin.getDataFromCache("a")).getCacheContent());
		assertThrows(StaleContentException.class, () -> admin.getDataFromCache("missing"));
	}

	@Test
	void cronShortensTheRefreshPeriod() throws Exception {
		// Ten-minute steps put the next firing at most 600 seconds ahead, and an unparsable
		// expression yields 0.
		long period = CacheUtil.getRefreshPeriodFromCronExpression("*/10 * * * *", System.currentTimeMillis());
		assertTrue(period > 0 && period <= 600, "period " + period);
		assertEquals(0, CacheUtil.getRefreshPeriodFromCronExpression("not a cron", 0));

		// The 3600-second period gives way to the cron's shorter one.
		admin.putInCache("a", content("text", 3600, "*/10 * * * *"));
		assertTrue(admin.getDataFromCache("a").getCacheSetting().getRefreshPeriod() <= 600);
	}
}
