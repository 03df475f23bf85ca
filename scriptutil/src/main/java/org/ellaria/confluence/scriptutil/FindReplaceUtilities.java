package org.ellaria.confluence.scriptutil;

import com.atlassian.confluence.macro.MacroExecutionException;

import java.util.regex.Pattern;

import org.ellaria.confluence.macroutil.MacroInfo;

/**
 * Find and replace on a macro's content: every match of the regular expression of parameter
 * "find" is replaced by parameter "replace" (default empty; $1 and so on name the groups).
 */
public class FindReplaceUtilities {

	/**
	 * A blank "find" parameter turns find and replace off, so the content is returned unchanged.
	 */
	public static boolean needFindReplace(MacroInfo info) {
		return !info.getMacroParams().getString("find", "").isEmpty();
	}

	public static String findReplace(MacroInfo info, String text) throws MacroExecutionException {
		if (text == null || !needFindReplace(info)) {
			return text;
		}
		String find = info.getMacroParams().getString("find", "");
		try {
			// A bad expression throws PatternSyntaxException, an IllegalArgumentException. A
			// replacement naming a missing group, such as $3 with two groups, throws
			// IndexOutOfBoundsException. Both become a macro error.
			return Pattern.compile(find).matcher(text).replaceAll(info.getMacroParams().getString("replace", ""));
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			throw new MacroExecutionException("Invalid find or replace parameter: " + e.getMessage());
		}
	}
}
