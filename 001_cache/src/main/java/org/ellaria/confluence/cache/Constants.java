/*
 * String keys, defaults and web resource identifiers shared across the cache plugin, with no
 * behaviour of its own.
 */
package org.ellaria.confluence.cache;

public class Constants {

	public static final String CACHE_KEY = "org.ellaria.confluence.cache_cache";
	/**
	 * CacheExtractor uses this as the content property name under which a page's set of cache keys
	 * is stored.
	 */
	public static final String CACHE_MACRO_CLASS_NAME = "org.ellaria.confluence.cache.CacheMacro";

	public static final Integer DEFAULT_RETRY_INTERVAL = 15;
	/**
	 * Defaults that CacheManagerCurrent uses when the matching Bandana setting is blank.
	 */
	public static final Integer DEFAULT_MAX_ENTRIES = 1000;
	public static final Integer DEFAULT_CACHE_CAPACITY = 100;
	public static final String DISABLE_OFF = "off";
	public static final String ENABLE_ON = "on";

	/**
	 * The setting keys below are this prefix plus a dotted suffix, so maxEntriesKey is
	 * "org.ellaria.confluence.cache.maxEntries". CacheManagerCurrent reads maxEntriesKey and
	 * cacheCapacityKey from Bandana.
	 */
	public static final String keyPrefix =	  "org.ellaria.confluence.cache";
	public static final String loadTextOptionKey =	  keyPrefix + ".loadTextOption";
	public static final String retryKey =   keyPrefix + ".retry";
	public static final String retryIntervalKey =   keyPrefix + ".retryInterval";
	public static final String maxEntriesKey =   keyPrefix + ".maxEntries";
	public static final String cacheCapacityKey =   keyPrefix + ".cacheCapacity";
	public static final String sendStatistics =   keyPrefix + ".sendStatistics";

	public static final String REQUEST_PARAMETER_REFRESH = "refresh";
	public static final String REQUEST_PARAMETER_REMOVE = "cache-remove";
	public static final String REQUEST_PARAMETER_FLUSH = "cache-flush";

	/**
	 * Each *_REFERENCE string is grouped with the *_RESOURCE keys that follow it; most resource
	 * values are in "plugin key:module key" form.
	 */
	public static final String TABLE_SORTER_REFERENCE = "org_ellaria_TableSorter";
	public static final String TABLE_SORTER_RESOURCE = "org.ellaria.confluence.tablesorter:tablesorter";

	public static final String OFFICE_CONNECTOR_REFERENCE = "vf-slide-viewer";
	public static final String OFFICE_CONNECTOR_RESOURCE = "com.atlassian.confluence.extra.officeconnector:slide-viewer-resources";

	public static final String EXPAND_REFERENCE = "expand-container";
	public static final String EXPAND_RESOURCE1 = "com.atlassian.confluence.plugins.expand-macro:expand-macro-core";
	public static final String EXPAND_RESOURCE2 = "com.atlassian.confluence.plugins.expand-macro:expand-macro-desktop-resources";

	public static final String SUPERBATCH_RESOURCE = "superbatch";
	public static final String SUPERBATCH_RESOURCE1 = "_super:_super";

	/**
	 * A plugin key alone, without a module part.
	 */
	public static final String AUI_PLUGIN = "com.atlassian.auiplugin";

	public static final String DATA_COLLECTOR_RESOURCE = "-com.atlassian.plugins.atlassian-plugins-webresource-rest:data-collector-perf-observer";

	public static final String PAGETREE_REFERENCE = "pagetree";
	public static final String PAGETREE_RESOURCE1 = "com.atlassian.confluence.plugins.pagetree:pagetree-js-resources";
	public static final String PAGETREE_RESOURCE2 = "com.atlassian.confluence.plugins.pagetree:pagetree-css-resources";

	public static final String GADGET_REFERENCE = "confluence-page-gadget";
	public static final String GADGET_RESOURCE = "com.atlassian.confluence.plugins.gadgets:page-gadget-embedded";


	public static final String CODE_REFERENCE = "syntaxhighlighter";
	public static final String CODE_SYNTAX_HIGHLIGHTER_RESOURCE = "com.atlassian.confluence.ext.newcode-macro-plugin:syntaxhighlighter";
	public static final String CODE_SYNTAX_HIGHLIGHTER_BRUSHES_RESOURCE = "com.atlassian.confluence.ext.newcode-macro-plugin:syntaxhighlighter-brushes";


	public static final String INLINE_FUTURE_REQUEST_KEY = "inlineFuture";
	public static final String INLINE_FUTURE_MANUAL_REQUEST_KEY = "inlineFutureManual";
	/**
	 * Ready-made query-string fragments: INLINE_FUTURE_REQUEST is "&inlineFuture=true" and the
	 * manual variant is "&inlineFutureManual=true", each starting with "&" so it can be appended
	 * to an existing query.
	 */
	public static final String INLINE_FUTURE_REQUEST = "&" +  INLINE_FUTURE_REQUEST_KEY + "=true";
	public static final String INLINE_FUTURE_MANUAL_REQUEST = "&" + INLINE_FUTURE_MANUAL_REQUEST_KEY + "=true";

	/**
	 * Same value as keyPrefix.
	 */
	public static final String PLUGIN_KEY = "org.ellaria.confluence.cache";
	public static final String PLUGIN_KEY_PREFIX = "org.ellaria.confluence";
	public static final String ADMIN_WEB_SECTION_KEY = "vendor-config-section";
	public static final String ADMIN_WEB_SECTION_LOCATION = "system.admin";

	/**
	 * A long holding Integer.MAX_VALUE, which is 2147483647.
	 */
	public static final long CACHE_EXPIRY = Integer.MAX_VALUE;

    /**
     * Returned by CacheMacro.getMacroName.
     */
    public static final String CACHE_MACRO = "cache";
	public static final String FUTURE_MACRO = "future";
	public static final String GLOBAL_CONFIG_TRUE = "true";

	/**
	 * Names of the multipart save-directory property under the struts and webwork frameworks
	 * respectively.
	 */
	public static final String CONF8_TEMP_DIR_DROP = "struts.multipart.saveDir";
	public static final String CONF7_TEMP_DIR_DROP = "webwork.multipart.saveDir";
}
