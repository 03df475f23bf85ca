// Stand-in for the host's event of a plug-in's licence being updated.
package com.atlassian.upm.api.license.event;

import com.atlassian.plugin.Plugin;

public class PluginLicenseUpdatedEvent {

    private final Plugin plugin;

    public PluginLicenseUpdatedEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
