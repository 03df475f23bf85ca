/*
 * Builds the Confluence admin plugin page path and the regular expressions for reading plugin
 * details out of its HTML, with the path chosen by the stored major version.
 */
package org.ellaria.confluence.cli;

import org.ellaria.common.cli.AbstractPluginHelper;

public class ConfluencePluginHelper extends AbstractPluginHelper {
    protected int confluenceMajorVersion;

    public ConfluencePluginHelper(ConfluenceRestClient client, int confluenceMajorVersion) {
        super(client);
        this.confluenceMajorVersion = confluenceMajorVersion;
    }

    public String getPluginRequestString() {
        // For version 3 or later this yields "/admin/viewplugins.action"; for 2 it yields
        // "/admin/plugins.action".
        return "/admin/" + ((confluenceMajorVersion >= 3) ? "view" : "") + "plugins.action";
    }

    public String getPluginRegex(String key) {
        // Unrecognised keys fall through and return this empty string.
        String result = "";
        if ((key.equals("plugin"))) {
            // Group one captures the plugin key, group two the link text.
            result = "plugins.action\\?pluginKey=([^\"]*)\"[^>]*>([^<]*)<";
        } else if (key.equals("plugin-version")) {
            result = "Plugin Version[^:]*:\\s*([^<]*)<";
        } else if (key.equals("plugin-vendor")) {
            result = "Vendor[^>]*>[^>]*>\\s*([^<]*)<";
        } else if (key.equals("plugin-enabled")) {
            result = ">\\s*This plugin is (disabled).\\s*[^<]*<";
        }
        return result;
    }

}
