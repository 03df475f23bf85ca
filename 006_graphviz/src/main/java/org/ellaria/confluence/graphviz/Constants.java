/*
 * Gathers the string and number constants shared across the plugin: settings keys, on/off values,
 * template labels, macro names, length limits and substitution variables. Most settings keys are
 * built by appending a suffix to PLUGIN_KEY, so they all share one namespace.
 */
package org.ellaria.confluence.graphviz;

public class Constants {
    public static final String PLUGIN_KEY = "com.atlassian.confluence.extra.graphviz.config";
    public static final String ALLOW_WHITELISTED_URLS = "allowWhitelistedUrls";
    public static final String SEND_STATISTICS = "sendStatistics";

    /**
     * Resolves to "com.atlassian.confluence.extra.graphviz.config.sendStatistics". SEND_STATISTICS
     * and ALLOW_WHITELISTED_URLS hold only the bare suffix, without the prefix.
     */
    public static final String SENDSTATISTICS = PLUGIN_KEY + ".sendStatistics";
    public static final String ALLOW_WHITELIST_URL = PLUGIN_KEY + ".allowWhitelistedUrls";
    public static final String ALLOW_JAVASCRIPT = PLUGIN_KEY + ".allowJavascript";
    /**
     * Spelled with a capital S and without the PLUGIN_KEY prefix, so it does not equal the suffix
     * used in ALLOW_JAVASCRIPT.
     */
    public static final String ALLOW_JAVASCRIPT_CLOUD = "allowJavaScript";
    public static final String BLACKLIST_DOMAINS = PLUGIN_KEY + ".blacklistDomains";
    public static final String DISABLE_OFF = "off";
    public static final String ENABLE_ON = "on";

    public static final String GALDALIN_TEMPLATE = "Galdalin";
    public static final String USER_TEMPLATE = "User";
    public static final String DEFAULT_TEMPLATE_FILE_NAME = "graphviz-templates.json";

    public static final String GRAPHVIZ = "graphviz";
    public static final String DIGRAPH = "digraph";
    public static final String GRAPH = "graph";
    public static final String SPACEGRAPH = "spacegraph";
    public static final String GRAPHFORTABLE = "graph-from-table";
    public static final String FLOWCHART = "flowchart";
    public static final String PLANTUML = "plantuml";

    public static final int DESC_MAXLENGTH = 256;
    public static final int TEMPLATE_NAME_MAXLENGTH = 25;

    /**
     * PLUGIN_KEY without its trailing ".config" segment.
     */
    public static final String PLUGIN_KEY_PREFIX = "com.atlassian.confluence.extra.graphviz";
    public static final String SUBSTITUTION_VAR_USERNAME = "$user";
    public static final String SUBSTITUTION_VAR_PASSWORD = "$password";
    public static final String SUBSTITUTION_VAR_ACCESSTOKEN = "$accessToken";

    public static final String SCRIPT = "script";
    public static final String PROFILE = "profile";
    public static final String PROFILES = "profiles";
}
