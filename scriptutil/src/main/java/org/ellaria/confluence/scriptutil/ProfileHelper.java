package org.ellaria.confluence.scriptutil;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBean;

import java.util.Map;

import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.macrosecurity.utils.MacroSecurityUtils;

/**
 * The connection profile a macro names in its "profile" parameter, from the profiles kept in the
 * global settings as a map of profile name to "key=value|key=value" (ScriptUtils.getMap).
 */
public class ProfileHelper {

	private final String profileName;
	private final Map<String, String> profile;

	/**
	 * @throws MacroExecutionException when macro security refuses the profile parameter, or no
	 *             profile has the name
	 */
	@SuppressWarnings("unchecked")
	public ProfileHelper(MacroInfo info, I18NBean i18nBean, String i18nKey, BandanaManager bandanaManager, UserAccessor userAccessor, String profileMapBandanaKey,
			String macroName) throws MacroExecutionException {
		this.profileName = info.getMacroParams().getString("profile", "");
		// The security check runs before the stored profiles are read, so a refused parameter
		// fails first.
		MacroSecurityUtils.securityCheck(bandanaManager, userAccessor, macroName, info, "profile", null);
		// The profiles are read from the global context. The map may be absent.
		Map<String, String> profiles = (Map<String, String>) bandanaManager.getValue(new ConfluenceBandanaContext(), profileMapBandanaKey);
		String stored = (profiles == null) ? null : profiles.get(profileName);
		// No stored map and no entry of the name give the same error.
		if (stored == null) {
			throw new MacroExecutionException("No profile is named " + profileName + ".");
		}
		this.profile = ScriptUtils.getMap(stored);
	}

	public String getProfileName() {
		return profileName;
	}

	public String getUrlParameter() {
		return getStringParameter("url", null);
	}

	/**
	 * The profile's value; the default when it has none.
	 */
	public String getStringParameter(String name, String defaultValue) {
		String value = profile.get(name);
		// An empty value counts as absent, so a profile can't set a value to "" over a default.
		return (value == null || value.isEmpty()) ? defaultValue : value;
	}
}
