/*
 * Concrete CachedContent that measures content by its toString form. The checksum is the CRC32 of
 * those bytes in the platform default charset, and the size is the character count. Both are 0 for
 * null content.
 */
package org.ellaria.confluence.cache.library.bean;

import java.util.zip.CRC32;

public class DefaultCachedContent extends CachedContent{

	private static final long serialVersionUID = -2373539786443357679L;

	public DefaultCachedContent(Object content, CacheSetting cacheSetting) {
		super(content, cacheSetting);
	}
	
	public DefaultCachedContent(Object content) {
		super(content);
	}

	@Override
	public long generateChecksum() {
		CRC32 crc = new CRC32();
		// Uses the toString form of the content; null content adds no bytes.
		if (getContent() != null) {
			crc.update(getContent().toString().getBytes());
		}
		return crc.getValue();
	}

	@Override
	public long calculateContentSize() {
		return getContent() !=null ? getContent().toString().length() : 0;
	}

	
}
