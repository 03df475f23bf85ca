package org.ellaria.confluence.scriptutil;

import com.atlassian.confluence.macro.MacroExecutionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers shared by the macros: parameters, text, tables and CSV.
 */
public class ScriptUtils {

	private static final Logger log = LoggerFactory.getLogger(ScriptUtils.class);

	/**
	 * Seeded with the start time, so ids stay unique across restarts as well.
	 */
	private static final AtomicLong uniqueId = new AtomicLong(System.currentTimeMillis());

	/**
	 * A parameter as a boolean: "true" in any case is true, any other value false; an absent or
	 * blank value gives the default.
	 */
	public static boolean getBoolean(String name, boolean defaultValue, Map<String, String> params) {
		String value = (params == null) ? null : params.get(name);
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		return Boolean.parseBoolean(value.trim());
	}

	/**
	 * A number unique within this process.
	 */
	public static long getUniqueId() {
		return uniqueId.incrementAndGet();
	}

	/**
	 * Column types as the quoted list the table sorter's script takes: "S,I,M(YYYY-MM-DD)" gives
	 * "'S','I','M(YYYY-MM-DD)'". Commas within parentheses belong to the type.
	 */
	public static String generateColumnTypesString(String types) {
		List<String> list = new ArrayList<String>();
		if (types != null) {
			int depth = 0;
			StringBuilder type = new StringBuilder();
			for (char c : types.toCharArray()) {
				if (c == ',' && depth == 0) {
					list.add(type.toString());
					type.setLength(0);
					continue;
				}
				depth += (c == '(') ? 1 : (c == ')' && depth > 0) ? -1 : 0;
				type.append(c);
			}
			list.add(type.toString());
		}
		return generateColumnTypesString(list);
	}

	public static String generateColumnTypesString(List<String> types) {
		StringBuilder result = new StringBuilder();
		if (types != null && !(types.size() == 1 && types.get(0).trim().isEmpty())) {
			for (String type : types) {
				if (result.length() > 0) {
					result.append(',');
				}
				result.append('\'').append((type == null) ? "" : type.trim().replace("'", "")).append('\'');
			}
		}
		return result.toString();
	}

	/**
	 * Parses CSV data into one flat list of fields. Each row end in the data adds an element that
	 * holds the end-of-line character, so that the rows can be told apart; a last row without a
	 * line end adds none. A field that starts with the quote character runs to the closing quote,
	 * and a doubled quote within it stands for one quote. When the end-of-line character is a line
	 * feed, a carriage return before it is dropped.
	 */
	public static List<String> csvDataAsList(String data, String delimiter, char quote, char eol) throws MacroExecutionException {
		List<String> values = new ArrayList<String>();
		if (data == null) {
			return values;
		}
		String eolString = String.valueOf(eol);
		StringBuilder field = new StringBuilder();
		boolean fieldStarted = false;
		int i = 0;
		while (i < data.length()) {
			char c = data.charAt(i);
			if (!fieldStarted && c == quote) {
				int end = i + 1;
				while (true) {
					int close = data.indexOf(quote, end);
					if (close < 0) {
						throw new MacroExecutionException("CSV data has a quoted value without its closing quote: " + data.substring(i));
					}
					field.append(data, end, close);
					if (close + 1 < data.length() && data.charAt(close + 1) == quote) {
						field.append(quote);
						end = close + 2;
					} else {
						i = close + 1;
						break;
					}
				}
				fieldStarted = true;
			} else if (!delimiter.isEmpty() && data.startsWith(delimiter, i)) {
				values.add(field.toString());
				field.setLength(0);
				fieldStarted = false;
				i += delimiter.length();
			} else if (c == eol || (eol == '\n' && c == '\r' && i + 1 < data.length() && data.charAt(i + 1) == '\n')) {
				values.add(field.toString());
				values.add(eolString);
				field.setLength(0);
				fieldStarted = false;
				i += (c == eol) ? 1 : 2;
			} else {
				field.append(c);
				fieldStarted = true;
				i++;
			}
		}
		if (fieldStarted || field.length() > 0 || (!values.isEmpty() && !eolString.equals(values.get(values.size() - 1)))) {
			values.add(field.toString());
		}
		log.debug("csv values: {}", values.size());
		return values;
	}
}
