// Stand-in for the host's access mode: read-only (maintenance) mode is on while the stand-in
// home's settings.properties holds accessMode=READ_ONLY.
package com.atlassian.confluence.api.service.accessmode;

import com.atlassian.confluence.setup.settings.SettingsManager;

public class AccessModeService {

    public boolean isReadOnlyAccessModeEnabled() {
        return "READ_ONLY".equals(new SettingsManager().getGlobalSettings().getAccessMode());
    }
}
