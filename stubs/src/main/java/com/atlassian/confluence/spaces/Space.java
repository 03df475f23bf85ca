// Stand-in for the host's space: a folder of the stand-in home (org.ellaria.stubs.HostStore).
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.Page;
import org.ellaria.stubs.HostStore;

public class Space {

    private final String key;
    private String name;

    public Space(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** A site space; a personal space's key starts with "~". */
    public boolean isGlobal() {
        return !key.startsWith("~");
    }

    public Page getHomePage() {
        return HostStore.page(key, HostStore.properties(this).getProperty("home", "Home"));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Space && ((Space) other).key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
