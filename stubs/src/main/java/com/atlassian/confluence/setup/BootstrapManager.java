// Stand-in for the host's home folders: the local home is the stand-in home (org.ellaria.stubs.HostStore),
// the shared home (the folder every cluster node sees) its sub-folder shared-home.
package com.atlassian.confluence.setup;

import com.atlassian.confluence.setup.settings.SettingsManager;
import org.ellaria.stubs.HostStore;
import org.ellaria.stubs.StandIn;

import java.io.File;

public class BootstrapManager {

    public File getLocalHome() {
        return HostStore.home().toFile();
    }

    public String getConfluenceHome() {
        return getLocalHome().getAbsolutePath();
    }

    public File getSharedHome() {
        return HostStore.home().resolve("shared-home").toFile();
    }

    /** The path the web application is served under: that of the base URL, "" at the root. */
    public String getWebAppContextPath() {
        String path = java.net.URI.create(StandIn.service(SettingsManager.class).getGlobalSettings().getBaseUrl()).getPath();
        return path == null || path.equals("/") ? "" : path;
    }

    /** A folder of the bootstrap configuration: the upload folders are temp of the local home. */
    public String getFilePathProperty(String name) {
        return name.endsWith("multipart.saveDir") ? new File(getLocalHome(), "temp").getPath() : null;
    }
}
