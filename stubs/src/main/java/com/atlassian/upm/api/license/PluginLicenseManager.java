/*
 * Stand-in for the host's licence manager of a plug-in. The stand-in host has no licence for any
 * plug-in: getLicense() is empty. Only a test's own call to setLicense may give one; giving one is
 * announced to the plug-in's listeners as the host does.
 */
package com.atlassian.upm.api.license;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseAddedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseUpdatedEvent;

import java.util.Optional;

import org.ellaria.stubs.PluginHost;
import org.ellaria.stubs.StandIn;

public class PluginLicenseManager {

    private PluginLicense license;

    public Optional<PluginLicense> getLicense() {
        return Optional.ofNullable(license);
    }

    /** For tests only. Gives PluginLicenseAddedEvent for a first licence, PluginLicenseUpdatedEvent when one is replaced. */
    public void setLicense(PluginLicense license) {
        boolean replaced = this.license != null;
        this.license = license;
        if (license != null && PluginHost.current() != null) {
            Plugin plugin = PluginHost.current().getPlugin();
            StandIn.service(EventPublisher.class).publish(replaced ? new PluginLicenseUpdatedEvent(plugin) : new PluginLicenseAddedEvent(plugin));
        }
    }

    public String getPluginKey() {
        return PluginHost.current() == null ? null : PluginHost.current().getPluginKey();
    }
}
