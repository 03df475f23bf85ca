// Stand-in for the host's settings store: values kept by org.ellaria.stubs.HostStore in the stand-in home.
package com.atlassian.bandana;

import org.ellaria.stubs.HostStore;

public class BandanaManager {

    public Object getValue(BandanaContext context, String key) {
        return HostStore.setting(context.getContextKey(), key);
    }

    public void setValue(BandanaContext context, String key, Object value) {
        HostStore.setSetting(context.getContextKey(), key, value);
    }

    public void removeValue(BandanaContext context, String key) {
        HostStore.setSetting(context.getContextKey(), key, null);
    }
}
