// Stand-in for the host's licence handler: the stand-in host has no host licence, so no support entitlement number.
package com.atlassian.sal.api.license;

public class LicenseHandler {

    public String getSupportEntitlementNumber() {
        return null;
    }
}
