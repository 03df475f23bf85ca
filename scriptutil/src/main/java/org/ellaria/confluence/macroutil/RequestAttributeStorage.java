package org.ellaria.confluence.macroutil;

import javax.servlet.http.HttpServletRequest;

/**
 * Values kept as attributes of a request, so they last as long as the request, for example a
 * counter of the macros of one kind on the page.
 */
public class RequestAttributeStorage {

	private final HttpServletRequest request;

	public RequestAttributeStorage(HttpServletRequest request) {
		this.request = request;
	}

	public int getInteger(String key, int defaultValue) {
		Object value = request.getAttribute(key);
		// A stored Number is used as it is, and intValue drops any fraction: 2.9 gives 2. Anything
		// else is parsed from its text, and text that is no number throws NumberFormatException.
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return (value == null || value.toString().trim().isEmpty()) ? defaultValue : Integer.parseInt(value.toString().trim());
	}

	public void setInteger(String key, Integer value) {
		// Under the servlet API, passing null removes the attribute.
		request.setAttribute(key, value);
	}
}
