/*
 * Manages one Atlassian cache of CachedContent, named by the Config's cache key, through a lazily
 * created singleton. The constructor creates the cache or clears an existing one. After that,
 * every operation looks the cache up again by key through getExistingCache instead of keeping a
 * reference. Writes stamp each entry's access time, size and checksum. Reads compare the time
 * since last access with the entry's refresh period and throw StaleContentException for expired or
 * missing entries. A cron expression in the entry's setting can shorten that period.
 */
package org.ellaria.confluence.cache.library.admin;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.spring.container.ContainerManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.cache.library.bean.CacheSetting;
import org.ellaria.confluence.cache.library.bean.CachedContent;
import org.ellaria.confluence.cache.library.bean.Config;
import org.ellaria.confluence.cache.library.exception.StaleContentException;
import org.ellaria.confluence.cache.library.listener.CacheListener;
import org.ellaria.confluence.cache.library.util.CacheUtil;

public class DefaultCacheAdministrator implements CacheAdministrator{
	
	private static final long serialVersionUID = -6547817633253495324L;
	private static final Logger log = LoggerFactory.getLogger(DefaultCacheAdministrator.class);
	/**
	 * Both managers are fetched from the container once, when the class is initialised.
	 */
	private static final CacheManager atlassianCacheManager = (CacheManager) ContainerManager.getComponent("cacheManager");
	private static final ClusterManager clusterManager = (ClusterManager) ContainerManager.getComponent("clusterManager");
	/**
	 * Stays null until getInstance runs, so getCacheAdministrator returns null before that.
	 */
	private static DefaultCacheAdministrator instance = null;
	protected Config config;

	
	private DefaultCacheAdministrator(Config config){
		this.config = config;
		createCache();
	}
	
	/**
	 * Only the Config passed on the first call is used; later calls return the existing instance
	 * and ignore their argument.
	 */
	public static DefaultCacheAdministrator getInstance(Config config) {
		if (instance == null) {
			instance = new DefaultCacheAdministrator(config);
		}
		return instance;
	}
	
	public static DefaultCacheAdministrator getCacheAdministrator(){
		return instance;
	}
	
	/**
	 * Creates a new cache, or flushes an existing one and re-registers the listener.
	 * 
	 * @return the cache
	 */
	public Cache<String, CachedContent> createCache(){
		
		Cache<String, CachedContent> dataCache;
		
		// A null managed cache means nothing is registered under this key yet.
		if (atlassianCacheManager.getManagedCache(getConfig().getCacheKey()) == null){
			// Expire-after-access is set to Integer.MAX_VALUE seconds, so the platform does not
			// expire entries in practice and staleness is decided by isStale. The null loader
			// means entries appear only through put.
			dataCache = atlassianCacheManager.<String, CachedContent> getCache(getConfig().getCacheKey(), null,
					getAtlassianCacheSetting(Integer.MAX_VALUE,clusterManager.isClustered()));
			
			dataCache.addListener(CacheListener.getInstance(),false);
			
			log.debug("Created new  cache with key : {} ",getConfig().getCacheKey());
		} else {
			log.debug("Cache with key {} already exists. Just re-register listener.",getConfig().getCacheKey());
			// When the cache already exists, its contents are cleared and the listener is
			// registered again.
			dataCache = getExistingCache();
			flushAll();
			dataCache.addListener(CacheListener.getInstance(), false);
		}
		
		return dataCache;
	}
	
	/**
	 * Puts data into cache.
	 * 
	 * @param cacheEntryKey  key of the cache entry
	 * @param cachedContent  Data to put into Cache
	 */
	@SuppressWarnings("unchecked")
	public void putInCache(String cacheEntryKey, CachedContent cachedContent){
		Cache<String, CachedContent> dataCache;
		dataCache = getExistingCache();
		// The refresh period is adjusted first, using the last-access time the content still
		// carries; updateMetaData then resets that time to now and recomputes size and checksum.
		updateRefreshPeriod(cachedContent);
		cachedContent.updateMetaData();
		dataCache.put(cacheEntryKey, cachedContent);
	}
	
	/**
	 * Retrieves data from Cache.
	 * 
	 * @param cacheEntryKey key of the cache entry
	 * @return Data retrieved from Cache
	 */
	@SuppressWarnings("unchecked")
	public CachedContent getDataFromCache(String cacheEntryKey) throws StaleContentException{
		Cache<String, CachedContent> dataCache;
		dataCache = getExistingCache();
		CachedContent content = null;
		try{
			if (dataCache!=null){ //initial request might happen before any write request, in that case cache object would be null.
				if(dataCache.get(cacheEntryKey) != null) {
					content = (CachedContent) dataCache.get(cacheEntryKey);
					log.debug("Content Retrived from cache for {}",cacheEntryKey);
					// The cron rule is applied on every read, before the stale check, so a lowered
					// refresh period counts for this read.
					if(content.getCacheSetting().getCronExpression()!=null){
						updateRefreshPeriod(content);
					
					}
					
					if(isStale(content)){
						log.debug("Stale content found in cache.");
						throw new StaleContentException(content);
					}
					
					//If not stale then update atime
					content.setLastAccessTime(Calendar.getInstance().getTimeInMillis());
					log.debug("LastAccessTime in content:{}",content.getLastAccessTime());
					return content;
	
				} else {
					log.debug("Entry not yet cached.");
					// A missing entry is reported the same way as an expired one, with null
					// content.
					throw new StaleContentException(content); //Not yet cached.
				}
				
			} else {
				log.debug("Cache object not yet created.");
				// A cache that is not registered yields null, not an exception.
				return null;
			}
		}catch(Exception e){
			
			// Any other failure, such as an entry whose CacheSetting is null, is logged and turned
			// into StaleContentException with whatever content was read. The
			// StaleContentExceptions thrown above land here as well and are rethrown as new ones
			// carrying the same content.
			if( !(e instanceof StaleContentException) ){
				log.error("Error while retrieving data from Cache. {}",e.getMessage());
			}
			throw new StaleContentException(content);
		}
		
	}
	
	
	/**
	 * Updates CacheSetting for CachedContent
	 * 
	 * @param cacheEntryKey : key of the cache entry
	 * @param cacheSetting Cache setting
	 */
	@SuppressWarnings("unchecked")
	public void updateCacheSetting(String cacheEntryKey, CacheSetting cacheSetting) {
		Cache<String, CachedContent> dataCache;
		dataCache = getExistingCache();
		CachedContent cachedContent = null;
		// Does nothing if the cache or the entry does not exist.
		if (dataCache!=null){
			if(dataCache.get(cacheEntryKey) != null) {
				cachedContent = (CachedContent) dataCache.get(cacheEntryKey);
				cachedContent.setCacheSetting(cacheSetting);
				// Changes apply to the object returned by get and are put back, so they also
				// stick where the cache hands out copies.
				cachedContent = updateRefreshPeriod(cachedContent);
				dataCache.put(cacheEntryKey, cachedContent);
				log.debug("content.refreshPeriod:{}",cachedContent.getCacheSetting().getRefreshPeriod());
			}
		}
	}
	
