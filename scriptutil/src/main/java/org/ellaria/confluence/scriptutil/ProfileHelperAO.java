package org.ellaria.confluence.scriptutil;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;

/**
 * Fetches content through a connection profile stored by the plug-in (ProfileBean): the profile's
 * URL, with its user and password (basic authentication) or its access token (bearer), its URL
 * parameters ("a=1&amp;b=2") added to the query and its header parameters ("Name:value", one a
 * line or comma-separated) sent as headers. In the parameters, $user, $password and $accessToken
 * stand for the profile's values.
 */
public class ProfileHelperAO {

	/**
	 * Same as the overload below, with no addresses blocked besides the built-in ones (null).
	 */
	public static String getUrlParameter(ProfileBean profile, MacroInfo info, String paramName, String defaultValue, BandanaManager bandanaManager,
			String whitelistOptionKey, String blacklistOptionKey) throws MacroExecutionException {
		return getUrlParameter(profile, info, paramName, defaultValue, bandanaManager, whitelistOptionKey, blacklistOptionKey, null);
	}

	/**
	 * The URL to fetch: the profile's URL, followed by the macro's value of the parameter when that
	 * is a path rather than a URL of its own (its leading "#" dropped); checked against the allow
	 * and block lists.
	 */
	public static String getUrlParameter(ProfileBean profile, MacroInfo info, String paramName, String defaultValue, BandanaManager bandanaManager,
			String whitelistOptionKey, String blacklistOptionKey, String[] blacklistDomainValues) throws MacroExecutionException {
		String url = StringUtils.defaultString(profile.getUrl());
		String path = info.getMacroParams().getString(paramName, defaultValue);
		if (StringUtils.isNotBlank(path)) {
			path = StringUtils.removeStart(path.trim(), "#");
			if (!path.matches("(?i)[a-z][a-z0-9+.-]*://.*")) {
				url = StringUtils.removeEnd(url, "/") + (path.startsWith("/") ? path : "/" + path);
			}
		}
		// Checked after the path is joined, so the lists see the full address; throws when it is
		// not allowed.
		ScriptUtils.checkUrlIsAllowed(url, true, bandanaManager, whitelistOptionKey, blacklistOptionKey, blacklistDomainValues);
		return url;
	}

	/**
	 * Reads the whole answer in the macro's "encoding" parameter (UTF-8 when blank) and closes the
	 * stream.
	 */
	public static String retrieveDataFromUrl(MacroInfo info, ProfileBean profile, String url, SettingsManager settingsManager, I18nResolver i18nResolver,
			String pluginKey) throws MacroExecutionException, IOException {
		return ScriptUtils.getStreamAsString(info, getUrlStream(info, profile, url, settingsManager, i18nResolver, pluginKey));
	}

	/**
	 * The stream is returned open; the caller must close it.
	 */
	public static InputStream getUrlStream(MacroInfo info, ProfileBean profile, String url, SettingsManager settingsManager, I18nResolver i18nResolver,
			String pluginKey) throws MacroExecutionException {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		// a profile read from storage keeps its secrets encrypted
		String password = EncryptDecryptHelper.decryptText(profile.getPassword(), profile.getPassword());
		String accessToken = EncryptDecryptHelper.decryptText(profile.getAccessToken(), profile.getAccessToken());
		// Basic authentication needs both a user and a password; otherwise a token, if any, is
		// sent as bearer.
		if (StringUtils.isNotBlank(profile.getUser()) && StringUtils.isNotBlank(password)) {
			String credentials = profile.getUser() + ":" + password;
			// User "u" and password "p" give "Basic dTpw".
			headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		} else if (StringUtils.isNotBlank(accessToken)) {
			headers.put("Authorization", "Bearer " + accessToken);
		}
		// Header parameters are put after Authorization, so one named exactly "Authorization"
		// replaces it.
		String headerParams = substitute(profile, password, accessToken, profile.getHeaderParams());
		if (StringUtils.isNotBlank(headerParams)) {
			for (String header : headerParams.split("[\\n,]")) {
				int colon = header.indexOf(':');
				if (colon > 0) {
					headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
				}
			}
		}
		String urlParams = substitute(profile, password, accessToken, profile.getUrlParams());
		if (StringUtils.isNotBlank(urlParams)) {
			// Uses "&" when the URL has a query already: "h/x?a=1" and "?b=2" give "h/x?a=1&b=2".
			url = url + (url.contains("?") ? "&" : "?") + StringUtils.removeStart(urlParams.trim(), "?");
		}
		return ScriptUtils.getUrlStream(url, headers);
	}

	/**
	 * Null text stays null; a missing user, password or token stands as "".
	 */
	private static String substitute(ProfileBean profile, String password, String accessToken, String text) {
		if (text == null) {
			return null;
		}
		return text.replace("$user", StringUtils.defaultString(profile.getUser())).replace("$password", StringUtils.defaultString(password))
				.replace("$accessToken", StringUtils.defaultString(accessToken));
	}
}
