// Stand-in for the host's registry of plug-ins: the stand-in host holds the one it loaded.
package com.atlassian.plugin;

import org.ellaria.stubs.PluginHost;

public class PluginAccessor {

    public Plugin getPlugin(String key) {
        PluginHost host = PluginHost.current();
        return (host != null && host.getPlugin().getKey().equals(key)) ? host.getPlugin() : null;
    }

    /**
     * Enablement is not checked here, unlike the host.
     */
    public Plugin getEnabledPlugin(String key) {
        return getPlugin(key);
    }

    public boolean isPluginEnabled(String key) {
        return getPlugin(key) != null;
    }
}
