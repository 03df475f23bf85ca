/*
 * Static helpers for the table macros cover four jobs. URLs are gated through the blacklist, the
 * ScriptUtils allow rules, the global whitelist and macro security. Profile credentials are
 * substituted, reported and exported. XSS in rendered HTML is detected and cleaned, with optional
 * localized warnings. An issue search response and column settings are turned into display-ready
 * JSON and field paths. Apart from getInstanceAttachment, which fills the static manager fields,
 * every method takes its managers and config service as parameters. customiseFieldsValues calls
 * getMultilineCustomFields and getDateInConfluenceFormat once, then customizeCustomFields and
 * customFieldSprint for each issue.
 */
package org.ellaria.confluence.table.util;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.spring.container.ContainerManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Entities;
import org.jsoup.safety.Safelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.macrosecurity.utils.MacroSecurityUtils;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.BlacklistDomains;
import org.ellaria.confluence.scriptutil.EncryptDecryptHelper;
import org.ellaria.confluence.scriptutil.ProfileHelper;
import org.ellaria.confluence.scriptutil.ScriptUtils;
import org.ellaria.confluence.scriptutil.TableHelper;
import org.ellaria.confluence.table.JqlTableMacro;
import org.ellaria.confluence.table.ao.entity.GlobalConfigEntity;
import org.ellaria.confluence.table.ao.service.GlobalConfigService;
import org.ellaria.confluence.table.bean.ProfileAnalyticsBean;
import org.ellaria.confluence.table.bean.ProfileBean;

public class Util {

    protected static final Logger log = LoggerFactory.getLogger(Util.class);
    /**
     * These four managers are static and only getInstanceAttachment writes them, looking them up
     * again on every call; inside other methods the parameters named bandanaManager hide this
     * field.
     */
    private static SpaceManager spaceManager;
    private static PageManager pageManager;
    private static AttachmentManager attachmentManager;
    private static BandanaManager bandanaManager;
    
    /**
     * Compared against the lowercased file name in isAllowedExtension, so an upper-case name such
     * as REPORT.CSV still matches.
     */
    private static final String CSV_MACRO_ALLOWED_EXTENSION = ".csv";
    private static final String JSON_MACRO_ALLOWED_EXTENSION = ".json";

    /**
     * Returns false only when ScriptUtils rejects the URL without throwing; once that check
     * passes, the whitelist step either throws or returns true.
     */
    public static boolean checkUrlIsAllowed(ConfigurationHelper configHelper, final String url, boolean throwError) throws MacroExecutionException {
        if (ScriptUtils.checkUrlIsAllowed(url, throwError)) {
        	return checkUrlWhitelisted(configHelper, url);
        }
        return false;
    }

    public static boolean checkUrlWhitelisted(ConfigurationHelper configHelper, final String url) throws MacroExecutionException {
        // Throws only when the global whitelist-only setting is on and the URL is not whitelisted;
        // with the setting off every URL passes this step.
        if (getGlobalAllowWhitelistedUrls(configHelper) && !ScriptUtils.isWhitelistedUrl(url))
            throw new MacroExecutionException("URL content not available because it is not from an allowed source. Contact an administrator to discuss whitelist restrictions on this site.");
        return true;
    }

    public static boolean getGlobalAllowWhitelistedUrls(ConfigurationHelper configHelper) throws MacroExecutionException {
    	boolean result = configHelper.getAllowWhitelistedUrls();
        log.debug("Global allowWhitelistedUrlsKey on: {}", result);
        return result;
    }
    public static Long getMaximumAttachments(ConfigurationHelper configHelper) throws MacroExecutionException {
    	Long result = configHelper.getMaximumAttachments();
        log.debug("Global maximumAttachments on: {}", result);
        return result;
    }

    public static boolean isAntiXssMode (MacroInfo info, String macroName, SettingsManager settingsManager,
    		BandanaManager bandanaManager, UserAccessor userAccessor) throws MacroExecutionException {
        // Starts from the site-wide anti-XSS setting; the macro parameters can only turn the mode
        // off, never on.
        boolean isAntiXssMode = settingsManager.getGlobalSettings().isAntiXssMode();
        String disableAntiXssString = info.getMacroParams().getString("disableantixss","");
        // A disable request is either a true boolean parameter or the string "on" in any case.
        // With macro security enabled it counts only when securityCheck returns true; without it
        // the request alone disables the mode, and an exception from securityCheck reaches the
        // caller.
        if (ScriptUtils.getBoolean("disableantixss", false, info) || disableAntiXssString.equalsIgnoreCase("on")) {
            if (MacroSecurityUtils.isSecurityEnabled(bandanaManager)) {
            	if (MacroSecurityUtils.securityCheck(bandanaManager, userAccessor, macroName, info, "disableAntiXss", null))
            		isAntiXssMode = false;
            } else {
            	isAntiXssMode = false;
            }
        }
    	return isAntiXssMode;
    }

    public static boolean getConfigValue(BandanaManager bandanaManager,
    		String bandanaKey, Boolean defaultValue) {
    	String configValue = "";
        try {
        	configValue = (String) bandanaManager.getValue(new ConfluenceBandanaContext(), bandanaKey);
        } catch(Exception e) {
            log.error("Unable to retrieve previous config settings.", e);
        }
        // A missing key, a non-String value (ClassCastException, logged) or a blank string all
        // fall back to defaultValue, which is unboxed and so must not be null; otherwise only "on"
        // means true, so "ON" gives true and "true" gives false.
        if (StringUtils.isBlank(configValue))
        	return defaultValue;
        return configValue.equalsIgnoreCase("on");
    }
    
