// Stand-in for the host's label: a name, and the id the stand-in home gives it.
package com.atlassian.confluence.labels;

import org.ellaria.stubs.HostStore;

public class Label {

    private final String name;

    public Label(String name) {
        this.name = name;
    }

    public long getId() {
        return HostStore.id("label:" + name);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
