// Stand-in for the host's parsed label name (the prefix "global:" and the like dropped).
package com.atlassian.confluence.labels;

public class ParsedLabelName {

    private final String name;

    public ParsedLabelName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
