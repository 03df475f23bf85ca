/*
 * Cache entry for one rendered macro output, carrying the content with its web resources, a
 * caller-supplied checksum, the render time and any image data.
 */
package org.ellaria.confluence.cache;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.ellaria.confluence.cache.library.bean.CacheSetting;
import org.ellaria.confluence.cache.library.bean.CachedContent;

/**
 * represents rendered wiki to xhtml or wiki
 */
public class CacheMacroContent extends CachedContent {

	private static final long serialVersionUID = -2373539786443357679L;

	private Collection<String> webResources;
	/**
	 * Set once at construction as Date.toString text, so it records when this entry was created.
	 */
	public final String dateRendered = new Date().toString();
	Map<String, byte[]> imageDataMap = new HashMap<String, byte[]>();

	public CacheMacroContent(Object content, Set<String> webResources, long checksum, final CacheSetting setting) {
		super(content, setting);
		this.webResources = webResources;
		this.checksum = checksum;
	}

	/**
	 * Returns the checksum passed to the constructor instead of computing one.
	 */
	public long generateChecksum() {
		return checksum;
	}

	public long calculateContentSize() {
		int webResourceSize = 0;

		for (String webResource : webResources) {
			webResourceSize += webResource.length();
		}
		// Size is content length plus web resource lengths, so 100 content chars with resources of
		// 3 and 4 chars gives 107; null content gives 0 whatever the resources.
		return getContent() != null ? getContent().toString().length() + webResourceSize : 0;
	}

	public Collection<String> getWebResources() {
		return webResources;
	}

	public void setWebResources(final Collection<String> webResources) {
		this.webResources = webResources;
	}

	public Map<String, byte[]> getImageDataMap() {
		return imageDataMap;
	}

	public void setImageDataMap(final Map<String, byte[]> map) {
		imageDataMap = map;
	}
}
