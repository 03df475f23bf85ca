/*
 * Immutable key naming one cached macro output by space, page, id and output type; it renders as a
 * colon-joined string and compares field by field.
 */
package org.ellaria.confluence.cache;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple class for cache keys
 */
public class CacheKey {

	private static final char SEPARATOR = ':';

	private final String spaceKey;
	private final String pageName;
	private final String id;
	private final String outputType;
	private String cacheKey = null;

	public CacheKey(String spaceKey, String pageName, String id, String outputType) {
		// Only space key and page name have ':' replaced by '_', so they cannot add separators,
		// while id and outputType are kept as given. For example space "A:B", page "Home", id "7"
		// and type "html" give "A_B:Home:7:html".
		this.spaceKey = replaceIllegalChars(spaceKey);
		this.pageName = replaceIllegalChars(pageName);
		this.id = id;
		this.outputType = outputType;
	}

	public CacheKey withOutputType(final String newOutputType) {
		// The fields are already sanitized, so sanitizing them again in the constructor changes
		// nothing.
		return new CacheKey(spaceKey, pageName, id, newOutputType);
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public String getPageName() {
		return pageName;
	}

	public String getId() {
		return id;
	}

	public String getOutputType() {
		return outputType;
	}

	@Override
	public String toString() {
		// Built lazily and reused; if two threads race here, both compute the same string.
		if (cacheKey == null) {
			cacheKey = spaceKey + SEPARATOR + pageName + SEPARATOR + id + SEPARATOR + outputType;
		}
		return cacheKey;
	}

	@Override
	public int hashCode() {
		return hashCode(spaceKey, pageName, id, outputType);
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof CacheKey)) {
			return false;
		}

		final CacheKey that = (CacheKey) o;
		boolean equal = equals(spaceKey, that.spaceKey);
		equal &= equals(pageName, that.pageName);
		equal &= equals(id, that.id);
		equal &= equals(outputType, that.outputType);

		return equal;
	}

	private static String replaceIllegalChars(final String value) {
		return StringUtils.replaceChars(value, SEPARATOR, '_');
	}

	private static boolean equals(final Object left, final Object right) {
		return (left != null && left.equals(right)) || (left == right);
	}

	/**
	 * Sums the field hashes with null counted as 0, consistent with equals, which treats two nulls
	 * as equal.
	 */
	private static int hashCode(final Object... args) {
		int hashCode = 0;
		for (final Object o : args) {
			hashCode += (o == null ? 0 : o.hashCode());
		}
		return hashCode;
	}
}
