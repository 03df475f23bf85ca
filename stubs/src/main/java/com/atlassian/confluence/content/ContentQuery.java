// Stand-in for the host's call of a named content query with its parameters.
package com.atlassian.confluence.content;

public class ContentQuery<T> {

    private final String name;
    private final Object[] parameters;

    public ContentQuery(String name, Object... parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    public Object[] getParameters() {
        return parameters;
    }
}
