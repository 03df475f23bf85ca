/*
 * Stand-in for the host's licence manager of a plug-in. The stand-in host has no licence for any
 * plug-in: getLicense() is empty. Only a test's own call to setLicense may give one.
 */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.Optional;

import org.ellaria.stubs.PluginHost;

public class PluginLicenseManager {

    private PluginLicense license;

    public Optional<PluginLicense> getLicense() {
        return Optional.ofNullable(license);
    }

    /** For tests only. */
    public void setLicense(PluginLicense license) {
        this.license = license;
    }

    public String getPluginKey() {
        return PluginHost.current() == null ? null : PluginHost.current().getPluginKey();
    }
}
