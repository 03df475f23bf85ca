/*
 * Base for helpers that run their work through a shared ConfluenceClient.
 */
package org.ellaria.confluence.cli;

public class ConfluenceHelper {

    protected ConfluenceClient client;
    
    ConfluenceHelper (ConfluenceClient client) {
        this.client = client;
    }
    
}
