/*
 * Settings for a cache administrator: cacheKey is the name under which DefaultCacheAdministrator
 * creates and looks up its cache. Capacity and maximum entries stay -1 until set.
 */
package org.ellaria.confluence.cache.library.bean;

import java.io.Serializable;

public class Config implements Serializable {
	private static final long serialVersionUID = -4281586622829786489L;

	private String cacheKey = null;
	private long cacheCapacity = -1;
	private long maxEntries = -1;


	public long getCacheCapacity() {
		return cacheCapacity;
	}

	public void setCacheCapacity(long cacheCapacity) {
		this.cacheCapacity = cacheCapacity;
	}

	public String getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	public long getMaxEntries() {
		return maxEntries;
	}

	public void setMaxEntries(long maxEntries) {
		this.maxEntries = maxEntries;
	}

}
