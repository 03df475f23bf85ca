// Stand-in for the host's field of a search index entry: a name and its value.
package com.atlassian.confluence.plugins.index.api;

public class FieldDescriptor {

    private final String name;
    private final String value;

    public FieldDescriptor(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
