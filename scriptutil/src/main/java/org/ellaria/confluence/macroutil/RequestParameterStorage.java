/*
 * Lets request parameters be read with the typed, case-tolerant getters of MacroParameterStorage,
 * by reducing each parameter to its first value once, at construction.
 */
package org.ellaria.confluence.macroutil;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The parameters of a request (the first value of each), read like macro parameters.
 */
public class RequestParameterStorage extends MacroParameterStorage {

	public RequestParameterStorage(HttpServletRequest request) {
		super(firstValues(request.getParameterMap()));
	}

	private static Map<String, String> firstValues(Map<String, String[]> parameters) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
			// A name with no values is left out, so a getter gives its default for it.
			if (entry.getValue() != null && entry.getValue().length > 0) {
				values.put(entry.getKey(), entry.getValue()[0]);
			}
		}
		return values;
	}
}
