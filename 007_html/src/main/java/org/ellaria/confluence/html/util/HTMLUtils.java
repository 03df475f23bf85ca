package org.ellaria.confluence.html.util;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.html.ao.entity.ProfileEntity;
import org.ellaria.confluence.html.bean.ProfileAnalyticsBean;
import org.ellaria.confluence.macrosecurity.utils.MacroSecurityUtils;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.EncryptDecryptHelper;
import org.ellaria.confluence.scriptutil.ScriptUtils;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;

/**
 * Utility class for handling the HTML Integration Macro Data
 *
 */
public class HTMLUtils {

    protected final static Logger log = LoggerFactory.getLogger(HTMLUtils.class);

    /**
     * This is a special utility function that validates, sanitize and appends a
     * notification message for HTML Macro. Returns the sanitized and/or the
     * clean String with an appended notification message for Macro (if any)
     * <p>
     * - If 'allowJavascript' is disabled (not checked) in HTML Macro Settings,
     * clean & sanitize the HTML output
     * <p>
     * - If 'allowJavascript' is enabled (checked) in HTML Macro Settings,
     * and security is enabled and the user has execute permission for the macro,
     * return the HTML output unchanged.
     * <p>
     * - If 'allowJavascript' is enabled (checked) in HTML Macro Settings,
     * and security is enabled and the user doesn't have execute permission for the macro,
     * clean the HTML output with an appended notification message
     *
     * @param bandanaManager
     * @param htmlData
     * @return HTMLData : HTML message sanitized
     */
    public static String validateAndSanitizeHTMLMacroXss(final MacroInfo info, final String htmlData, final BandanaManager bandanaManager,
                                                         final UserAccessor userAccessor, final String macroName, final I18nResolver i18nResolver,
                                                         final boolean isNewMacroConfigured) {
        final String[] returnData = new String[1];
        returnData[0] = htmlData;
        if (!allowJavascript(bandanaManager)) {
            if (ScriptUtils.hasXssContent(htmlData)) {
                StringBuilder output = new StringBuilder();
                output.append(ScriptUtils.cleanXssInHtml(htmlData));
                // The warning text is appended only when the allowJavaScriptWarning setting is
                // "on"; if the setting is absent or blank it defaults to off.
                if (HTMLUtils.getConfigValue(bandanaManager, "org.ellaria.confluence.html.allowJavaScriptWarning", false)) {
                    log.debug("Appending warning message");
                    output.append(i18nResolver.getText("org.ellaria.confluence.html.info.javascript.message-warning",
                            i18nResolver.getText("org.ellaria.confluence.html.info.javascript.disallowed-msg")));
                }
                returnData[0] = output.toString();
            }
        } else {
            // "Allow Javascript" is checked in Global config of HTML Macro
            if (MacroSecurityUtils.isSecurityEnabled(bandanaManager)) {
                if (ScriptUtils.hasXssContent(htmlData)) {
                    try {
                        // A permission failure is not propagated. Instead, the output is cleaned
                        // and a restriction notice is appended.
                        checkMacroSecurity(bandanaManager, userAccessor, i18nResolver, info, macroName,
                                "allowJavascript", isNewMacroConfigured);
                    } catch (MacroExecutionException ex) {
                        StringBuilder output = new StringBuilder();
                        output.append(ScriptUtils.cleanXssInHtml(htmlData));
                        output.append(i18nResolver.getText("org.ellaria.confluence.html.info.javascript.message-warning",
                                i18nResolver.getText("org.ellaria.confluence.html.info.javascript.restricted-through-ms")));
                        returnData[0] = output.toString();
                    }
                }
            }
        }
        return returnData[0];
    }

