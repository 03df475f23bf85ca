/*
 * Trims the plugin's Atlassian cache when it outgrows configured limits. Additions and updates run
 * checkCacheThreshold against the DefaultCacheAdministrator config, while evictions and removals
 * only log. When a limit is exceeded, the cache is locked and its byte size recomputed.
 * cleanOldEntries then drops entries, ranked by CacheUtil by time left before refresh, until both
 * limits hold.
 */
package org.ellaria.confluence.cache.library.listener;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheEntryAdapter;
import com.atlassian.cache.CacheEntryEvent;
import com.atlassian.cache.CacheManager;
import com.atlassian.spring.container.ContainerManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.cache.library.admin.DefaultCacheAdministrator;
import org.ellaria.confluence.cache.library.bean.CachedContent;
import org.ellaria.confluence.cache.library.util.CacheUtil;

public class CacheListener extends CacheEntryAdapter<String, CachedContent> {
	private static CacheListener instance = null;
	private static final Logger log = LoggerFactory.getLogger(CacheListener.class);
	/**
	 * Looked up from the container once, when the class loads, and shared by all calls.
	 */
	private static final CacheManager atlassianCacheManager = (CacheManager) ContainerManager
			.getComponent("cacheManager");

	private CacheListener() {

	}

	/**
	 * Creates the listener on first call; the private constructor makes this the only access.
	 */
	public static CacheListener getInstance() {

		if (instance == null) {
			instance = new CacheListener();
		}
		return instance;

	}

	@Override
	public void onAdd(CacheEntryEvent<String, CachedContent> event) {
		super.onAdd(event);

		log.debug("Added entry: {}", event.getKey());
		// Any addition may break a limit, so each one triggers the check.
		checkCacheThreshold();
	}

	@Override
	public void onEvict(CacheEntryEvent<String, CachedContent> event) {
		super.onEvict(event);

		log.debug("Evicted Entry: {}", event.getKey());

	}

	@Override
	public void onRemove(CacheEntryEvent<String, CachedContent> event) {
		super.onRemove(event);

		log.debug("Removed entry: {}", event.getKey());

	}

	@Override
	public void onUpdate(CacheEntryEvent<String, CachedContent> event) {
		super.onUpdate(event);
		log.debug("Updated Entry: {}", event.getKey());

		// An update can change an entry's content size, so the limits are checked again.
		checkCacheThreshold();

	}

	private void checkCacheThreshold() {
		DefaultCacheAdministrator admin = DefaultCacheAdministrator.getCacheAdministrator();
		log.debug("Cache key: {},  Cache capacity: {}, Max Entries: {}", new Object[] { admin.getConfig().getCacheKey(),
				admin.getConfig().getCacheCapacity(), admin.getConfig().getMaxEntries() });

		long cacheSize = 0;
		if (atlassianCacheManager.getCache(admin.getConfig().getCacheKey()) != null) {
			Cache<String, CachedContent> cache = admin.getExistingCache();

			// Only a non-empty cache needs cleanup
			if (cache != null && cache.getKeys().size() > 0) {
				cacheSize = calculateCacheSize(cache);

				// Capacity is configured in megabytes and converted to bytes, so a capacity of 5
				// allows 5,242,880 bytes; exceeding either this or the entry limit starts cleanup.
				if ((cacheSize > (admin.getConfig().getCacheCapacity() * 1024 * 1024))
						|| cache.getKeys().size() > admin.getConfig().getMaxEntries()) {

					synchronized (cache) {
						// Size is recomputed inside the lock since the cache may have changed
						// after the unlocked check.
						cacheSize = calculateCacheSize(cache);
						cleanOldEntries(cache, cacheSize, admin.getConfig().getCacheCapacity(),
								admin.getConfig().getMaxEntries());
					}
				}
			}

		}

	}

	private void cleanOldEntries(Cache<String, CachedContent> cache, long cacheSize, long cacheSizeConfig,
			long maxEntriesConfig) {

		try {
			// get Time difference b/w (lastaccesstime + refresh period) and
			// currenttime for each element
			HashMap<String, Long> tempMap = CacheUtil.getTempMap(cache);
			// Size is decremented per removal rather than recomputed; the loop ends once both
			// limits are met.
			while (cacheSize > (cacheSizeConfig * 1024 * 1024) || cache.getKeys().size() > maxEntriesConfig) {
				// get the first element as it has lower time diff
				log.debug("cacheSize {} exceeded threshold  {} OR No. of entries in cache {} exceeded threshold {} ",
						new Object[] { cacheSize, cacheSizeConfig, cache.getKeys().size(), maxEntriesConfig });
				TreeMap<String, Long> sortedMap = CacheUtil.sortMap(tempMap);

				// removed that from cache and from tempMap
				cacheSize -= cache.get(sortedMap.firstKey()).getContentSize();
				cache.remove(sortedMap.firstKey());
				tempMap.remove(sortedMap.firstKey());

			}

		} catch (Exception e) {
			log.error("Error while cleaning old entries. {}", e.getMessage());
		}

	}

	/**
	 * Sums getContentSize over all current keys, skipping keys whose entry is gone; on an
	 * exception it returns the partial sum.
	 */
	private long calculateCacheSize(Cache<String, CachedContent> cache) {

		long cacheSize = 0;
		Iterator<String> itr = cache.getKeys().iterator();

		try {
			while (itr.hasNext()) {

				String entryKey = itr.next();
				CachedContent cachedEntry = cache.get(entryKey);
				if (cachedEntry != null) {
					cacheSize += (cachedEntry.getContentSize());
				}

			}

			log.debug("TotalCacheSize in bytes: {}", cacheSize);
		} catch (Exception e) {
			log.error("Error while calculating cache size. {}", e.getMessage());
			e.printStackTrace();
		}

		return cacheSize;
	}

}
