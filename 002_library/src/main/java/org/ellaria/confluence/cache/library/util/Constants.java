package org.ellaria.confluence.cache.library.util;

/**
 * Constants of the cache library.
 */
public class Constants {

	/**
	 * Refresh period of cached content, in seconds, when none is given: one day.
	 */
	public static final long DEFAULT_REFRESH = 24 * 60 * 60;
}
