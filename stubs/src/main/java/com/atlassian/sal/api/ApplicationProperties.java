// Stand-in for the host's application properties (SAL): its base URL from the global settings.
package com.atlassian.sal.api;

import com.atlassian.confluence.setup.settings.SettingsManager;
import org.ellaria.stubs.StandIn;

public class ApplicationProperties {

    public String getBaseUrl() {
        return StandIn.service(SettingsManager.class).getGlobalSettings().getBaseUrl();
    }
}
