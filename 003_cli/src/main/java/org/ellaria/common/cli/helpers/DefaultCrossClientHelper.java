package org.ellaria.common.cli.helpers;

import java.util.Map;

import org.ellaria.common.cli.CliClient;

/**
 * What one client may ask of the wiki server on behalf of another; a client that is no wiki client
 * can answer none of it.
 */
public class DefaultCrossClientHelper {

    protected final CliClient client;

    public DefaultCrossClientHelper(CliClient client) {
        this.client = client;
    }

    public Map<String, String> getConfluenceContentInformation(Long id) throws CliClient.ClientException, CliClient.RemoteRestException {
        // Each method here only throws, naming the client's class. A helper for a client that can
        // answer must override it.
        throw new CliClient.ClientSpecificException("Content information is not available from " + client.getClass().getSimpleName() + ".");
    }

    public Map<String, String> getConfluenceSpaceInformation(String space) throws CliClient.ClientException, CliClient.RemoteRestException {
        throw new CliClient.ClientSpecificException("Space information is not available from " + client.getClass().getSimpleName() + ".");
    }

    public String createConfluenceSpace(String key, String name, String description)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        throw new CliClient.ClientSpecificException("Spaces cannot be created from " + client.getClass().getSimpleName() + ".");
    }
}
