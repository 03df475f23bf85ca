// Stand-in for the plug-in manager's host licence facts that work on server and data center alike:
// the plug-in manager's answer, else the licence handler's.
package com.atlassian.upm.datacentercompatibility.impl;

import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;

public class CompatibilityHostLicenseInformation implements HostLicenseInformation {

    private final com.atlassian.upm.api.license.HostLicenseInformation hostLicenseInformation;
    private final LicenseHandler licenseHandler;

    public CompatibilityHostLicenseInformation(com.atlassian.upm.api.license.HostLicenseInformation hostLicenseInformation, LicenseHandler licenseHandler) {
        this.hostLicenseInformation = hostLicenseInformation;
        this.licenseHandler = licenseHandler;
    }

    @Override
    public String getSupportEntitlementNumber() {
        String sen = hostLicenseInformation == null ? null : hostLicenseInformation.getSupportEntitlementNumber();
        return (sen == null && licenseHandler != null) ? licenseHandler.getSupportEntitlementNumber() : sen;
    }
}
