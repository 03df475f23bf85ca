/*
 * Holds shared constants for the table macros: settings and message keys, macro names, Jira
 * credential placeholders, Jira JSON field names and JQL table resource keys.
 */
package org.ellaria.confluence.table.util;

public class Constants {

    // GlobalSettings keys

    public static final String PLUGIN_KEY = "org.ellaria.confluence.table";
    /**
     * Plain keys without the plugin prefix, unlike the message keys that follow.
     */
    public static final String KEEN_PROJECT_ID_KEY = "keen.projectId";
    public static final String KEEN_PROJECT_WRITE_KEY = "keen.writeKey";
    /**
     * Message keys are built by prefixing PLUGIN_KEY, so this one resolves to
     * org.ellaria.confluence.table.error.settings.save; changing PLUGIN_KEY changes all of them.
     */
    public static final String CONFIG_SAVE_ERROR_KEY = PLUGIN_KEY + ".error.settings.save";
    public static final String READONLY_WARNING = PLUGIN_KEY + ".config.readonly-warning-message";
    public static final String SEND_STATISTICS_ERROR_KEY = PLUGIN_KEY + ".error.settings.sendStatistics";
    public static final String ALLOW_WHITELISTED_URLS_ERROR_KEY = PLUGIN_KEY + ".error.settings.allowWhitelistedUrls";
    public static final String BLACKLIST_DOMAINS_ERROR_KEY = PLUGIN_KEY + ".error.settings.blacklistDomains";
    public static final String ALLOW_JAVASCRIPT_ERROR_KEY = PLUGIN_KEY + ".error.settings.allowJavascript";
    public static final String ALLOW_JAVASCRIPT_WARNING_ERROR_KEY = PLUGIN_KEY + ".error.settings.allowJavascript";
    public static final String MAXIMUM_ATTACHMENT_ERROR_KEY = PLUGIN_KEY + ".error.settings.maxAttachment";

    /**
     * Bare setting names with no prefix; MAXIMUM_ATTACHMENTS_CONFIG holds the singular
     * maximumAttachment.
     */
    public static final String SEND_STATISTICS = "sendStatistics";
    public static final String ALLOW_WHITELISTED_URLS = "allowWhitelistedUrls";
    public static final String BLACKLIST_DOMAINS = "blacklistDomains";
    public static final String ALLOW_JAVASCRIPT = "allowJavascript";
    public static final String ALLOW_JAVASCRIPT_WARNING = "allowJavaScriptWarning";
    public static final String MAXIMUM_ATTACHMENTS_CONFIG = "maximumAttachment";

    public static final String MS_KEY_PREFIX = "org.ellaria.confluence.macrosecurity";
    /**
     * Composed from MS_KEY_PREFIX, giving org.ellaria.confluence.macrosecurity.properties.
     */
    public static final String ENABLED_PROPERTIES_KEY = MS_KEY_PREFIX + ".properties";

    //Macro Name
    public static final String TABLE_PLUS_MACRO_NAME = "table-plus";
    /**
     * csv and json-table are the two names ATMacroParamTransformer matches when encrypting
     * password parameters.
     */
    public static final String CSV_MACRO_NAME = "csv";
    public static final String JSON_TABLE_MACRO_NAME = "json-table";
    public static final String ATTACHMENT_TABLE_MACRO_NAME = "attachment-table";
    public static final String JQL_TABLE_MACRO_NAME = "jql-table";

    //Attachment Filters
    public static final String ENABLED = "on";
    /**
     * Filter switch values are the strings on and off, not booleans.
     */
    public static final String DISABLED = "off";

    //Jira credentials substitution variables
    public static final String SUBSTITUTION_VAR_USERNAME = "$user";
    /**
     * Literal tokens with the dollar sign as part of the value; the dollar sign is not a regex
     * anchor here.
     */
    public static final String SUBSTITUTION_VAR_PASSWORD = "$password";
    public static final String SUBSTITUTION_VAR_ACCESSTOKEN = "$accessToken";

    //JQL Table
    public static final String THUMBNAIL_PLACEHOLDER =  "#INSERT_THUMBNAIL_HTML_";
    /**
     * Matches the placeholder followed by digits and a closing hash, for example
     * #INSERT_THUMBNAIL_HTML_12#. The placeholder has no regex metacharacters, so it can be
     * concatenated unquoted.
     */
    public static final String THUMBNAIL_HTML_REGEX = THUMBNAIL_PLACEHOLDER + "\\d+#";
    public static final String THUMBNAIL_COLUMN_NAME = "thumbnail";
    /**
     * Column number and size are kept as strings.
     */
    public static final String THUMBNAIL_COLUMN_NUMBER = "19";
    public static final String THUMBNAIL_SIZE = "250";

