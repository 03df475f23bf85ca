/*
 * Renders a cached copy of the macro's output, keyed by page title, space key, macro id and output
 * type, and recomputes it when the stored checksum no longer matches or the lookup reports stale
 * content. It relies on the fields that BaseSupport.initialize sets (pageContext, id,
 * refreshPeriod, cronExpression, newChecksum, failover, index), so initialize must run before
 * process. process records the key for indexing and may flush the entry on a refresh request. It
 * then fetches or rebuilds the entry and wraps it with an anchor, a refresh link and the render
 * date. Images are written to the temp directory when an entry is stored and turned back into
 * download links when it is read, and the web resource contexts captured at render time are loaded
 * again when a cached entry is served.
 */
package org.ellaria.confluence.cache;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.webresource.api.assembler.WebResourceSet;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ellaria.confluence.cache.library.admin.CacheAdministrator;
import org.ellaria.confluence.cache.library.bean.CacheSetting;
import org.ellaria.confluence.cache.library.exception.StaleContentException;
import org.ellaria.confluence.cache.util.CacheUtils;
import org.ellaria.confluence.macroutil.ContentPropertyStorage;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.macroutil.RequestParameterStorage;
import org.ellaria.confluence.scriptutil.ScriptUtils;

/**
 * Cache support that takes into account webresources caching
 *
 */
public class AtlassianCacheSupport extends BaseSupport
{
    /**
     * Obtained once in the constructor; every get, put, flush and setting update for this instance
     * goes through it.
     */
    private final CacheAdministrator admin;

    /**
     * Static, so one context object is shared by all instances when the administrator is fetched.
     */
    protected final static ConfluenceBandanaContext bandanaContext = new ConfluenceBandanaContext();

    /**
     * Supplies the local home, the web app context path and the multipart save directory used for
     * image files and download URLs.
     */
    private final BootstrapManager bootstrapManager;

    /**
     * @param macro the actual macro
     * @param formatSettingsManager
     * @param bandanaManager
     * @param userAccessor
     * @param attachmentManager
     * @param subRenderer
     * @param confluenceIndexer
     * @param settingsManager
     * @param bootstrapManager
     */
    public AtlassianCacheSupport(final CacheMacro macro, final FormatSettingsManager formatSettingsManager, final BandanaManager bandanaManager,
            final UserAccessor userAccessor, final AttachmentManager attachmentManager, final SubRenderer subRenderer,
            final ConfluenceIndexer confluenceIndexer, final SettingsManager settingsManager, final BootstrapManager bootstrapManager)
    {
        super(macro, formatSettingsManager, bandanaManager, userAccessor, attachmentManager, subRenderer, confluenceIndexer, settingsManager);
        this.admin = CacheManagerCurrent.instance().getCacheAdministrator(bandanaManager, bandanaContext);
        this.bootstrapManager = bootstrapManager;
    }

    /**
     * Process and render macro
     *
     * @param info macro info
     * @return rendered macro
     * @throws MacroExecutionException on failure
     */
    protected String process(final MacroInfo info) throws MacroExecutionException
    {
        // build key
        final CacheKey key = new CacheKey(pageContext.getPageTitle(), pageContext.getSpaceKey(), id, pageContext.getOutputType());
        // The same string form is used for storage, for the indexing key set and for flushing, so
        // all three refer to one entry.
        final String keyString = key.toString();

        // add keys to special search macro storage for any indexing later
        // note: only added if index set to true
        addKeyForExtractor(keyString, content);

        log.debug("Cache key: {}", keyString);

        // Without page content no refresh is handled, and the lookup below still runs.
        if (content != null)
        {
            // handle request for refresh via macro
            handleRefresh(info, keyString, id);
        }
        // retrieve content from cache, refresh if stale
        final CacheMacroContent cachedContent = getCachedContent(info, key, refreshPeriod, cronExpression, newChecksum, failover, index);

        // build renderable content
        // The result always holds the warning text instead of throwing when nothing could be
        // retrieved and failover gave null.
        return getRenderableContent(info, cachedContent, anchor, id, showDate, dateFormat);

    }

