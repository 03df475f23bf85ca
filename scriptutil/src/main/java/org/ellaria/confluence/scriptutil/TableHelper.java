package org.ellaria.confluence.scriptutil;

import com.atlassian.confluence.util.GeneralUtil;

/**
 * Helpers of the table macros.
 */
public class TableHelper {

	/**
	 * Whether the host's version is the given one ("8.8") or later, compared number by number.
	 */
	public static boolean isVersionAtLeast(String version) {
		String[] host = GeneralUtil.getVersionNumber().split("\\.");
		String[] wanted = version.split("\\.");
		for (int i = 0; i < wanted.length; i++) {
			String digits = (i < host.length) ? host[i].replaceAll("^(\\d*).*", "$1") : "";
			int hostPart = digits.isEmpty() ? 0 : Integer.parseInt(digits);
			int wantedPart = Integer.parseInt(wanted[i].trim());
			if (hostPart != wantedPart) {
				return hostPart > wantedPart;
			}
		}
		return true;
	}
}