	/**
	 * Update refreshPeriod based on cronExpre, if exists.
	 * 
	 * @param cachedContent : CachedContent
	 * @return CachedContent with updated refreshPeriod. 
	 */
	private CachedContent updateRefreshPeriod(CachedContent cachedContent) {
		// The cron-derived period can only lower a positive refresh period, never raise it. For
		// example, with 3600 and a cron result of 900 the period becomes 900, while a cron result
		// of 7200 leaves it at 3600. A period of 0 or less is never changed. The CacheSetting is
		// mutated in place.
		String cronExpression = cachedContent.getCacheSetting().getCronExpression();
		if (cronExpression!=null && cronExpression.length()>0){
			long refreshPeriodFromCron = CacheUtil.getRefreshPeriodFromCronExpression(cronExpression,cachedContent.getLastAccessTime());
			if (refreshPeriodFromCron > 0) {
				if (cachedContent.getCacheSetting().getRefreshPeriod() > 0
						&& refreshPeriodFromCron < cachedContent.getCacheSetting().getRefreshPeriod()) {
					cachedContent.getCacheSetting().setRefreshPeriod(refreshPeriodFromCron);
					log.debug("refreshPeriod set in CachedContent:{}",refreshPeriodFromCron);
				}
			}
		}
		log.debug("refreshPeriod:{}",cachedContent.getCacheSetting().getRefreshPeriod());
		return cachedContent;
	}
	
	/**
	 * Remove the given key specific entry from cache, if it exists.
	 */
	public void flushEntry(String cacheEntryKey){
		Cache<String, CachedContent> dataCache;
		dataCache = getExistingCache();
		if(dataCache != null){
			log.debug("Removing entry : {}",cacheEntryKey);
			dataCache.remove(cacheEntryKey);
		}
	}
	
	/**
	 * Remove all the data from cache
	 */
	public void flushAll(){
		Cache<String, CachedContent> dataCache;
		dataCache = getExistingCache();
		if(dataCache != null){
			log.debug("Clearing cache.");
			dataCache.removeAll();
		}
	}


	private CacheSettings getAtlassianCacheSetting(long refreshPeriod,final boolean isCluster){
		// The refresh period is passed to the platform as seconds of expiry after access.
		return getAtlassianCacheSettingBuilder(isCluster)
				.expireAfterAccess(refreshPeriod, TimeUnit.SECONDS)
				.build();
	}
	private CacheSettingsBuilder getAtlassianCacheSettingBuilder(final boolean isCluster){
		
		// Both variants are flushable, so removeAll is allowed. A clustered cache is remote and
		// replicates by copying values, which relies on CachedContent being Serializable;
		// otherwise the cache is local.
		CacheSettingsBuilder cacheSettingBuilder = new CacheSettingsBuilder()
			.flushable();
		if (isCluster) {
			return cacheSettingBuilder.flushable().remote().replicateViaCopy();
		} else {
			return // Local cache
			cacheSettingBuilder.flushable().local();
		}
	}
	
	
	/**
	 * Returns null both when no cache is registered and when the lookup throws (the stack trace is
	 * printed). Callers here check for null before using the result.
	 */
	public Cache<String, CachedContent> getExistingCache() {
		try {
			if (atlassianCacheManager.getManagedCache(getConfig().getCacheKey())!=null){
				return atlassianCacheManager.<String, CachedContent> getCache(getConfig().getCacheKey());

			} else {
				log.debug("Key cache does not exist.");
				return null;
			}
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}

	private boolean isStale(CachedContent content) {
		// Last-access time is in milliseconds and the refresh period in seconds, hence the
		// multiplication by 1000. For example, a period of 60 read 60000 ms after the last access
		// gives 60000 >= 60000, so the entry is stale. A period of 0 makes every entry stale.
		long sinceLastAccess = Calendar.getInstance().getTimeInMillis() - content.getLastAccessTime();
		if(sinceLastAccess >= (content.getCacheSetting().getRefreshPeriod()  * 1000)){
			log.debug("Content is Stale based on RefreshPeriod {}",content.getCacheSetting().getRefreshPeriod());
			return true;
		} else {
			return false;
		}
	}
	
	public Config getConfig() {
		return config;
	}

	public void setConfig(Config config) {
		this.config = config;
	}
	
	
}