    /**
     * Handle indexing if required. The cache key's are stored on a per page basis and then read by the custom langauge extractor
     *
     *
     * @param cacheKey cache key
     * @param content page
     */
    protected void addKeyForExtractor(final String cacheKey, final ContentEntityObject content)
    {
        // index is already false unless content is non-null, the output type is display and the
        // page has a space key, so the storage below always gets a page.
        if (index)
        {
            // note: must have content
            // must use our own storage in order to ensure synchronization
            final ContentPropertyStorage propertyStorage = new ContentPropertyStorage(content);

            // get keys
            Set<String> indexKeySet = propertyStorage.getStringSet("org.ellaria.confluence.cache.CacheMacro", null);

            // First cached macro indexed on this page.
            if (indexKeySet == null)
            {
                // initiate by wrapping in synchronized set
                indexKeySet = Collections.synchronizedSet(new HashSet<String>());
            }

            // add key and update storage
            log.debug("Adding  cacheKey  to indexKeySet: {}", cacheKey);
            // Being a set, repeated renders of the same macro leave a single entry for the key.
            indexKeySet.add(cacheKey);
            // The whole set is written back on every render, not just the new key.
            propertyStorage.setStringSet("org.ellaria.confluence.cache.CacheMacro", indexKeySet);
        }
    }

    /**
     * cachedContent is declared as Object but is cast to CacheMacroContent whenever it is
     * non-null.
     */
    protected String getRenderableContent(final MacroInfo info, final Object cachedContent, final String anchor, final String id,
            final boolean showDate, final String dateFormat) throws MacroExecutionException
    {
        final StringBuilder builder = new StringBuilder();

        if (cachedContent != null)
        {
            String anchorCopy = anchor;
            // create anchor, required for refresh link
            if (anchorCopy.equalsIgnoreCase("@default"))
            {
                // For example, id 3 gives cache-anchor-3, which is also passed to the refresh
                // link.
                anchorCopy = "cache-anchor-" + id;
                final String anchorWiki = "{anchor:" + anchorCopy + "}";
                builder.append(ScriptUtils.renderLegacy(subRenderer, info.getConversionContext().getPageContext(), anchorWiki));
            }

            // getDateString parses the stored text with an English date pattern; on a parse
            // failure it returns the raw text, and on null it returns empty text, both
            // HTML-encoded.
            final String dateString = getDateString(((CacheMacroContent) cachedContent).dateRendered, dateFormat);

            // build extra html
            final String extra = getRefreshLink(info, id, anchorCopy) + (showDate ? dateString : "");
            // With showRefresh and showDate both off this is empty, so no line break is added
            // above the content.
            if (!extra.equals(""))
            {
                builder.append(extra).append("<br/>");
            }

            // add the actual content
            builder.append(((CacheMacroContent) cachedContent).getContent());

            return builder.toString();
        }
        else
        {
            // there must have been an error retrieving content
            builder.append(macro.getText("org.ellaria.confluence.cache.warning.content-not-available"));
        }

        return builder.toString();
    }

    /**
     * Delete cache entry if this is a renderable page output type (request = html?) and a refresh is requested thru macro parameters
     *
     * @param info macro parameters
     * @param keyString cache key
     * @param id
     * @throws MacroExecutionException
     */
    protected void handleRefresh(final MacroInfo info, final String keyString, final String id) throws MacroExecutionException
    {
        // PDF, HTML export and Word output never flush, so exports always use what is already
        // cached.
        if (isRequestRefreshable(info.getConversionContext().getPageContext().getOutputType()))
        {
            final RequestParameterStorage requestParameters = info.getRequestParams();

            // With no request parameter storage, the refresh value is read from the pseudo request
            // parameter string instead, parsed into a map of value lists.
            if (requestParameters == null)
            {
                final String cacheRequestParameters = ScriptUtils.getCachePsuedoRequestParameters(info);
                if (cacheRequestParameters != null)
                {
                    final Map<String, List<String>> parameters = CacheUtils.getRequestParameterAsMap(cacheRequestParameters);
                    final List<String> valueList = parameters.get("refresh");
                    if (valueList != null)
                    {
                        // Each value is checked: true flushes every cache macro rendered on the
                        // page, while a value equal to this macro's id flushes only this entry.
                        for (final String value : valueList)
                        {
                            // refresh "refresh" or this specific id
                            if (value.equals("true") || value.equals(id))
                            {
                                log.debug("refresh key: {}", keyString);
                                // delete entry
                                admin.flushEntry(keyString);
                            }
                        }
                    }
                }
            }
            else if (requestParameters.getBoolean("refresh", false) || requestParameters.getString("refresh", "").equals(id))
            {
                // Here refresh as a boolean flushes any macro, and refresh equal to the id flushes
                // only the matching one.
                log.debug("Forcing content to refresh with key: {}", keyString);
                // delete entry
                admin.flushEntry(keyString);
            }
        }

    }

