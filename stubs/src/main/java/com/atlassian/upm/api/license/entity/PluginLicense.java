// Stand-in for a plug-in's licence: valid until its expiry date (none: no end).
package com.atlassian.upm.api.license.entity;

import java.util.Date;

public class PluginLicense {

    private final Date expiryDate;

    public PluginLicense(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public boolean isValid() {
        return expiryDate == null || expiryDate.after(new Date());
    }
}
