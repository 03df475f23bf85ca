// Stand-in for the host's home folders: the local home is the stand-in home (org.ellaria.stubs.HostStore),
// the shared home (the folder every cluster node sees) its sub-folder shared-home.
package com.atlassian.confluence.setup;

import org.ellaria.stubs.HostStore;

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
}
