package org.ellaria.confluence.cache.library.util;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders the keys of a map by their values, lowest first. Keys with equal values are ordered by
 * the keys themselves, so that two different keys never compare as equal and a TreeMap built on
 * this comparator keeps every key.
 */
public class ValueComparator implements Comparator<String> {

	private final Map<String, Long> base;

	public ValueComparator(Map<String, Long> base) {
		this.base = base;
	}

	@Override
	public int compare(String a, String b) {
		// For a key missing from base, get returns null, and comparing it throws
		// NullPointerException.
		int byValue = base.get(a).compareTo(base.get(b));
		return byValue != 0 ? byValue : a.compareTo(b);
	}
}
