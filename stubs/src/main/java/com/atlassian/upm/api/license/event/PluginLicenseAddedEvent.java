// Stand-in for the host's event of a plug-in's licence being added.
package com.atlassian.upm.api.license.event;

import com.atlassian.plugin.Plugin;

public class PluginLicenseAddedEvent {

    private final Plugin plugin;

    public PluginLicenseAddedEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
