// Stand-in for the plug-in manager's facts about the host licence: the stand-in host has none.
package com.atlassian.upm.api.license;

public class HostLicenseInformation {

    /** The host licence's support entitlement number; null, as the stand-in host has no licence. */
    public String getSupportEntitlementNumber() {
        return null;
    }
}