    public static final String JIRA_JQL_MAPPING_FILE = "jira-jql-mapping.properties";

    public static final String PATHS = "issues";
    /**
     * The jql-table keys below spell out the plugin id literally instead of building on
     * PLUGIN_KEY.
     */
    public static final String JQL_TABLE_ISSUE_LINK_KEY = "org.ellaria.confluence.table.jql-table.editor.jira-issues-link";
    public static final String JQL_TABLE_SHORT_ISSUE_LINK_KEY = "org.ellaria.confluence.table.jql-table.editor.jira-short-issues-link";
    public static final String JQL_TABLE_COLUMN_DELIMITER = "org.ellaria.confluence.table.jql-table.editor.columns.values.delimiter";
    /**
     * These lists mix status names with status category keys such as done and indeterminate.
     */
    public static final String SUCCESS_STATUSES[] = new String[]{"Closed", "Resolved", "done"};
    public static final String INPROGRESS_STATUS[] = new String[]{"In Progress", "Triage", "indeterminate"};
    public static final String ISSUES = "issues";
    /**
     * In date pattern syntax the quoted T is a literal, SSS is milliseconds and z is a time zone
     * name.
     */
    public static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSz";
    public static final String KEY = "key";
    public static final String FIELDS = "fields";
    public static final String SUMMARY = "summary";
    public static final String ISSUE_TYPE = "issuetype";
    public static final String PRIORITY = "priority";
    public static final String ICON_URL = "iconUrl";
    public static final String STATUS = "status";
    public static final String NAME = "name";
    public static final String STATUSCATEGORY = "statusCategory";
    public static final String CREATED = "created";
    public static final String UPDATED = "updated";
    public static final String TIMESPENT = "timespent";
    public static final String JQL_TABLE_STATUS_SUCCESS_SPAN = "org.ellaria.confluence.table.jql-table.editor.status.success.span";
    public static final String JQL_TABLE_STATUS_DEFAULT_SPAN = "org.ellaria.confluence.table.jql-table.editor.status.default.span";
    public static final String JQL_TABLE_STATUS_INPROGRESS_SPAN = "org.ellaria.confluence.table.jql-table.editor.status.inprogress.span";
    public static final String JQL_TABLE_FIELD_URL = "org.ellaria.confluence.table.jql-table.editor.field.url";
    public static final String JQL_TABLE_MISSING_PARAM = "org.ellaria.confluence.table.jql-table.editor.error.required-parameter";
    public static final String TOTAL = "total";
    public static final String CUSTOM_JSON = "customJson";
    public static final int DEFAULT_ROWS_DISPLAY = 50;

    public static final String JQL_TABLE_DEFAULT_COLUMNS = "org.ellaria.confluence.table.jql-table.editor.columns.default.values";

    public static final String ALLOW_EXPORT = "allowExport";

    //Macro Security Configuration
    public static final String MS_CONFIG_KEY = "org.ellaria.confluence.macrosecurity.properties";

    public static final String PIPE_CHARACTER = "|";
    public static final String CSVMACRO_COLUMN_DELIMITER_PIPE_VALIDATION_MSG = "Macro does not support the pipe character(|). To use pipe as a delimiter, make sure to enter the text \u2018pipe\u2019 with no additional spaces before or after the text.";

    public static final String SCHEMA = "schema";
    public static final String MULTILINE_TEXT_CF = "multiline-text-customfields";
    /**
     * A lookbehind on [' and a lookahead on '] capture each bracketed name, so
     * $['fields']['customfield_10010'] yields fields and then customfield_10010.
     */
    public static final String REGEX_CUSTOM_FIELD_ID = "(?<=\\[')([^\\]]+)(?='\\])";
    public static final String CUSTOMFIELD_MULTILINE_TEXT_TYPE = "com.atlassian.jira.plugin.system.customfieldtypes:textarea";
    /**
     * JSONPath expressions in bracket notation, the form REGEX_CUSTOM_FIELD_ID parses.
     */
    public static final String FIELDS_DESCRIPTION = "$['fields']['description']";
    public static final String FIELDS_ENVIRONMENT = "$['fields']['environment']";
    public static final String CUSTOMFIELD_TYPE_NUMBER = "number";
    /**
     * Written out in full rather than built from PLUGIN_KEY, though it starts with the same text.
     */
    public static final String NO_OF_INSTANCE_ATTACHMENTS = "org.ellaria.confluence.table.noOfInstanceAttachments";

    public static final String PROFILES = "profiles";

}
