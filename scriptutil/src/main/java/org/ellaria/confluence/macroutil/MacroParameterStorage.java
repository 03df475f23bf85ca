package org.ellaria.confluence.macroutil;

import java.util.Map;

/**
 * Named string values read as text, numbers or booleans, each with the default for a value that
 * is missing.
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
		String value = values.get(key);
		return (value == null || value.isEmpty()) ? defaultValue : value;
	}

	/**
	 * The value as a number; the default when it is missing or blank. A value that is no number
	 * throws NumberFormatException.
	 */
	public int getInteger(String key, int defaultValue) {
		String value = values.get(key);
		return (value == null || value.trim().isEmpty()) ? defaultValue : Integer.parseInt(value.trim());
	}

	/**
	 * "true" in any case is true, any other value false; the default when missing or blank.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		String value = values.get(key);
		return (value == null || value.trim().isEmpty()) ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
