// Stand-in for the host's container lookup by bean name; the beans are org.ellaria.stubs.StandIn services.
package com.atlassian.spring.container;

import java.util.HashMap;
import java.util.Map;

import org.ellaria.stubs.StandIn;

public class ContainerManager {

    private static final Map<String, String> beans = new HashMap<>();

    static {
        beans.put("cacheManager", "com.atlassian.cache.CacheManager");
        beans.put("clusterManager", "com.atlassian.confluence.cluster.ClusterManager");
        beans.put("settingsManager", "com.atlassian.confluence.setup.settings.SettingsManager");
        beans.put("permissionManager", "com.atlassian.confluence.security.PermissionManager");
        beans.put("contentPropertyManager", "com.atlassian.confluence.core.ContentPropertyManager");
        beans.put("spaceManager", "com.atlassian.confluence.spaces.SpaceManager");
        beans.put("pageManager", "com.atlassian.confluence.pages.PageManager");
        beans.put("attachmentManager", "com.atlassian.confluence.pages.AttachmentManager");
        beans.put("bandanaManager", "com.atlassian.bandana.BandanaManager");
        beans.put("contentEntityManager", "com.atlassian.confluence.core.ContentEntityManager");
        beans.put("pageBuilderService", "com.atlassian.webresource.api.assembler.PageBuilderService");
        beans.put("gateKeeper", "com.atlassian.confluence.security.GateKeeper");
        beans.put("cacheStatisticsManager", "com.atlassian.confluence.cache.CacheStatisticsManager");
        beans.put("cacheConfigManager", "com.atlassian.confluence.cache.CacheConfigManager");
    }

    public static Object getComponent(String name) {
        String type = beans.get(name);
        Object component = null;
        try {
            component = type == null ? null : StandIn.service(Class.forName(type));
        } catch (ClassNotFoundException e) {
            // reported below
        }
        if (component == null) {
            throw new ComponentNotFoundException("No component named " + name);
        }
        return component;
    }
}
