/*
 * Binds a remote client to the fixed service path "/rest/ia", which this class exposes through its
 * getService override.
 */
package org.ellaria.confluence.cli.helpers;

import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;

/**
 * Request helper for shortcuts.
 */
public class ShortcutRequestHelper extends DefaultRequestHelper{
    /**
     * Constructor
     * @param client remote client.
     */
    public ShortcutRequestHelper(final DefaultRemoteClient client){
        super(client);
    }

    /**
     * Returns the same constant on every call, so the path cannot vary per request.
     */
    @Override
    public String getService(){
        return "/rest/ia";
    }
}
