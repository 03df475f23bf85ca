package org.ellaria.confluence.macrosecurity.utils;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.PluginAccessor;

import java.util.Arrays;
import java.util.Properties;

import org.ellaria.confluence.macroutil.MacroInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Macro security: rules that restrict who may run a macro, or use one of its parameters.
 * <p>
 * The rules are the Properties stored in the global settings under
 * org.ellaria.confluence.macrosecurity.properties; security is enabled while they are stored. A
 * rule's key is the macro name ("xslt"), or the macro name and a parameter name ("xslt.profile");
 * its value lists the users (comma-separated names) who may. Without a rule for it, a macro or
 * parameter is open to everyone. The user is the current one, unless the rendering carries
 * org.ellaria.confluence.macrosecurity.avoid_user_check = "true" (content rendered again by a
 * servlet on behalf of a page that was checked when it was shown).
 */
public class MacroSecurityUtils {

	private static final Logger log = LoggerFactory.getLogger(MacroSecurityUtils.class);

	private static final String PROPERTIES_KEY = "org.ellaria.confluence.macrosecurity.properties";
	private static final String AVOID_USER_CHECK = "org.ellaria.confluence.macrosecurity.avoid_user_check";

	public static boolean isSecurityEnabled(BandanaManager bandanaManager) {
		// Only a stored Properties counts. Any other kind of stored value is treated as no rules,
		// so security is off.
		return getRules(bandanaManager) != null;
	}

	/**
	 * Checks that the current user may run the macro.
	 *
	 * @throws MacroExecutionException when a rule refuses it
	 */
	public static boolean securityCheck(BandanaManager bandanaManager, UserAccessor userAccessor, String macroName, MacroInfo info) throws MacroExecutionException {
		return securityCheck(bandanaManager, userAccessor, macroName, info, null, null);
	}

	/**
	 * Checks that the current user may use the parameter of the macro (the macro itself when the
	 * parameter name is null).
	 *
	 * @return true when allowed
	 * @throws MacroExecutionException when a rule refuses it
	 */
	public static boolean securityCheck(BandanaManager bandanaManager, UserAccessor userAccessor, String macroName, MacroInfo info, String paramName,
			String paramValue) throws MacroExecutionException {
		Properties rules = getRules(bandanaManager);
		// Macro "xslt" with parameter "profile" gives the key "xslt.profile". A parameter check
		// looks only at its own key and never at the macro's rule.
		String key = (paramName == null) ? macroName : macroName + "." + paramName;
		String allowed = (rules == null) ? null : rules.getProperty(key);
		// Without a rule for the key, everyone is allowed. A rendering marked to avoid the user
		// check is also allowed without looking at the user.
		if (allowed == null || avoidUserCheck(info)) {
			return true;
		}
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		// The list is split on commas, with the spaces around them dropped: " a , b " gives [a,
		// b]. Names must match exactly, case included. Once a rule exists, no user at all means
		// refused.
		if (user == null || !Arrays.asList(allowed.trim().split("\\s*,\\s*")).contains(user.getName())) {
			log.debug("macro security refuses {} for {}", key, user);
			throw new MacroExecutionException((paramName == null) ? "Macro security: the " + macroName + " macro is not permitted for this user."
					: "Macro security: parameter " + paramName + " of the " + macroName + " macro is not permitted for this user.");
		}
		return true;
	}

	/**
	 * This performs the same check as the overload without the plug-in accessor.
	 */
	public static boolean securityCheck(BandanaManager bandanaManager, UserAccessor userAccessor, PluginAccessor pluginAccessor, String macroName, MacroInfo info,
			String paramName, String paramValue) throws MacroExecutionException {
		return securityCheck(bandanaManager, userAccessor, macroName, info, paramName, paramValue);
	}

	/**
	 * True for a request answered by a plug-in's servlet, which renders content on behalf of a
	 * page rather than for a viewer.
	 */
	public static boolean avoidUserCheckForUri(String requestUri) {
		// The text may appear anywhere in the URI, not only at its start.
		return requestUri != null && requestUri.contains("/plugins/servlet/");
	}

	private static boolean avoidUserCheck(MacroInfo info) {
		// Only the exact string "true" turns the check off; "TRUE" does not.
		return info != null && info.getConversionContext() != null && "true".equals(info.getConversionContext().getProperty(AVOID_USER_CHECK));
	}

	private static Properties getRules(BandanaManager bandanaManager) {
		// The rules are read on every check, so a change to them applies from the next check on.
		Object rules = bandanaManager.getValue(new ConfluenceBandanaContext(), PROPERTIES_KEY);
		return (rules instanceof Properties) ? (Properties) rules : null;
	}
}