    /**
     * This is a special utility function that validates, sanitizes and appends a
     * notification message for XSLT Macro. Returns the sanitized and/or the
     * clean String with an appended notification message for Macro (if any)
     * <p>
     * - If 'allowJavascript' is disabled (not checked) in HTML Macro Settings,
     * clean & sanitize the HTML output
     * <p>
     * - If 'allowJavascript' is enabled (checked) in HTML Macro Settings,
     * and security is enabled and the user has execute permission for the macro,
     * return the HTML output unchanged.
     * <p>
     * - If 'allowJavascript' is enabled (checked) in HTML Macro Settings,
     * and security is enabled and the user doesn't have execute permission for the macro,
     * clean the HTML output with an appended notification message
     *
     * @param bandanaManager
     * @param userAccessor
     * @param htmlData
     * @param macroName      : Name of the macro
     * @return HTMLData : HTML message sanitized
     */
    public static String validateAndSanitizeXsltMacroXss(final MacroInfo info, final String htmlData, final BandanaManager bandanaManager,
                                                         final UserAccessor userAccessor, final String macroName, final I18nResolver i18nResolver) {
        final String[] returnData = new String[1];
        returnData[0] = htmlData;
        if (!allowJavascript(bandanaManager)) {
            if (ScriptUtils.hasXssContent(htmlData)) {
                StringBuilder output = new StringBuilder();
                output.append(ScriptUtils.cleanXssInHtml(htmlData));
                if (HTMLUtils.getConfigValue(bandanaManager, "org.ellaria.confluence.html.allowJavaScriptWarning", false)) {
                    log.debug("Appending warning message");
                    output.append(i18nResolver.getText("org.ellaria.confluence.html.info.javascript.message-warning",
                            i18nResolver.getText("org.ellaria.confluence.html.info.javascript.disallowed-msg")));
                }
                returnData[0] = output.toString();
            }
        } else {
            // "Allow Javascript" is checked in Global config of HTML Macro
            if (MacroSecurityUtils.isSecurityEnabled(bandanaManager)) {
                if (ScriptUtils.hasXssContent(htmlData)) {
                    Properties enabledProperties = getProperties("org.ellaria.confluence.macrosecurity.properties", bandanaManager, i18nResolver);
                    final String MS_ALLOW_JAVASCRIPT = macroName + "." + "allowJavascript";
                    if ((!enabledProperties.isEmpty() && (enabledProperties.getProperty(MS_ALLOW_JAVASCRIPT) != null))) {
                        try {
                            MacroSecurityUtils.securityCheck(bandanaManager, userAccessor, macroName, info, "allowJavascript",
                                    null);
                        } catch (MacroExecutionException e) {
                            StringBuilder output = new StringBuilder();
                            output.append(ScriptUtils.cleanXssInHtml(htmlData));
                            output.append(i18nResolver.getText("org.ellaria.confluence.html.info.javascript.message-warning",
                                    i18nResolver.getText("org.ellaria.confluence.html.info.javascript.restricted-through-ms")));
                            returnData[0] = output.toString();
                        }
                    }
                }
            }
        }
        return returnData[0];
    }

    /**
     * Checks the parameter against the given macro first. When the new macro is not configured in
     * macro security, a failure falls back to the rules of the "html" macro, and that second
     * check's exception goes to the caller.
     */
    public static void checkMacroSecurity(final BandanaManager bandanaManager, final UserAccessor userAccessor, final I18nResolver i18nResolver, final MacroInfo info, final String macroName,
                                    final String paramName, final boolean isNewMacroConfigured) throws MacroExecutionException {
        try {
            MacroSecurityUtils.securityCheck(bandanaManager, userAccessor, macroName, info, paramName, null);
        } catch (final MacroExecutionException exception) {
            if (isNewMacroConfigured) {
                // HTML and the new macro both are configured. So, if new macro doesn't have the permission, restrict the allowJavascript param
                throw exception;
            }
            MacroSecurityUtils.securityCheck(bandanaManager, userAccessor, "html", info, paramName, null);
        }
    }

