package org.ellaria.confluence.scriptutil;

import com.atlassian.bandana.BandanaManager;

import org.ellaria.confluence.macroutil.MacroInfo;

/**
 * What LicensedScriptMacro.getDataAllowUrl needs to read a parameter's content: the macro call,
 * the parameter, and the settings that allow or block the URLs it may name.
 */
public class ScriptLibCommonBean {

	/**
	 * Plain holder: nothing is checked or defaulted, so every field is null (false for wantJson)
	 * until set.
	 */
	private MacroInfo macroInfo;
	private ProfileHelper profileHelper;
	private String parameterName;
	private boolean wantJson;
	private BandanaManager bandanaManager;
	private String configKey;
	private String blacklistConfigKey;
	private String[] blacklistDomainValues;

	public MacroInfo getMacroInfo() {
		return macroInfo;
	}

	public void setMacroInfo(MacroInfo macroInfo) {
		this.macroInfo = macroInfo;
	}

	public ProfileHelper getProfileHelper() {
		return profileHelper;
	}

	public void setProfileHelper(ProfileHelper profileHelper) {
		this.profileHelper = profileHelper;
	}

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	public boolean isWantJson() {
		return wantJson;
	}

	public void setWantJson(boolean wantJson) {
		this.wantJson = wantJson;
	}

	public BandanaManager getBandanaManager() {
		return bandanaManager;
	}

	public void setBandanaManager(BandanaManager bandanaManager) {
		this.bandanaManager = bandanaManager;
	}

	/**
	 * The key of the setting ("on"/"off") that limits URLs to the host's allow list.
	 */
	public String getConfigKey() {
		return configKey;
	}

	public void setConfigKey(String configKey) {
		this.configKey = configKey;
	}

	/**
	 * The key of the setting ("on"/"off") that refuses URLs of blocked addresses.
	 */
	public String getBlacklistConfigKey() {
		return blacklistConfigKey;
	}

	public void setBlacklistConfigKey(String blacklistConfigKey) {
		this.blacklistConfigKey = blacklistConfigKey;
	}

	/**
	 * Addresses blocked besides the built-in ones (BlacklistDomains); may be null.
	 */
	public String[] getBlacklistDomainValues() {
		return blacklistDomainValues;
	}

	public void setBlacklistDomainValues(String[] blacklistDomainValues) {
		// The array is kept as given, not copied; later changes to it show wherever the bean's
		// value is used.
		this.blacklistDomainValues = blacklistDomainValues;
	}
}