    protected CacheMacroContent getCachedContent(final MacroInfo info, final CacheKey cacheKey, final int refreshPeriod, final String cronExpression,
            final long newChecksum, final boolean failover, final boolean index) throws MacroExecutionException
    {
        CacheMacroContent cached;
        // Stays true only when the cached entry is served as is, so its saved web resources are
        // loaded again.
        boolean needResources = true;
        try
        {
            // A StaleContentException skips the rest of this block; the catch rebuilds the entry
            // from the stale content the exception carries.
            cached = getContentFromCache(cacheKey, refreshPeriod, cronExpression);

            log.debug("newChecksum: {}, oldChecksum: {} ", newChecksum, cached.getChecksum());

            // The checksum covers the trimmed body with macro ids blanked, plus each attachment's
            // name, version and modification time, so an edit or a new attachment version fails
            // this check.
            if (!cached.isValid(newChecksum))
            {
                // stale cached content, recompute new content
                log.debug("cache not valid based on crc check");
                cached = getNewCachedContent(info, cached, cacheKey, newChecksum, failover, index);
                // The render inside getNewCachedContent has already requested its resources, and
                // its retry branch loads the old entry's resources itself.
                needResources = false;
            }

            log.debug("Retrieved content from cache");

            if (needResources)
            {
                // add / load any required web resources
                if (cached.getWebResources() != null)
                {

                    CacheUtils.loadWebResources(cached.getWebResources());
                }
            }
        }
        catch (final StaleContentException e)
        {
            // stale content in cache, recompute new content
            cached = getNewCachedContent(info, (CacheMacroContent) e.getCacheContent(), cacheKey, newChecksum, failover, index);
        }

        return cached;
    }

    protected CacheMacroContent getNewCachedContent(final MacroInfo info, final CacheMacroContent staleCachedContent, final CacheKey key,
            final long newChecksum, final boolean failover, final boolean index) throws MacroExecutionException
    {
        CacheMacroContent cached;
        final String keyStr = key.toString();
        boolean updated = false;

        try
        {
            // Any failure here or below goes to the catch, where failover decides between the
            // stale entry and an exception.
            final String content = macro.render(info);

            // process and store context's for any web resources in the macro
            Set<String> webResources = null;
            // Contexts are read after render so that resources the body requested are captured
            // with the content.
            final WebResourceSet webResourceSet = CacheUtils.getWebResourceSet();
            webResources = CacheUtils.getWebResourceContexts(webResourceSet);
            final boolean enableRetry = getRetryParameter(info);
            log.debug("enable retry: {}", enableRetry);

            // Built from the current parameters and attached to any new entry created below.
            final CacheSetting cacheSetting = buildCacheSetting(refreshPeriod, cronExpression);
            // retry param is active and exception occured
            // retry possible is set by the macro macro.render by cache macro
            if (enableRetry && info.getConversionContext().getProperty("org.ellaria.confluence.cache.retry_possible") != null)
            {
                // reset failed build reason - don't cache
                log.debug("Error with retry possible, use previous cached version: {}", staleCachedContent);
                // With retry on and a retryable error flagged by render, the old entry is returned
                // and nothing is stored, so updated stays false and no reindex follows.
                cached = staleCachedContent;

                // Without a previous entry the fresh output is returned so there is something to
                // show, but it is not cached.
                if (cached == null)
                {
                    // need to return something
                    cached = new CacheMacroContent(content, webResources, newChecksum, cacheSetting);
                }
                // load resources
                else if (cached.getWebResources() != null)
                {
                    CacheUtils.loadWebResources(cached.getWebResources());
                }
            }
            else
            {
                cached = new CacheMacroContent(content, webResources, newChecksum, cacheSetting);

                // Images in the content are saved to files relative to the local home and the temp
                // directory, and their map is attached before the entry is stored.
                cached.setImageDataMap(CacheUtils.saveImages((String) cached.getContent(), bootstrapManager.getLocalHome().getPath(),
                        getTempDirectory()));

                // amend / replace in cache
                log.debug("Put in cache for key: {} ", keyStr);
                admin.putInCache(keyStr, cached);
                // Runs after each store to compare and update the maximum entry setting.
                CacheUtils.compareAndUpdateMaxEntriesConfiguration(admin, bandanaManager);
                // Set only after a successful store; the finally block uses it to decide on
                // reindexing.
                updated = true;

                log.debug("Refreshed cache with key: {}", key);
            }
        }
        catch (final Exception exception)
        {
            // failover defaults to true; a null stale entry then makes getRenderableContent show
            // the not-available text.
            if (failover)
            {
                log.warn("Failed to update cache, using previously cached version", exception);
                cached = staleCachedContent;
            }
            else
            {
                // The cause is kept so the original failure reaches the macro framework.
                throw new MacroExecutionException("Failed to load/refresh cache", exception);
            }
        }
        finally
        {
            // handle indexing
            if (updated && index && confluenceIndexer != null)
            {
                log.debug("request content indexing for: {}", pageContext.getPageTitle());

                // The finally block runs on both paths, but reindexing happens only when new
                // content was stored and indexing is enabled.
                confluenceIndexer.reIndex(info.getContent());
            }
        }

        return cached;
    }