	public static ProfileAnalyticsBean updateSensitiveProfileParams(ProfileBean profileBean) {
		// Turns every credential into a presence flag so the values never reach the analytics
		// bean; StringUtils.contains is false for null, and header params "Bearer $accessToken"
		// set only accessTokenInHeaderParams among the placeholder flags.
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
	
	public static void urlValidationAndSecurityCheck(MacroInfo info, String url, GlobalConfigService configService, BandanaManager bandanaManager, UserAccessor userAccessor, String macroName, I18nResolver i18nResolver, String i18nKey) throws MacroExecutionException {
    	ConfigurationHelper configHelper = new ConfigurationHelper(configService);
        // The blacklist is checked first with a localized message, then checkUrlIsAllowed with
        // throwError true, so a rejected URL throws before the macro security check runs.
        if (BlacklistDomains.isURLBlacklisted(url, configHelper.getBlacklistDomains()))
        	throw new MacroExecutionException(i18nResolver.getText(i18nKey+".urlcontent.not.from.allowed.source"));
        checkUrlIsAllowed(configHelper, url, true);
    	// The boolean from securityCheck is ignored here; a denial only stops rendering if
    	// securityCheck throws.
    	if (MacroSecurityUtils.isSecurityEnabled(bandanaManager)) {
    		MacroSecurityUtils.securityCheck(bandanaManager, userAccessor, macroName, info, "url", null);
    	}
    }
    
	public static String applyReplacementVariablesForProfile(String input, MacroInfo info, ProfileHelper profileHelper) throws MacroExecutionException {
    	// Blank or null input is returned unchanged without reading any parameter.
    	if (StringUtils.isNotBlank(input)) {
    		// Every failure in this block, including a parameter lookup error, ends in the same
    		// decryption error message.
    		try {
        		// Values come from the profile when one is given, otherwise from the macro
        		// parameters; the access token is decrypted just before substitution and the
        		// password through retrievePassword.
        		String accessToken = getStringParameter(info, profileHelper, "accesstoken", null);
        		String user = getStringParameter(info, profileHelper, "user", null);
    			String password = retrievePassword(info, profileHelper);
        		if (StringUtils.isNotBlank(accessToken))
    				input = input.replaceAll("\\$accessToken", java.util.regex.Matcher.quoteReplacement(EncryptDecryptHelper.decryptText(accessToken)));
    			if (StringUtils.isNotBlank(user))
    				input = input.replaceAll("\\$user", java.util.regex.Matcher.quoteReplacement(user));
    			if (StringUtils.isNotBlank(password))
    				input = input.replaceAll("\\$password", java.util.regex.Matcher.quoteReplacement(password));
			} catch (Exception e) {
				// If something goes wrong during the decryption then throw an error and stop processing.
				throw new MacroExecutionException("Error ocurred in decrypting token.");
			}
    	}
    	return input;
    }

    
    public static String retrievePassword(MacroInfo info, ProfileHelper profileHelper) throws Exception {
		// Null or blank stored values are returned as they are; only a non-blank value is
		// decrypted, and a decryption error reaches the caller.
		String password = getStringParameter(info, profileHelper, "password", null);
	
		if (StringUtils.isNotBlank(password)) {
			return EncryptDecryptHelper.decryptText(password);
		}
	
		return password;
    }
    
    public static String getStringParameter(MacroInfo info, ProfileHelper profileHelper, String parameter, String defaultValue) throws MacroExecutionException {
    	// A profile, when present, fully replaces the macro parameters: its value or the default
    	// is returned even if the macro sets the same parameter.
    	return (profileHelper != null) ? profileHelper.getStringParameter(parameter, defaultValue) : info.getMacroParams().getString(parameter,defaultValue);
    }
    
	
	/***
	 * validateAndSanitizeXss : This method validates User Content for
	 * any possible Stored Cross Site Scripting(XSS) content.
	 * @param info
	 * @param tableData
	 * @param bandanaManager
	 * @param userAccessor
	 * @param macroName
	 * @param i18nResolver
	 * @param configService 
	 * @return htmlData
	 **/
	public static String validateAndSanitizeXss(MacroInfo info, String tableData, BandanaManager bandanaManager, UserAccessor userAccessor, String macroName, I18nResolver i18nResolver, GlobalConfigService configService) {
    	// With JavaScript disallowed, content that ScriptUtils flags is cleaned and content it
    	// does not flag is returned as is. With JavaScript allowed, content is cleaned only when
    	// macro security refuses allowJavascript for this macro and user; a null from that helper
    	// keeps the original data.
    	String sanitizedData = null;
    	if (!allowJavascript(configService)) {
    			if (ScriptUtils.hasXssContent(tableData)) {
    				return ((sanitizedData = getSanitizedData(tableData, i18nResolver, configService)) != null)?sanitizedData:tableData;
    			}
    	} else {
    			if ((sanitizedData = getSanitizedDataIfMacroSecurityEnabled(info, tableData, bandanaManager, userAccessor, macroName, 
										i18nResolver, configService)) != null)
    			return sanitizedData;	
    	}
    	return tableData;
    }
	/***
	 * validateAndSanitizeXssJQLTable : This method validates User Content for
	 * any possible Stored Cross Site Scripting(XSS) content.
	 * For JQLTable, the configured whitelist attributes are allowed
	 * along with the built-in whitelist tags.
	 * @param info
	 * @param tableData
	 * @param bandanaManager
	 * @param userAccessor
	 * @param macroName
	 * @param i18nResolver
	 * @param configService 
	 * @return htmlData
	 **/
    public static String validateAndSanitizeXssJQLTable(MacroInfo info, String tableData, BandanaManager bandanaManager, UserAccessor userAccessor, String macroName, I18nResolver i18nResolver, GlobalConfigService configService) {
    	String sanitizedData = null;
    	if (!allowJavascript(configService)) {
    			// Differs from validateAndSanitizeXss only here: detection uses the relaxed jsoup
    			// safelist extended with the configured attributes, so markup using only those
    			// attributes is not flagged, while cleaning still goes through
    			// ScriptUtils.cleanXssInHtml.
    			if (hasXssContent(tableData, i18nResolver)) {
    				return ((sanitizedData = getSanitizedData(tableData, i18nResolver, configService)) != null)?sanitizedData:tableData;
    			}
    	} else {
    			if ((sanitizedData = getSanitizedDataIfMacroSecurityEnabled(info, tableData, bandanaManager, userAccessor, macroName, 
										i18nResolver, configService)) != null)
    			return sanitizedData;
    	}
    	return tableData;
    }
    
	private static String getSanitizedData(String tableData, I18nResolver i18nResolver,
			GlobalConfigService configService) {
		// found some XSS content, remove it.
		log.debug("XSS content found and so content will be sanitised!");
		// Never returns null. It is reached only after allowJavascript returned false, which
		// requires that getGlobalConfig returned a non-null entity at that point.
		StringBuilder output = new StringBuilder();
		output.append(ScriptUtils.cleanXssInHtml(tableData));
		// The warning goes after the cleaned HTML, with the disallowed-message text filled into
		// the warning template.
		if (configService.getGlobalConfig().getAllowJavaScriptWarning()) {
			output.append(i18nResolver.getText("org.ellaria.confluence.table.info.javascript.message-warning", 
					i18nResolver.getText("org.ellaria.confluence.table.info.javascript.disallowed-msg")));
		}
		return output.toString();
	}

	private static String getSanitizedDataIfMacroSecurityEnabled(MacroInfo info, String tableData,
			BandanaManager bandanaManager, UserAccessor userAccessor, String macroName, I18nResolver i18nResolver,
			GlobalConfigService configService) {
		// Returns null, meaning keep the data, unless macro security is enabled, the data has XSS
		// content, a macroName + ".allowJavascript" property exists and securityCheck for
		// allowJavascript throws.
		if (MacroSecurityUtils.isSecurityEnabled(bandanaManager)) {
			if (ScriptUtils.hasXssContent(tableData)) {
				// found some XSS content, remove it if it is not permitted.
				log.debug("XSS content found and so content will be sanitised!");
				Properties enabledProperties = getProperties("org.ellaria.confluence.macrosecurity.properties", bandanaManager,
						i18nResolver);
				String MS_ALLOW_JAVASCRIPT = macroName + ".allowJavascript";
				// Only the presence of the key matters, not its value; without the key JavaScript
				// stays allowed for this macro.
				if (enabledProperties.getProperty(MS_ALLOW_JAVASCRIPT) != null) {
					try {
						// A normal return from securityCheck, true or false, leaves the data
						// untouched; only the exception leads to cleaning.
						MacroSecurityUtils.securityCheck(bandanaManager, userAccessor, macroName, info,
								"allowJavascript", null);
					} catch (MacroExecutionException e) {
						// XSS content was disallowed, so return the cleaned content
						StringBuilder output = new StringBuilder();
						output.append(ScriptUtils.cleanXssInHtml(tableData));
						if (configService.getGlobalConfig().getAllowJavaScriptWarning()) {
							output.append(i18nResolver.getText("org.ellaria.confluence.table.info.javascript.message-warning", 
									i18nResolver.getText("org.ellaria.confluence.table.info.javascript.restricted-through-ms")));
						}
						return output.toString();
					}
				}
			}					
		}
		return null;
	}
    
        private static Safelist buildWhiteList(I18nResolver i18nResolver) {
                // Starts from jsoup's relaxed safelist and allows each configured attribute on
                // every tag through the ":all" pseudo-tag.
                Safelist allowedTags = Safelist.relaxed();
                // Build a custom list of allowed attributes based on the available
                // list of jql-table plugin attributes.
                String whitelistedAttrs = i18nResolver.getText("org.ellaria.confluence.table.jql-table.whitelist.attributes");
                // Entries are used exactly as split, without trimming, so the configured text
                // should separate names by commas alone.
                String[] whitelistedAttrsList = whitelistedAttrs.split(",");
                for (String whitelistAttr : whitelistedAttrsList) {
                	allowedTags.addAttributes(":all", whitelistAttr);
                }
		return allowedTags;
	}

	private static boolean hasXssContent(String htmlContent, I18nResolver i18nResolver) {
		if (StringUtils.isNotBlank(htmlContent)) {
			// True when jsoup would remove anything under the extended safelist; blank or null
			// content is never flagged.
			return (!Jsoup.isValid(htmlContent, buildWhiteList(i18nResolver)));
		}
		return false;
        }
    public static String getApplicationLinkURL(String applinkId,
            ApplicationLinkService applicationLinkService) {
        log.debug("Given applinkId {}", applinkId);
        String applinkUrl = null;

        // A blank id or no matching link gives null; ids are compared ignoring case and the first
        // match wins.
        if (StringUtils.isNotBlank(applinkId)) {
            // get list of applinks
            Iterable<ApplicationLink> xlinks = applicationLinkService
                    .getApplicationLinks();

            // loop over the applinks
            for (ApplicationLink appLink : xlinks) {

                // return the display url of the applink with the given id
                if (applinkId.equalsIgnoreCase(appLink.getId().get())) {
                    applinkUrl = appLink.getDisplayUrl().toString();
                    log.debug("applinkUrl is {}", applinkUrl);
                    return applinkUrl;
                }

            }
        }
        
        return applinkUrl;
    }
    
    public static boolean allowJavascript(GlobalConfigService configService) {
    	try {
    		GlobalConfigEntity globalConfig = configService.getGlobalConfig();
			// A missing global config counts as JavaScript allowed, and so does a failure to read
			// it, which is logged before returning true below.
			return (globalConfig == null || globalConfig.getAllowJavascript());
		} catch (Exception e) {
			log.error("Unable to retrieve previous allowJavascript config settings", e);
		}
    	return true;
    }
    
    public static  Properties getProperties(String propertyKey, BandanaManager bandanaManager, I18nResolver i18nResolver) {
    	Properties properties = null;
    	try {
    		properties =  (Properties)bandanaManager.getValue(new ConfluenceBandanaContext(), propertyKey);
    	} catch(Exception e) {
    		log.error(i18nResolver.getText("org.ellaria.confluence.table.unabletoget-msconfig-settings-tryagain"), e);
    	}
    	// Never returns null: a missing value or a read failure, such as a stored value that is
    	// not Properties, yields empty Properties.
    	if (properties == null)
    		properties = new Properties();
    	return properties;
    }
    

    
    public static String getColumnIds(String columns, I18nResolver i18nResolver) {
        // Each entry must hold an id, the localized delimiter, then a name; the part before the
        // first delimiter is trimmed and followed by a comma, so with delimiter "|" the input
        // "a|A, b |B" gives "a,b,". An entry without the delimiter makes substring(0, -1) throw
        // StringIndexOutOfBoundsException.
        if (!StringUtils.isNotBlank(columns)) {
            return "";
        }

        log.debug("columns are : {}", columns);

        String[] columnList = columns.split(",");

        StringBuilder columnIds = new StringBuilder();

        for (String columnName : columnList) {
            columnIds.append(columnName.substring(0,
                    columnName.indexOf(i18nResolver.getText("org.ellaria.confluence.table.jql-table.editor.columns.values.delimiter"))).trim());
            columnIds.append(",");
            log.debug("columnIds are : {}", columnIds);
        }

        log.debug("columnIds : {}", columnIds);

        return columnIds.toString();

    }

    public static String urlEncode(String string) {
        try {
            // Null gives an empty string; URLEncoder uses form encoding, so "a b&c" becomes
            // "a+b%26c". UTF-8 must be supported by every Java platform, so the catch is not
            // reached in practice.
            if (string == null) {
                return "";
            }
            return URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Encodes URL query parameter values to preserve special characters like commas
     */
    public static String encodeUrlQueryParams(String url) {
        // Null and empty URLs come back unchanged, as does a URL without '?'.
        if (url == null || url.isEmpty()) {
            return url;
        }
        try {
            // Split URL into base and query string
            int queryStart = url.indexOf('?');
            if (queryStart == -1) {
                return url; // No query string to encode
            }
            
            // baseUrl keeps the '?'; everything after the first '?' is treated as query text,
            // including any '#' part, which ends up encoded inside the last value.
            String baseUrl = url.substring(0, queryStart + 1);
            String queryString = url.substring(queryStart + 1);
            
            // Split query string into parameters
            String[] params = queryString.split("&");
            StringBuilder encodedQuery = new StringBuilder();
            
            for (int i = 0; i < params.length; i++) {
                String param = params[i];
                // Only the value after the first '=' is encoded and the key is kept:
                // "path?cols=a,b&x=1=2&flag" becomes "path?cols=a%2Cb&x=1%3D2&flag". An already
                // encoded value is encoded again, so "%20" turns into "%2520".
                int equalIndex = param.indexOf('=');
                
                if (equalIndex != -1) {
                    String key = param.substring(0, equalIndex);
                    String value = param.substring(equalIndex + 1);
                    
                    // URL encode the value to preserve special characters
                    String encodedValue = java.net.URLEncoder.encode(value, "UTF-8");
                    
                    encodedQuery.append(key).append("=").append(encodedValue);
                } else {
                    // Parameter without value, keep as-is
                    encodedQuery.append(param);
                }
                
                // Separators go only between parameters, and split drops trailing empty
                // parameters, so "p?a=1&" becomes "p?a=1".
                if (i < params.length - 1) {
                    encodedQuery.append("&");
                }
            }
            
            // Reconstruct URL
            return baseUrl + encodedQuery.toString();
        } catch (UnsupportedEncodingException e) {
            // Log warning but return original URL if encoding fails
            log.warn("Failed to encode URL query parameters for URL: " + url, e);
            return url;
        }
    }

    public static String getColumnNames(String columns, I18nResolver i18nResolver) {
        // Keeps everything after the first delimiter, untrimmed, plus a trailing comma: with
        // delimiter "|" the input "a|A, b |B" gives "A,B,".
        if (!StringUtils.isNotBlank(columns)) {
            return "";
        }

        String[] columnList = columns.split(",");

        StringBuilder columnNames = new StringBuilder();

        for (String columnName : columnList) {
        	String delim = i18nResolver.getText("org.ellaria.confluence.table.jql-table.editor.columns.values.delimiter");
            columnNames.append(columnName.substring(columnName.indexOf(delim)+delim.length(),
                    columnName.length()));
            columnNames.append(",");
        }

        log.debug("columnNames : {}", columnNames);

        return columnNames.toString();
    }

    /**
     * Returns field path and given field names.
     * 
     * @param columns
     *            a comma-separated list of table columns.
     * @return List of Field path and columns
     */
    public static List<String> displayColumnsToPathFieldsMapping(String columns) {
        // Index 0 of the result is the comma-joined field paths and index 1 the same paths
        // capitalized for display; blank input or a failure in the loop, which is logged at debug
        // level, returns an empty list.
        List<String> fieldPathAndColumns = new ArrayList<String>();
        StringBuffer fieldPath = new StringBuffer();
        StringBuffer columnsToDisplay = new StringBuffer();

        // Loaded on every call, before the blank check; loadPropertiesFromFile returns null when
        // the resource cannot be read, which is why the lookup below tests for null.
        Properties properties = loadPropertiesFromFile("jira-jql-mapping.properties", JqlTableMacro.class.getClassLoader());
        try {
            if (!StringUtils.isNotBlank(columns)) {
                return fieldPathAndColumns;
            }
            columns = columns.toLowerCase();
            String[] columnList = columns.split(",");

            // Reached for inputs such as "," or ",,", which split into zero elements.
            if (columnList.length <= 0) {
                return fieldPathAndColumns;
            }

            for (String columnName : columnList) {
                columnName = columnName.trim();
                String value;
                // Custom fields and unmapped names both get a "fields." prefix; only names in the
                // mapping file use the mapped path. For "Summary, customfield_10" the input is
                // lowercased, "summary" is looked up, and the other becomes
                // "fields.customfield_10", shown as "Fields.customfield_10".
                if (columnName.contains("customfield_")) {
                    value = "fields." + columnName;
                    log.debug("Field path for the given column {} is : {}", columnName, value);
                } else if (properties != null && properties.containsKey(columnName)) {
                    value = properties.get(columnName).toString();
                    log.debug("Field path for the given column {} is : {}", columnName, value);
                } else {
                    log.warn("Column {} is not supported", columnName);
                    value = "fields." + columnName;
                }
                fieldPath.append(value).append(",");
                columnsToDisplay.append(StringUtils.capitalize(value)).append(",");
            }
            // The regex removes only the final comma that the loop appended.
            fieldPathAndColumns.add(fieldPath.toString().replaceAll(",$", ""));
            fieldPathAndColumns.add(columnsToDisplay.toString().replaceAll(",$", ""));
            log.debug("columnsToDisplay {}", columnsToDisplay);
            log.debug("fieldPathAndColumns {}", fieldPathAndColumns);

        } catch (Exception e) {
            log.debug("Error while getting the path to feilds for the given columsn", e);
        }
        return fieldPathAndColumns;
    }

    /**
     * Load properties file values.
     * 
     * @param propertiesFileName
     *            file name
     * @param classLoader
     *            class loader
     * @return loaded properties
     */
    public static Properties loadPropertiesFromFile(String propertiesFileName, ClassLoader classLoader) {

        Properties prop = new Properties();
        InputStream input = null;

        try {

            // getResourceAsStream returns null for a missing resource and Properties.load then
            // throws NullPointerException, so a missing file gives a null result rather than empty
            // Properties.
            input = classLoader.getResourceAsStream(propertiesFileName);

            // load a properties file
            prop.load(input);

        } catch (Exception ex) {
            prop = null;
            log.error("Exception while reading peroperty file ", ex);
        } finally {
            // The stream is closed in finally whether or not loading succeeded; a close failure is
            // only logged.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                }
            }
        }
        return prop;
    }

    /**
     * This method is to parse JSON api results and return map of id and name.
     * 
     * @param result
     *            json string
     * @return map of id and name which are fetched from json result.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> parseResult(String result) {

        Map<String, String> fieldGroups = new HashMap<String, String>();
        // Expects a JSON array of objects with string "id" and "name"; any other shape fails with
        // ClassCastException. A repeated id keeps the name of its last occurrence, and a missing
        // field maps to null.
        JSONArray jsonArray = (JSONArray) JSONValue.parse(result);

        for (Object obj : jsonArray) {
            JSONObject jsonObject = (JSONObject) obj;

            String id = (String) jsonObject.get("id");
            String name = (String) jsonObject.get("name");

            log.debug("Field id: {}, name : {}", id, name);
            fieldGroups.put(id, name);
        }

        log.debug("List of fields: {}", fieldGroups);
        return fieldGroups;

    }

    /**
     * This method is to customize JIRA fields and return json object.
     * 
     * @param data
     *            json string
     * @return map of customized string and total result count.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> customiseFieldsValues(String data,
            ApplicationLink appLink, I18nResolver i18nResolver, LocaleManager localeManager, UserAccessor userAccessor, FormatSettingsManager formatSettingsManager) throws ParseException {
        // Fills "total" with the response's total as text, "customJson" with the response whose
        // issues are rewritten for HTML display, and "multiline-text-customfields" with the
        // text-area custom fields; a null parse result gives an empty map, and any exception is
        // logged and rethrown.
        Map<String, String> dataAndTotal = new HashMap<String, String>();
        JSONObject jsonObject = null;
        String key;
        try {
            jsonObject = (JSONObject) JSONValue.parse(data);
            if (jsonObject != null) {
                // The top-level object, the issues array and each nested object are cloned before
                // replace because these clones are shallow; reading from the originals and writing
                // only to copies keeps the loop's input unchanged.
                JSONObject customJsonObject = ((JSONObject) jsonObject.clone());
                dataAndTotal.put("total", jsonObject.getAsString("total"));

                JSONArray issuesJsonArray = ((JSONArray) jsonObject.get("issues"));
                // The loop iterates the original array while only the copy is modified, which
                // avoids ConcurrentModificationException.
                JSONArray customJsonArray = (JSONArray) issuesJsonArray.clone();
                JSONObject schemaJsonObj = ((JSONObject) jsonObject.get("schema"));
                JSONObject multilineCFObj = getMultilineCustomFields(schemaJsonObj);
                // Timestamps must match this pattern with milliseconds and a zone suffix; a
                // mismatch throws ParseException and aborts the whole conversion.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");
                DateFormatter dateFormatter = getDateInConfluenceFormat(localeManager, userAccessor, formatSettingsManager);
                for (Object obj : issuesJsonArray) {
                	
                    String createDate; 
                    String updatedDate;
                	JSONObject issueJsonObj = (JSONObject) obj;
                    JSONObject customIssueJsonObj = (JSONObject) issueJsonObj.clone();
                    String keyOriginal = issueJsonObj.getAsString("key");
                    // Key and summary both become links to the display URL plus "/browse/" and the
                    // key; the summary text is HTML-escaped, while the key is inserted as
                    // returned.
                    key = "<a href=\"" + appLink.getDisplayUrl() + "/browse/"
                            + keyOriginal + "\" target=\"_blank\">" + keyOriginal
                            + "</a>";
                    customIssueJsonObj.replace("key", key);
                    JSONObject fieldsJsonObject = ((JSONObject) issueJsonObj
                            .get("fields"));

                    if (fieldsJsonObject != null) {
                        JSONObject customFieldsJsonObject = (JSONObject) fieldsJsonObject
                                .clone();
                        String summary = fieldsJsonObject.getAsString("summary");
                        if (StringUtils.isNotBlank(summary)) {
                            summary = "<a href=\"" + appLink.getDisplayUrl() + "/browse/"
                                    + keyOriginal + "\" target=\"_blank\">" + Entities.escape(summary)
                                    + "</a>";
                            customFieldsJsonObject.replace("summary", summary);
                        }
                        JSONObject issueTypeJsonObj = (JSONObject) fieldsJsonObject.get("issuetype");

                        if (issueTypeJsonObj != null) {
                            String issueType = issueTypeJsonObj.getAsString("name");

                            JSONObject customIssueTypeJsonObj = (JSONObject) issueTypeJsonObj.clone();
                            String iconUrl = issueTypeJsonObj.getAsString("iconUrl");
                            // the name is escaped twice as the formatted text is unescaped once below
                            iconUrl = i18nResolver.getText("org.ellaria.confluence.table.jql-table.editor.field.url",
                            		iconUrl, escapeTwice(issueType));
                            
							// Unescaping the whole formatted template also unescapes the icon URL
							// and the template markup, leaving the name escaped exactly once.
							customIssueTypeJsonObj.replace("name",
                                    Entities.unescape(iconUrl));

                            customFieldsJsonObject.replace("issuetype", customIssueTypeJsonObj);

                        }
                        JSONObject priorityJsonObj = (JSONObject) fieldsJsonObject
                                .get("priority");

                        if (priorityJsonObj != null) {
                            String priority = priorityJsonObj.getAsString("name");

                            JSONObject customPriorityJsonObj = (JSONObject) priorityJsonObj.clone();
                            String iconUrl = customPriorityJsonObj.getAsString("iconUrl");
                            // Same treatment as the issue type; iconUrl is read from the clone,
                            // which shares the original's value.
                            iconUrl = i18nResolver
                    				.getText(
                    						"org.ellaria.confluence.table.jql-table.editor.field.url",
                    						iconUrl, escapeTwice(priority));
                            
                            customPriorityJsonObj.replace("name",
                                    Entities.unescape(iconUrl));

                            customFieldsJsonObject.replace("priority",
                                    customPriorityJsonObj);

                        }
                        JSONObject statusJsonObj = (JSONObject) fieldsJsonObject
                                .get("status");
                        if (statusJsonObj != null) {

                            JSONObject customStatusJsonObj = (JSONObject) statusJsonObj
                                    .clone();
                            // The name is escaped once and wrapped in one of three localized span
                            // templates chosen by the status category key: listed in
                            // Constants.SUCCESS_STATUSES, in Constants.INPROGRESS_STATUS, or
                            // neither. A missing name or statusCategory throws
                            // NullPointerException and aborts the conversion.
                            String status = Entities.escape(statusJsonObj.get("name").toString());
                            JSONObject statusCategory = (JSONObject) statusJsonObj
                                    .get("statusCategory");
                            
                            if (Arrays.asList(Constants.SUCCESS_STATUSES).contains(statusCategory.get("key"))) {
                                status = i18nResolver
                        				.getText(
                        						"org.ellaria.confluence.table.jql-table.editor.status.success.span",
                        						status);
                            } else if (Arrays.asList(Constants.INPROGRESS_STATUS).contains(statusCategory.get("key"))) {
                                status = i18nResolver
                        				.getText(
                        						"org.ellaria.confluence.table.jql-table.editor.status.inprogress.span",
                        						status);
                            } else {
                                status = i18nResolver
                        				.getText(
                        						"org.ellaria.confluence.table.jql-table.editor.status.default.span",
                        						status);
                            }
                            customStatusJsonObj.replace("name", status);
                            customFieldsJsonObject.replace("status",
                                    customStatusJsonObj);
                        }
                        createDate = fieldsJsonObject.getAsString("created");
                        if (StringUtils.isNotBlank(createDate)) {
                        	// Shown in the current user's Confluence date format from
                        	// getDateInConfluenceFormat.
                        	customFieldsJsonObject.replace("created", dateFormatter.format(dateFormat.parse(createDate)));
                        }

                        updatedDate  = fieldsJsonObject.getAsString("updated");
                        if (StringUtils.isNotBlank(updatedDate)) {
                        	customFieldsJsonObject.replace("updated", dateFormatter.format(dateFormat.parse(updatedDate)));
                        }

                        String timeSpent = fieldsJsonObject.getAsString("timespent");
                        if (StringUtils.isNotBlank(timeSpent)) {
                        	// The value is read as whole seconds by millisecondsToDays.
                        	customFieldsJsonObject.replace("timespent", millisecondsToDays(timeSpent));
                        }

                        // schemaJsonObj must be non-null whenever an issue has fields, because
                        // customizeCustomFields reads its key set.
                        customizeCustomFields(schemaJsonObj, fieldsJsonObject, customFieldsJsonObject);
                        
                        customIssueJsonObj.replace("fields", customFieldsJsonObject);
                        log.debug("Jira fields {}", customFieldsJsonObject);
                    }

                    // Removing the original and appending its copy keeps the order: issues [a,b,c]
                    // become [b,c,a'], then [c,a',b'], then [a',b',c'].
                    customJsonArray.remove(issueJsonObj);
                    customJsonArray.add(customIssueJsonObj);
                }
                // remove(key, value) removes the entry only while it still maps to the original
                // array, which holds because the shallow clone shares it.
                customJsonObject.remove("issues", issuesJsonArray);
                customJsonObject.put("issues", customJsonArray);
                dataAndTotal.put("customJson", customJsonObject.toJSONString());
                dataAndTotal.put("multiline-text-customfields", multilineCFObj.toJSONString());
            }
            return dataAndTotal;
        } catch (Exception e) {
            log.error("Error while customising the fields. ", e);
            throw e;
        }
    }
    
    private static String escapeTwice(String text) {
        // Null passes through; "<b>" becomes "&amp;lt;b&amp;gt;", so one later unescape leaves
        // "&lt;b&gt;".
        return text == null ? null : Entities.escape(Entities.escape(text));
    }

    public static String millisecondsToDays(String timeSpent) {
    	// The input is read as seconds: 5430 gives 5430 / 3600 = 1 hour, remainder 1830, and 1830
    	// / 60 = 30 minutes, so "1h 30m " with a trailing space. Leftover seconds are dropped, and
    	// a value outside int range makes parseInt throw NumberFormatException.
    	int hours = Integer.parseInt(timeSpent)/3600;
    	timeSpent = String.valueOf(Integer.parseInt(timeSpent)%3600);
    	int min = Integer.parseInt(timeSpent)/60;
    	return hours + "h " + min + "m ";
    }
    
    /**
     * @param schemaJsonObj
     * @param fieldsJsonObject 
     * @param customFieldsJsonObject
     * Used for customize custom fields in jql table macro
     */
	private static void customizeCustomFields(JSONObject schemaJsonObj, JSONObject fieldsJsonObject, JSONObject customFieldsJsonObject) {
		// Rewrites only schema entries whose object has a "custom" key; the fields are converted
		// once into a Jackson tree so ValueExtractor can read them by field id and custom type. If
		// conversion fails, fields stays null and is still passed on.
		List<String> fieldsList = new ArrayList<String>(schemaJsonObj.keySet());
		ValueExtractor valueExtractor = new ValueExtractor();
        ObjectMapper mapper = new ObjectMapper();
        JsonNode fields = null;
        try {
			fields = mapper.readTree(fieldsJsonObject.toJSONString());
		} catch (IOException e) {
			log.error("Exception in convert fields json string to json node {} ", e.getMessage());
		}
		for (String field : fieldsList) {
			JSONObject jsonObj = (JSONObject) schemaJsonObj.get(field);
			if (jsonObj.containsKey("custom")) {
				try {
					String customfieldType = jsonObj.getAsString("type");
					String value = valueExtractor.value(field, fields, customfieldType);
					// Values whose text carries that class name are sprint lists and are reduced
					// to sprint names; any other value, including null, replaces the field as
					// extracted.
					if (value != null && value.contains("com.atlassian.greenhopper.service.sprint.Sprint")) {
						customFieldSprint(value, customFieldsJsonObject, field);
					} else {
						customFieldsJsonObject.replace(field, value);
					}

				} catch (Exception e) {
					// Any failure, including one rethrown by customFieldSprint, stores the field's
					// schema entry as JSON text instead of a value.
					log.debug(e.getMessage());
					customFieldsJsonObject.replace(field, jsonObj.toJSONString());
				}        
				log.debug("json key {}", field);
			}

		}
	} 

    /**
     * @param value
     * @param customFieldsJsonObject
     * @param field
     * Used for customize sprint custom field type
     */
    private static void customFieldSprint(String value, JSONObject customFieldsJsonObject, String field) {
        try {
            String sprintName = "";
            // Each line holds one sprint; the text from the first "id" up to the first "]" is read
            // as comma-separated key=value pairs, so "...[id=7,state=ACTIVE,name=Sprint 3]" yields
            // name "Sprint 3".
            String[] customFieldObject = value.split("\n");
            for (String str : customFieldObject) {
                String sprint = str.substring(str.indexOf("id"), str.indexOf("]"));
                // A pair without '=', a repeated key, or a name containing a comma makes this
                // stream throw; the exception is logged and rethrown.
                Map<String, String> map = Arrays.stream(sprint.split(",")).map(s -> s.split("=", 2))
                        .collect(Collectors.toMap(s -> s[0].trim(), s -> s[1].trim()));
                // With several lines the names accumulate as " S1, S2," and chop drops the last
                // comma, giving " S1, S2" with a leading space; the field is rewritten after each
                // line, so the last write holds all names.
                if (customFieldObject.length > 1) {
                    sprintName = sprintName + " " + map.get("name") + ",";
                    customFieldsJsonObject.replace(field, StringUtils.chop(sprintName));
                } else {
                    customFieldsJsonObject.replace(field, map.get("name"));
                }
            }

        } catch (Exception e) {
            log.error("Error while retrieving the custom field name", e);
            throw e;
        }
    }

	/**
	 * Used to get multi line text custom fields ( text-area )
	 * from schema json object
	 * 
	 * @param schemaJsonObj
	 * @return schema entries of the multi line text custom fields, each set to true
	 */
	public static JSONObject getMultilineCustomFields(JSONObject schemaJsonObj) {
        // Always returns an object, empty for a null schema. A schema with customfield_1 of custom
        // type textarea and a summary without one gives {"customfield_1":true}; entries without
        // "custom" are removed, and the comparison ignores case.
        JSONObject customSchemaJsonObj = null;
        if (schemaJsonObj != null) {
            customSchemaJsonObj = (JSONObject) schemaJsonObj.clone();
            List<String> keyList = new ArrayList<String>(schemaJsonObj.keySet());
            for (String key : keyList) {
                JSONObject jsonObj = (JSONObject) schemaJsonObj.get(key);
                if ("com.atlassian.jira.plugin.system.customfieldtypes:textarea".equalsIgnoreCase(jsonObj.getAsString("custom"))) {
                	customSchemaJsonObj.put(key, true);
                } else {
                    customSchemaJsonObj.remove(key);
                }
            }
        } else {
        	customSchemaJsonObj = new JSONObject();
            log.debug("Empty schema json data found");
        }
    	return customSchemaJsonObj;
    }
	
    /**
     * Returns the date formatter of the current user's Confluence preferences.
     */
	public static DateFormatter getDateInConfluenceFormat(LocaleManager localeManager, UserAccessor userAccessor, FormatSettingsManager formatSettingsManager) {
		// Uses the user bound to the current request thread.
		ConfluenceUserPreferences preferences = userAccessor.getConfluenceUserPreferences(AuthenticatedUserThreadLocal.get());
		return preferences.getDateFormatter(formatSettingsManager, localeManager);
	}

	public static boolean isFloat(String data){
	  try {
	    // Float.parseFloat also accepts forms such as "1e3", "NaN", "Infinity", a trailing "f" or
	    // "d", and surrounding whitespace; a null argument throws NullPointerException, which is
	    // not caught here.
	    Float.parseFloat(data);
	    return true;
	  } catch(NumberFormatException exception){
	    return false;   
	  }
	}
	
	public static boolean isInteger(String data){
		  try {
		    // Only values within int range pass, so "2147483648" gives false; null also gives
		    // false because parseInt throws NumberFormatException for it.
		    Integer.parseInt(data);
		    return true;
		  } catch(NumberFormatException exception){
		    return false;   
		  }
	}
	
	public		static	Map<String, String>		getTablePropertiesWithMSCheck(MacroInfo info, String macroName, BandanaManager bandanaManager, UserAccessor userAccessor) {
		// Starts from the macro's own table properties; this method can only turn allowExport off,
		// never on.
		Map<String, String> tablePropertiesMap = new TableHelper().getTableProperties(info);
		
		if (MacroSecurityUtils.isSecurityEnabled(bandanaManager)) {
            Properties properties = (Properties) bandanaManager.getValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.macrosecurity.properties");
            if (properties != null) {
            	boolean disableExportDownload = false;
            	// Applies only when macro security is enabled, its properties exist and macroName
            	// + ".allowExport" is non-blank; a thrown securityCheck sets allowExport to
            	// "false", and replace changes it only if the key is already present.
            	String allowExportVal = properties.getProperty(macroName+".allowExport", "").trim();
        		if(StringUtils.isNotBlank(allowExportVal)) {
        			try {
        				MacroSecurityUtils.securityCheck(bandanaManager, userAccessor, macroName, info, "allowExport", null);
        			}catch(MacroExecutionException e){
        				disableExportDownload = true;
        			}
        			if(disableExportDownload){
        				tablePropertiesMap.replace("allowExport",String.valueOf(Boolean.FALSE));
        			}
        		}
        	}
		}
		return tablePropertiesMap;
	}

	public static int getInstanceAttachment() {
		// Fetched from the container on every call and kept in the static fields.
		spaceManager = (SpaceManager)ContainerManager.getComponent("spaceManager");
		pageManager = (PageManager)ContainerManager.getComponent("pageManager");
		attachmentManager = (AttachmentManager)ContainerManager.getComponent("attachmentManager");
		bandanaManager = (BandanaManager)ContainerManager.getComponent("bandanaManager");
		List<Space> spaceList = new ArrayList<Space>();
		List<Page> pageList = new ArrayList<Page>();
		int noOfInstanceAttachment = 0;
		try {
			spaceList = spaceManager.getAllSpaces();
			for(Space space:spaceList) {
				// Adds the latest-version attachment count of every page returned for every space
				// into one int total for the whole instance.
				pageList = pageManager.getPages(space, true);
				for(Page page:pageList) {
					noOfInstanceAttachment += attachmentManager.countLatestVersionsOfAttachments(page);					
				}
			}
		} catch(Exception e){
			// Any exception stops the walk and leaves the partial count, which is neither logged
			// nor rethrown and is still stored below.
			e.getMessage();
		}
		// The count is stored globally under this key before it is returned.
		bandanaManager.setValue(new ConfluenceBandanaContext(),"org.ellaria.confluence.table.noOfInstanceAttachments",noOfInstanceAttachment);
		return noOfInstanceAttachment;
	}

	public static String buildProfilesForMigration(BandanaManager bandanaManager) {		
		Map<String, String> profileMap = null;
		Gson gson = new Gson();
		try {
			// Profiles are stored as one map from profile name to a serialized parameter string,
			// which ScriptUtils.getMap turns back into key/value pairs below.
			profileMap = (Map<String, String>)bandanaManager
					.getValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.table.profile");
		} catch (Exception exception) {
			log.error("Problem while access profiles ", exception);			
		}
		
		JsonObject profilesData = new JsonObject();

		if(profileMap != null) {
			for (Map.Entry<String, String> profile : profileMap.entrySet()) {

				JsonObject profileData = new JsonObject();

				// Keys are renamed for the new format: headerparams to requestHeaders, urlparams
				// to urlParameters, and profiletype to a lowercase type defaulting to "url". Blank
				// values are left out, so a profile with only user "u" becomes
				// {"user":"u","type":"url"}.
				Map<String, String> profileParamMap = ScriptUtils.getMap(profile.getValue());
				String user = profileParamMap.get("user");
				String url = profileParamMap.get("url");
				String headerparams = profileParamMap.get("headerparams");
				String urlparams = profileParamMap.get("urlparams");
				String accessToken = profileParamMap.get("accesstoken");
				String passwordenc = profileParamMap.get("passwordenc");
				String password = profileParamMap.get("password");


				if (StringUtils.isNotBlank(user)) {
					profileData.addProperty("user", user);
				}

				if (StringUtils.isNotBlank(url)) {
					profileData.addProperty("url", url);
				}

				if (StringUtils.isNotBlank(headerparams)) {
					profileData.addProperty("requestHeaders", headerparams);
				}

				if (StringUtils.isNotBlank(urlparams)) {
					profileData.addProperty("urlParameters", urlparams);
				}

				profileData.addProperty("type", profileParamMap.getOrDefault("profiletype", "URL").toLowerCase());

				// Secrets are decrypted into plain text for the exported JSON; a failed decryption
				// writes an empty string, so the key is still present.
				if (StringUtils.isNotBlank(accessToken)) {
					try {
						profileData.addProperty("accessToken",
								EncryptDecryptHelper.decryptText(accessToken, accessToken));
					} catch (Exception e) {
						log.error("Exception in decryption : " + e);
						profileData.addProperty("accessToken", "");
					}
				}

				// passwordenc takes precedence; the plain password key is read only when
				// passwordenc is blank.
				if (StringUtils.isNotBlank(passwordenc)) {
					try {
						profileData.addProperty("password",
								EncryptDecryptHelper.decryptText(passwordenc, passwordenc));
					} catch (Exception e) {
						log.error("Exception in getting password-enc decryption", e);
						profileData.addProperty("password", "");
					}
				} else if (StringUtils.isNotBlank(password)) {
					profileData.addProperty("password", EncryptDecryptHelper.decryptText(password, password));
				}

				profilesData.add(profile.getKey(), profileData);
			}
		}
		// Stored profile names become the keys; with no stored map the result is "{}".
		return gson.toJson(profilesData);
    }

	public static boolean isAllowedExtension(String parameterValue, String macroName) throws MacroExecutionException {
		String errorMsg="";
		try {
			int resourceType = ScriptUtils.getResourceType(parameterValue, false);
            // resource types 2 and 3 and "^" skip the file extension check
            if(resourceType == 2 || resourceType == 3 || "^".equals(parameterValue)){
				return true;
			}
			File file = new File(parameterValue);
			// Only the final path segment is checked, lowercased, so "data/Report.CSV" passes for
			// macro "csv"; only the csv and json macros have an allowed extension, so any other
			// macro name fails here.
			String fileName = file.getName().toLowerCase();
			// The title comes from MacroType, so macro "json" gives "The JSON Table macro accepts
			// only .json files."
			errorMsg = "Unsupported file type. The " + MacroType.getMacroTitleName(macroName)+" macro accepts only ." + macroName + " files.";
			if (macroName.equalsIgnoreCase("csv") && fileName.endsWith(CSV_MACRO_ALLOWED_EXTENSION)) {
				return true;    
			} else if (macroName.equalsIgnoreCase("json") && fileName.endsWith(JSON_MACRO_ALLOWED_EXTENSION)){
				return true;    
			}else{
				log.info(errorMsg);
				throw new MacroExecutionException(errorMsg);
			}
		} catch (Exception e) {
			// Every failure, including the one thrown just above, is rethrown with errorMsg; if
			// getResourceType or the title lookup fails first, errorMsg is still empty.
			log.error(errorMsg + " Error: " + e.getMessage());
			throw new MacroExecutionException(errorMsg);
		}
	}
	
	/**
	 * Maps macro names to the titles used in isAllowedExtension's error message.
	 */
	public enum MacroType {
		CSV("CSV"),
		JSON("JSON Table");
		 
	    private final String title;

		MacroType(String title) {
	        this.title = title;
	    }
	 
	    public String getTitle() {
	        return title;
	    }
	    
	    public static String getMacroTitleName(String macroName) {
	        if (macroName == null || macroName.isBlank()) {
	            throw new IllegalArgumentException("Macro name cannot be null or empty");
	        }

	        for (MacroType type : MacroType.values()) {
	            // Matching ignores case, so "Json" gives "JSON Table"; an unknown name is returned
	            // unchanged, and null or blank throws IllegalArgumentException.
	            if (type.name().equalsIgnoreCase(macroName)) {
	                return type.getTitle();
	            }
	        }
	        return macroName;
	    }
	}
}
