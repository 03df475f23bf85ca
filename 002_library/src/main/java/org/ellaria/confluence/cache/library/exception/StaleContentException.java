/*
 * Checked exception that carries a CachedContent with its message, so a catcher can still reach
 * the cached entry; both constructors store it and the getter returns it.
 */
package org.ellaria.confluence.cache.library.exception;

import org.ellaria.confluence.cache.library.bean.CachedContent;

public final class StaleContentException extends Exception {

	private static final long serialVersionUID = 3800777602412850833L;

	private CachedContent cacheContent = null;

	public StaleContentException(String message, CachedContent cacheContent) {

		super(message);

		this.cacheContent = cacheContent;

	}

	/**
	 * No message is set here, so getMessage returns null.
	 */
	public StaleContentException(CachedContent cacheContent) {
		this.cacheContent = cacheContent;
	}

	public CachedContent getCacheContent() {

		return this.cacheContent;
	}

}
