/*
 * Request helper whose service path is the "/rest/ia" endpoint instead of the default service.
 */
package org.ellaria.confluence.cli.requesthelpers;

import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;

public class ShortcutRequestHelper extends DefaultRequestHelper {

    public ShortcutRequestHelper(DefaultRemoteClient client) {
        super(client);
    }

    public String getService() {
        return "/rest/ia";
    }

}