    /**
     * True only when security is enabled and the macro security properties contain a key exactly
     * equal to macroName.
     */
    public static boolean isNewMacroConfigured(final BandanaManager bandanaManager, final I18nResolver i18nResolver, final String macroName) {
        boolean isNewMacroConfigured = false;
        if (MacroSecurityUtils.isSecurityEnabled(bandanaManager)) {
            Properties enabledProperties = getProperties("org.ellaria.confluence.macrosecurity.properties", bandanaManager, i18nResolver);
            isNewMacroConfigured = !enabledProperties.isEmpty() && enabledProperties.getProperty(macroName) != null;
        }
        return isNewMacroConfigured;
    }

    /**
     * Returns whether "Allow JavaScript" option is checked in HTML Macro
     * settings
     *
     * @param bandanaManager
     * @return isMacroAllowJavaScript true: Allow JavaScript is checked (All
     * content is allowed) false : Allow JavaScript is unchecked
     */
    private static boolean allowJavascript(final BandanaManager bandanaManager) {
        boolean isMacroAllowJavaScript = false;
        try {
            final String allowJavascript = (String) bandanaManager.getValue(new ConfluenceBandanaContext(),
                    "org.ellaria.confluence.html.allowJavascript");

            if ("off".equalsIgnoreCase(allowJavascript)) {
                isMacroAllowJavaScript = false;
            } else {
                isMacroAllowJavaScript = true;
            }
        } catch (final Exception e) {
            isMacroAllowJavaScript = true;
            log.error("Unable to retrieve previous allowJavascript config settings", e);
        }
        return isMacroAllowJavaScript;
    }

    /**
     * Never returns null: a missing value or a read error gives an empty Properties object.
     */
    public static Properties getProperties(String propertyKey, final BandanaManager bandanaManager, I18nResolver i18nResolver) {
        Properties properties = null;
        try {
            properties = (Properties) bandanaManager.getValue(new ConfluenceBandanaContext(), propertyKey);
        } catch (Exception e) {
            log.error(i18nResolver.getText("org.ellaria.confluence.html.unabletoget-msconfig-settings-tryagain"), e);
        }
        if (properties == null) {
            return new Properties();
        }
        return properties;
    }

    /**
     * A blank or unreadable value returns defaultValue; otherwise only "on", in any case, gives
     * true. Because the return type is boolean, a null defaultValue would throw when it is
     * unboxed.
     */
    public static boolean getConfigValue(final BandanaManager bandanaManager, String bandanaKey, Boolean defaultValue) {
        String configValue = "";
        try {
            configValue = (String) bandanaManager.getValue(new ConfluenceBandanaContext(), bandanaKey);
        } catch (final Exception e) {
            log.error("Unable to retrieve previous config settings.", e.getMessage());
        }
        if (StringUtils.isBlank(configValue)) {
            return defaultValue;
        }
        log.debug("bandanaKey :{}, defaultValue : {}", bandanaKey, defaultValue);
        return configValue.equalsIgnoreCase("on");
    }

    /**
     * Records only whether each sensitive field is present and which placeholders are used, never
     * the values themselves. StringUtils.contains returns false on null.
     */
    public static ProfileAnalyticsBean updateSensitiveProfileParams(ProfileBean profileBean) {
        ProfileAnalyticsBean profileAnalyticsBean = new ProfileAnalyticsBean();

        profileAnalyticsBean.setProfileType(profileBean.getProfileType());
        profileAnalyticsBean.setUser(StringUtils.isNotBlank(profileBean.getUser()));
        profileAnalyticsBean.setPassword(StringUtils.isNotBlank(profileBean.getPassword()));
        profileAnalyticsBean.setUrl(StringUtils.isNotBlank(profileBean.getUrl()));
        profileAnalyticsBean.setAccessToken(StringUtils.isNotBlank(profileBean.getAccessToken()));
        profileAnalyticsBean.setUrlParams(StringUtils.isNotBlank(profileBean.getUrlParams()));
        profileAnalyticsBean.setHeaderParams(StringUtils.isNotBlank(profileBean.getHeaderParams()));

        profileAnalyticsBean.setUserInUrlParams(StringUtils.contains(profileBean.getUrlParams(), "$user"));
        profileAnalyticsBean.setPasswordInUrlParams(StringUtils.contains(profileBean.getUrlParams(), "$password"));
        profileAnalyticsBean.setAccessTokenInUrlParams(StringUtils.contains(profileBean.getUrlParams(), "$accessToken"));

        profileAnalyticsBean.setUserInHeaderParams(StringUtils.contains(profileBean.getHeaderParams(), "$user"));
        profileAnalyticsBean.setPasswordInHeaderParams(StringUtils.contains(profileBean.getHeaderParams(), "$password"));
        profileAnalyticsBean.setAccessTokenInHeaderParams(StringUtils.contains(profileBean.getHeaderParams(), "$accessToken"));

        return profileAnalyticsBean;
    }


