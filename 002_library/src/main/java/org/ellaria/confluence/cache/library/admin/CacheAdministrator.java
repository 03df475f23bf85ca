/*
 * Declares what a cache administrator offers over one cache of CachedContent keyed by strings:
 * reading and changing its Config, creating or looking up the cache, storing and reading entries,
 * replacing an entry's refresh settings, and removing one or all entries. Reading may throw
 * StaleContentException.
 */
package org.ellaria.confluence.cache.library.admin;

import com.atlassian.cache.Cache;

import java.io.Serializable;

import org.ellaria.confluence.cache.library.bean.CacheSetting;
import org.ellaria.confluence.cache.library.bean.CachedContent;
import org.ellaria.confluence.cache.library.bean.Config;
import org.ellaria.confluence.cache.library.exception.StaleContentException;

public interface CacheAdministrator extends Serializable{
	public Config getConfig();
	public void setConfig(Config config);
	
	public Cache<String, CachedContent> createCache();
	public Cache<String, CachedContent> getExistingCache();
	
	
	public void putInCache(String cacheEntryKey, CachedContent cachedContent);
	public CachedContent getDataFromCache(String cacheEntryKey) throws StaleContentException;
	public void updateCacheSetting(String cacheEntryKey, CacheSetting cacheSetting);
	
	public void flushEntry(String cacheEntryKey);
	public void flushAll();
	
	
	public static final long serialVersionUID = 8504727456931965460L;
}
