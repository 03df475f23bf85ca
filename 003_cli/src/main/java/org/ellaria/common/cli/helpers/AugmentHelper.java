package org.ellaria.common.cli.helpers;

import org.ellaria.common.cli.CliClient;

/**
 * Adds to converted data what the client's settings ask for; it carries the client for CsvHelper.
 */
public class AugmentHelper {

    protected final CliClient client;

    public AugmentHelper(CliClient client) {
        this.client = client;
    }

    /** The cell text with the client's replacements applied. */
    public String augment(String text) {
        // The replacement rules are the client's. This helper adds none of its own.
        return client.findReplace(text);
    }
}