    /**
     * In create mode, blank fields are skipped and a blank name throws. In update mode, every
     * field is copied, even null ones. Password and access token are encrypted before they are
     * stored.
     */
    public static ProfileEntity beanToProfileEntity(ProfileBean srcProfile, ProfileEntity destProfile, boolean create)
            throws Exception {
        // With create false, shouldUpdate is always true, so this name check only rejects blank
        // names on create.
        if (!shouldUpdate(srcProfile.getProfileName(), create)) {
            throw new MacroExecutionException("PROFILE_NAME cannot be null");
        }
        destProfile.setProfileName(srcProfile.getProfileName());
        if (shouldUpdate(srcProfile.getUrl(), create)) {
            destProfile.setUrl(srcProfile.getUrl());
        }
        if (shouldUpdate(srcProfile.getProfileType(), create)) {
            destProfile.setProfileType(srcProfile.getProfileType());
        }
        if (shouldUpdate(srcProfile.getUser(), create)) {
            destProfile.setUser(srcProfile.getUser());
        }
        if (shouldUpdate(srcProfile.getPassword(), create)) {
            destProfile.setPassword(EncryptDecryptHelper.encryptText(srcProfile.getPassword()));
        }
        if (shouldUpdate(srcProfile.getAccessToken(), create)) {
            destProfile.setAccessToken(EncryptDecryptHelper.encryptText(srcProfile.getAccessToken()));
        }
        if (shouldUpdate(srcProfile.getUrlParams(), create)) {
            destProfile.setUrlParams(srcProfile.getUrlParams());
        }
        if (shouldUpdate(srcProfile.getHeaderParams(), create)) {
            destProfile.setHeaderParams(srcProfile.getHeaderParams());
        }
        return destProfile;
    }

    /**
     * Returns true for any value when updating, and only for non-blank values when creating.
     */
    private static boolean shouldUpdate(String value, boolean create) {
        if (create) {
            return !StringUtils.isBlank(value);
        }
        return true;
    }

    /**
     * This method is used to check whether the message has hyperlink tag which
     * should have href html
     *
     * @param message: Get entire page content
     * @return true: returns if message contains href tag
     * false: if it doesnot contains
     */
    public static boolean checkForhyperlinkTag(String message) {
        // Matches only an anchor tag with at least one attribute and non-empty inner text,
        // ignoring case; for example "<a href=x>y</a>" matches but "<a>y</a>" does not.
        String hyperlinkTagPattern = "(?i)<a([^>]+)>(.+?)</a>";
        Pattern patternTag = Pattern.compile(hyperlinkTagPattern);
        Matcher matcherTag = patternTag.matcher(message);
        return (matcherTag.find() ? true : false);
    }

    public static ArrayList<ProfileBean> getProfileBeansFromEntities(List<ProfileEntity> profileEntities) throws Exception {
        ArrayList<ProfileBean> templateList = new ArrayList<ProfileBean>();
        if (profileEntities != null) {
            for (ProfileEntity profileEntity : profileEntities) {
                ProfileBean template = profileEntityToBean(profileEntity);
                templateList.add(template);
            }
        }
        return templateList;
    }

