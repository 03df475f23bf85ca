package org.ellaria.confluence.macroutil;

import java.util.Map;

/**
 * Named string values read as text, numbers or booleans, each with the default for a value that
 * is missing. A name is matched exactly, else in any case ("showErrors" for "showerrors").
 */
public class MacroParameterStorage {

	protected final Map<String, String> values;

	public MacroParameterStorage(Map<String, String> values) {
		this.values = values;
	}

	/**
	 * The value; the default when it is missing or empty.
	 */
	public String getString(String key, String defaultValue) {
		String value = value(key);
		// An empty string counts as missing here but spaces don't. getInteger and getBoolean treat
		// a blank value as missing.
		return (value == null || value.isEmpty()) ? defaultValue : value;
	}

	/**
	 * The value as a number; the default when it is missing or blank. A value that is no number
	 * throws NumberFormatException.
	 */
	public int getInteger(String key, int defaultValue) {
		String value = value(key);
		// " 2 " gives 2.
		return (value == null || value.trim().isEmpty()) ? defaultValue : Integer.parseInt(value.trim());
	}

	/**
	 * "true" in any case is true, any other value false; the default when missing or blank.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		String value = value(key);
		// "yes" and "1" both give false.
		return (value == null || value.trim().isEmpty()) ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	protected String value(String key) {
		// An exact match comes first. The scan that ignores case runs only when that match is
		// absent or null, and it takes the first matching entry in the map's order.
		String value = values.get(key);
		if (value == null) {
			for (Map.Entry<String, String> entry : values.entrySet()) {
				if (key.equalsIgnoreCase(entry.getKey())) {
					return entry.getValue();
				}
			}
		}
		return value;
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
