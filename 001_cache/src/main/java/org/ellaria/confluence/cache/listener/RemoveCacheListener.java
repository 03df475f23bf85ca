/*
 * Detaches the shared CacheListener from the cache when the Spring container destroys this bean.
 * The constructor registers the bean with the event publisher, and destroy unregisters it, so the
 * two calls stay paired over the bean's life.
 */
package org.ellaria.confluence.cache.listener;

import com.atlassian.confluence.event.events.plugin.PluginInstallEvent;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.PluginEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.ellaria.confluence.cache.library.admin.CacheAdministrator;
import org.ellaria.confluence.cache.library.admin.DefaultCacheAdministrator;
import org.ellaria.confluence.cache.library.listener.CacheListener;

public class RemoveCacheListener implements DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(RemoveCacheListener.class);
    private final EventPublisher eventPublisher;
    protected static final ConfluenceBandanaContext bandanaContext = new ConfluenceBandanaContext();

    public RemoveCacheListener(EventPublisher eventPublisher) {

        this.eventPublisher = eventPublisher;
        // Registration happens in the constructor, so the bean is subscribed as soon as Spring
        // builds it and stays subscribed until destroy runs.
        eventPublisher.register(this);
        log.debug("RemoveCacheListener constructor ");

    }

    /**
     * The handler body is empty, so install events reach this bean but change nothing.
     */
    @PluginEventListener
    public void onPluginInstalled(PluginInstallEvent event) {
    }

    @Override
    public void destroy() throws Exception {
        CacheAdministrator admin = DefaultCacheAdministrator.getCacheAdministrator();
        // With no cache administrator available there is no cache to detach from, so only the
        // unregister step below runs.
        if (admin != null) {
            admin.getExistingCache().removeListener(CacheListener.getInstance());
            log.debug("Removed CacheListener ");
        }

        // The bean unregisters after the listener removal, so it stops receiving events only once
        // that cleanup is done.
        eventPublisher.unregister(this);

    }

}
