/*
 * Holds the shared string keys and literal values for the macro code: settings keys stored under
 * the plugin prefix, older keys without the ".html" segment, macro parameter names, substitution
 * tokens and migration markers. Every DB_ key is built by appending to PLUGIN_KEY_PREFIX, so
 * changing that prefix changes every stored key derived from it and leaves values saved under the
 * previous keys unreadable through these constants.
 */
package org.ellaria.confluence.html;

public class Constants {

    //plugin settings.
    public static final String PLUGIN_KEY_PREFIX = "org.ellaria.confluence.html";
    public static final String DB_DISABLE_SECURE_PROCESSING = PLUGIN_KEY_PREFIX + ".disableSecureProcessing";
    public static final String DB_BLACKLIST_DOMAINS = PLUGIN_KEY_PREFIX + ".blacklistDomains";
    public static final String DB_BLACKLIST_DOMAIN_VALUES = PLUGIN_KEY_PREFIX + ".blacklistDomainValues";
    public static final String ALLOW_JAVASCRIPT_WARNING = "allowJavaScriptWarning";
    public static final String DB_ALLOW_JAVASCRIPT_WARNING = PLUGIN_KEY_PREFIX + ".allowJavaScriptWarning";
    public static final String PROFILES = "profiles";
    public static final String ALLOW_WHITELISTED_URLS = "allowWhitelistedUrls";
    /**
     * Differs from ALLOW_JAVASCRIPT only by the capital S in "JavaScript"; key lookups are
     * case-sensitive, so the two are distinct keys.
     */
    public static final String CLOUD_ALLOW_JAVASCRIPT = "allowJavaScript";
    public static final String SEND_STATISTICS = "sendStatistics";
    public static final String ALLOW_JAVASCRIPT = "allowJavascript";
    public static final String DB_ALLOW_WHITELISTED_URLS = PLUGIN_KEY_PREFIX + ".allowWhitelistedUrls";
    public static final String DB_SEND_STATISTICS = PLUGIN_KEY_PREFIX + ".sendStatistics";
    /**
     * Resolves to "org.ellaria.confluence.html.allowJavascript", following the lowercase-s
     * spelling of ALLOW_JAVASCRIPT.
     */
    public static final String DB_ALLOW_JAVASCRIPT = PLUGIN_KEY_PREFIX + "." + ALLOW_JAVASCRIPT;
    public static final String MS_KEY_PREFIX = "org.ellaria.confluence.macrosecurity";
    /**
     * Lives under the macrosecurity prefix rather than the html plugin prefix.
     */
    public static final String ENABLED_PROPERTIES_KEY = MS_KEY_PREFIX + ".properties";
    /**
     * Resolves to "html.allowJavascript", with no plugin prefix in front.
     */
    public static final String MS_ALLOW_JAVASCRIPT = "html." + ALLOW_JAVASCRIPT;
    public static final String KEEN_PROJECT_ID_KEY = "keen.projectId";
    public static final String KEEN_PROJECT_WRITE_KEY = "keen.writeKey";
    /**
     * Settings flags are stored as the strings "on" and "off", not as booleans.
     */
    public static final String ENABLED = "on";
    public final static String DISABLED = "off";
    /**
     * HtmlMacro uses "html" as the default value of its output parameter.
     */
    public final static String HTML = "html";
    public final static String XSLT = "xslt";
    /**
     * Each OLD_ key matches its DB_ counterpart minus the ".html" segment, e.g.
     * "org.ellaria.confluence.sendStatistics" against
     * "org.ellaria.confluence.html.sendStatistics".
     */
    public final static String OLD_DB_DISABLE_SECURE_PROCESSING = "org.ellaria.confluence.disableSecureProcessing";
    public final static String OLD_DB_ALLOW_WHITELISTED_URLS = "org.ellaria.confluence.allowWhitelistedUrls";
    public final static String OLD_DB_SEND_STATISTICS = "org.ellaria.confluence.sendStatistics";
    public final static String OLD_DB_ALLOW_JAVASCRIPT = "org.ellaria.confluence.allowJavascript";
    public static final String MIGRATON_PAGE_UPDATE_MSG = "Macro name changed from html to html-bobswift during server to cloud migration processing.";
    /**
     * Substitution tokens keep their leading "$" as part of the value.
     */
    public final static String SUBSTITUTION_VAR_USERNAME="$user";
    public final static String SUBSTITUTION_VAR_PASSWORD="$password";
    public final static String SUBSTITUTION_VAR_ACCESSTOKEN="$accessToken";
    /**
     * Used by HtmlMacro both as the macro parameter it reads and as the parameter name handed to
     * the shared script helpers.
     */
    public final static String SCRIPT = "script";
    public final static String PROFILE = "profile";

	public static final String ENCODING = "encoding";
	public static final String USER = "user";
	public static final String PASSWORD = "password";
	public static final String TIMEOUT = "timeout";
	public static final String SOURCE = "source";
	public static final String STYLE = "style";
	public static final String POUND_SIGN = "#";

	//macro migration
	public static final String MIGRATION_PARAMS_MAP = "org.ellaria.confluence.html.migrationParamsMap";
	public static final String SUCCESS = "SUCCESS";
	public static final String MIGRATION_KEY = "migration_key";
	/**
	 * HtmlMacro returns this as its macro name, so every security check and the app-link lookup in
	 * that class run under "html-bobswift".
	 */
	public static final String NEW_HTML_MACRO_NAME = "html-bobswift";
	public static final String HTML_BOBSWIFT_MIGRATION_LOG_PREFIX = "HTML_BOBSWIFT_MIGRATION_LOG: ";
}
