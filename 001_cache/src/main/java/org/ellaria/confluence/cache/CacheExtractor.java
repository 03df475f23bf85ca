/*
 * Supplies search-index text for Confluence content that holds cache macros. For each content
 * object, extractText reads the set of cache keys stored as a content property, looks each key up
 * in the cache administrator through getRenderedContent, turns the cached HTML into plain text
 * with Jericho and joins the pieces with spaces. Keys that no longer yield content are pruned from
 * the property before it is written back, so the stored set keeps only entries the cache can still
 * answer for.
 */
package org.ellaria.confluence.cache;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.opensymphony.oscache.general.GeneralCacheAdministrator;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.TextExtractor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.cache.library.admin.CacheAdministrator;
import org.ellaria.confluence.cache.library.admin.DefaultCacheAdministrator;
import org.ellaria.confluence.cache.library.exception.StaleContentException;
import org.ellaria.confluence.macroutil.ContentPropertyStorage;

public class CacheExtractor implements Extractor2 {
	private static final Logger log = LoggerFactory.getLogger(CacheExtractor.class);
	protected final GeneralCacheAdministrator admin = CacheManager.instance().getGeneralCacheAdministrator();

	public CacheExtractor() {
	}

	/**
	 * Adds no separate index fields; returns null rather than an empty collection.
	 */
	@Override
	public Collection<FieldDescriptor> extractFields(Object object) {
		return null;
	}

	@Override
	public StringBuilder extractText(final Object searchable) {
		StringBuilder builder = new StringBuilder();

		// Non-content objects, and content with no stored key set, yield an empty builder.
		if (searchable instanceof ContentEntityObject) {
			ContentPropertyStorage propertyStorage = new ContentPropertyStorage((ContentEntityObject)searchable);
			Set<String> indexKeySet = propertyStorage.getStringSet(Constants.CACHE_MACRO_CLASS_NAME, null);

			if (indexKeySet != null) {
				// Keys with no content are gathered here and removed after the loop, because
				// removing from indexKeySet while iterating over it would throw
				// ConcurrentModificationException.
				Set<String> removeKeySet = new HashSet<String>();

				log.debug("indexKeySet size: {}", indexKeySet.size());
				synchronized (indexKeySet) {
					for (String key : indexKeySet) {
						log.debug("key: {}", key);
						String rendered = getRenderedContent(key);

						if (rendered != null) {
							Source source = new Source(rendered);
							// parse the entire document so the text extractor covers all of it
							source.fullSequentialParse();
							TextExtractor textExtractor = new TextExtractor(source);
							// Attribute values are included, so text held only in attributes is
							// still searchable.
							textExtractor.setIncludeAttributes(true);
							String text = textExtractor.toString();

							log.debug("Rendered length: {}", rendered.length());
							log.debug("Text length: {}", text.length());
							log.debug("Text: {}", (log.isDebugEnabled() && text.length() > 50 ? text.substring(0, 50) : text));
							// The leading space keeps text from adjacent cache entries from
							// merging into one word, e.g. "alpha" then "beta" gives " alpha beta".
							builder.append(" ").append(text);
						} else {
							log.debug("nothing cached");
							// A null result also covers lookup failures swallowed by
							// getRenderedContent, so such keys are dropped too.
							removeKeySet.add(key);
						}
					}
				}
				for (String aRemoveKeySet : removeKeySet) {
					indexKeySet.remove(aRemoveKeySet);
				}

				// Written back even when nothing was removed.
				propertyStorage.setStringSet(Constants.CACHE_MACRO_CLASS_NAME, indexKeySet);
			}
		}

		return builder;
	}

	/**
	 * Returns the cached rendered content for the key, falling back to stale content, or null if nothing is cached.
	 */
	protected String getRenderedContent(String key) {
		String content = null;

		try {
			log.debug("Key: {}", key);
			CacheAdministrator cacheAdmin = DefaultCacheAdministrator.getCacheAdministrator();

			log.debug("cacheAdmin: {}", cacheAdmin);
			if (cacheAdmin != null) {
				CacheMacroContent currentCachedContent;

				currentCachedContent = (CacheMacroContent) ((DefaultCacheAdministrator) cacheAdmin).getDataFromCache(key);

				if (currentCachedContent != null) {
					log.debug("content found");
					content = (String)currentCachedContent.getContent();
				}
			}
			log.debug("Retrieved content from cache");
		} catch (StaleContentException staleContentException) {
			log.debug("staleContentException exception");
			// Get the most recent content - since we allow stale content, this may be null...
			CacheMacroContent currentCachedContent = (CacheMacroContent) staleContentException.getCacheContent();

			if (currentCachedContent != null) {
				content = (String)currentCachedContent.getContent();
			}
		} catch (Exception exception) {
			// Any other failure is only logged at debug level and leaves content null, which makes
			// extractText drop the key.
			log.debug("Unexpected exception indexing cached content: {}", exception.toString());
		}
		return content;
	}
}
