package org.ellaria.confluence.cli.helpers;

import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;

/**
 * Remote helper for the shortcut REST service
 * 
 */
public class ShortcutRemoteHelper extends DefaultRemoteHelper {

    public ShortcutRemoteHelper(DefaultRemoteClient client) {
        super(client);
    }
    
    // for confluence shortcuts, which use a different REST service
    @Override
    public String getService() {
        return "/rest/ia";
    }
}
