// Stand-in for the host's label parser: "[prefix:]name" in lower case.
package com.atlassian.confluence.labels;

public class LabelParser {

    public static ParsedLabelName parse(String label) {
        String name = label == null ? "" : label.trim().toLowerCase();
        return name.isEmpty() ? null : new ParsedLabelName(name.substring(name.indexOf(':') + 1));
    }
}