    private CacheMacroContent getContentFromCache(final CacheKey key, final int refreshPeriod, final String cronExpression) throws StaleContentException
    {
        final String keyStr = key.toString();
        log.debug("Get content for {}", keyStr);

        // Cast from the administrator's generic value; expired entries surface as a
        // StaleContentException declared on this method.
        CacheMacroContent cachedContent = (CacheMacroContent) admin.getDataFromCache(keyStr);

        try
        {
            // A non-null result means image links were rewritten to download URLs, so the entry is
            // replaced with the rewritten content.
            final String renderableContent = CacheUtils.getImages(cachedContent, getTempDirectoryAbsolutePath(), getDownloadUrl());
            if (renderableContent != null)
            {
                cachedContent = reloadUpdatedCachedContentToCache(keyStr, cachedContent, renderableContent);
            }
        }
        catch (final IOException e)
        {
            // On an I/O failure the entry read from the cache is returned unchanged.
            log.error("Error while building image..." + e);
        }

        // Changes the stored refresh settings without touching the content.
        updateCacheSettingInCachedContent(keyStr, cachedContent);
        return cachedContent;
    }

    private CacheMacroContent reloadUpdatedCachedContentToCache(final String keyStr, final CacheMacroContent cachedContent,
            final String renderableContent)
    {

        // Checksum, web resources, cache setting and image map are carried over so the checksum
        // check and later image restores behave as before.
        final CacheMacroContent updatedCachedContent = new CacheMacroContent(renderableContent, (Set<String>) cachedContent.getWebResources(),
                cachedContent.getChecksum(), cachedContent.getCacheSetting());
        updatedCachedContent.setImageDataMap(cachedContent.getImageDataMap());
        admin.putInCache(keyStr, updatedCachedContent);
        return updatedCachedContent;
    }

    private void updateCacheSettingInCachedContent(final String keyStr, final CacheMacroContent cachedContent)
    {
        if (cachedContent != null)
        {
            boolean needUpdate = false;
            // refreshPeriod comes from BaseSupport in seconds, for example 2h gives 7200 and true
            // gives 0; only a positive value that differs from the stored one is written.
            if (refreshPeriod > 0 && refreshPeriod != cachedContent.getCacheSetting().getRefreshPeriod())
            {
                cachedContent.getCacheSetting().setRefreshPeriod(refreshPeriod);
                needUpdate = true;
            }

            // A null or empty cron parameter keeps the stored cron expression.
            if (cronExpression != null && cronExpression.length() > 0 && !cronExpression.equals(cachedContent.getCacheSetting().getCronExpression()))
            {
                cachedContent.getCacheSetting().setCronExpression(cronExpression);
                needUpdate = true;
            }
            // The administrator is called only when a value changed, avoiding a write on every
            // render.
            if (needUpdate)
            {
                admin.updateCacheSetting(keyStr, cachedContent.getCacheSetting());
            }
        }

    }

    private CacheSetting buildCacheSetting(final int refreshPeriod, final String cronExpression)
    {
        final CacheSetting cacheSetting = new CacheSetting();
        cacheSetting.setCronExpression(cronExpression);
        cacheSetting.setRefreshPeriod(refreshPeriod);
        return cacheSetting;
    }

    private String getDownloadUrl()
    {
        // For example, context path /wiki and temp directory temp give /wiki/download/temp/.
        return bootstrapManager.getWebAppContextPath() + "/download/" + getTempDirectory() + "/";
    }

    private String getTempDirectoryAbsolutePath()
    {
        // Version 8 or later reads the struts property; earlier versions read the webwork one.
        if (CacheUtils.isVersionAtLeast("8"))
        {
            return bootstrapManager.getFilePathProperty("struts.multipart.saveDir");
        }
        else
        {
            return bootstrapManager.getFilePathProperty("webwork.multipart.saveDir");
        }
    }

    private String getTempDirectory()
    {
        String tempDirectory = getTempDirectoryAbsolutePath();

        if (bootstrapManager.getLocalHome() != null)
        {
            // For example, local home /var/home and save dir /var/home/temp give index 0, and
            // substring(0 + 9 + 1) yields temp; a path outside the home is returned unchanged.
            final int homeDirIndex = tempDirectory.indexOf(bootstrapManager.getLocalHome().getPath());
            if (homeDirIndex != -1)
            {
                tempDirectory = tempDirectory.substring(homeDirIndex + bootstrapManager.getLocalHome().getPath().length() + 1);
            }
        }

        return tempDirectory;
    }
}