    /**
     * The stored password and token are passed to decryptText a second time as an extra argument;
     * blank ones are left unset on the bean.
     */
    public static ProfileBean profileEntityToBean(ProfileEntity profileEntity) throws Exception {
        ProfileBean profileBean = new ProfileBean();
        profileBean.setID(profileEntity.getID());
        profileBean.setProfileName(profileEntity.getProfileName());
        profileBean.setUrl(profileEntity.getUrl());
        profileBean.setProfileType(profileEntity.getProfileType());
        profileBean.setUser(profileEntity.getUser());
        if (StringUtils.isNotBlank(profileEntity.getAccessToken())) {
            profileBean.setAccessToken(EncryptDecryptHelper.decryptText(profileEntity.getAccessToken(),
                    profileEntity.getAccessToken()));
        }
        if (StringUtils.isNotBlank(profileEntity.getPassword())) {
            profileBean.setPassword(EncryptDecryptHelper.decryptText(profileEntity.getPassword(),
                    profileEntity.getPassword()));
        }
        profileBean.setUrlParams(profileEntity.getUrlParams());
        profileBean.setUrl(profileEntity.getUrl());
        profileBean.setHeaderParams(profileEntity.getHeaderParams());
        return profileBean;
    }

    public static ProfileBean macroProfileEntityToBean(ProfileEntity profileEntity) throws Exception {
        ProfileBean profileBean = new ProfileBean();
        profileBean.setID(profileEntity.getID());
        profileBean.setProfileName(profileEntity.getProfileName());
        profileBean.setUrl(profileEntity.getUrl());
        profileBean.setProfileType(profileEntity.getProfileType());
        profileBean.setUser(profileEntity.getUser());
        profileBean.setPassword(profileEntity.getPassword());
        profileBean.setAccessToken(profileEntity.getAccessToken());
        profileBean.setUrlParams(profileEntity.getUrlParams());
        profileBean.setUrl(profileEntity.getUrl());
        profileBean.setHeaderParams(profileEntity.getHeaderParams());
        return profileBean;
    }

    public static String validateIPAddress(String blacklistDomainValues, InetAddressValidator validator) throws Exception {
        StringBuffer finalIPValue = new StringBuffer();
        String newIPValue;
        String finalIPStr = null;

        String[] bdValueArr = blacklistDomainValues.split(",");
        Pattern pattern = Pattern.compile("\\s");

        for (String ipValue : bdValueArr) {
            // A blank entry, such as the one between two adjacent commas, is rejected. Trailing
            // empty entries are already dropped by split.
            if (!StringUtils.isNotBlank(ipValue)) {
                throw new Exception("blank" + ipValue);
            }

            ipValue = ipValue.trim();

            if (ipValue.indexOf('/') > -1) {
                newIPValue = ipValue.substring(0, ipValue.indexOf('/'));

                // After trimming, any remaining whitespace inside the entry is rejected. The part
                // after '/' only has to parse as an int; its range is not checked.
                if (!validator.isValid(newIPValue) || pattern.matcher(ipValue).find()) {
                    throw new Exception(ipValue);
                }

                try {
                    newIPValue = ipValue.substring(ipValue.indexOf('/') + 1, ipValue.length());
                    Integer.parseInt(newIPValue);

                } catch (Exception e) {
                    throw new Exception(ipValue);
                }
            } else {
                if (pattern.matcher(ipValue).find() || !validator.isValid(ipValue)) {
                    throw new Exception(ipValue);
                }
            }
            finalIPValue.append(ipValue + ",");
        }

        // The result is null only when no entry was appended.
        if (finalIPValue.length() > 0) {
            finalIPStr = finalIPValue.toString().replaceAll(",$", "");
        }
        return finalIPStr;
    }
}
