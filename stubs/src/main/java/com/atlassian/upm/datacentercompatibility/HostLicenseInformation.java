// Stand-in for the host's licence facts as the plug-ins read them.
package com.atlassian.upm.datacentercompatibility;

public interface HostLicenseInformation {

    /** The host licence's support entitlement number; null when the host has none. */
    String getSupportEntitlementNumber();
}
