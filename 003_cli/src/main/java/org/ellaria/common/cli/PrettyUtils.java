/*
 * Every overload ends in the four-argument appendLine. The NotBlank and NotNull variants skip
 * lines that lack a value.
 */
package org.ellaria.common.cli;

import org.apache.commons.lang3.StringUtils;

/**
 * "Label: value" report lines, one a line, the labels padded so the values line up.
 */
public class PrettyUtils {

    protected static final int LABEL_WIDTH = 25;

    private PrettyUtils() {
    }

    public static void appendLine(StringBuilder builder, String label, Object value) {
        appendLine(builder, label, value == null ? "" : value.toString(), 0);
    }

    public static void appendLine(StringBuilder builder, String label, String value, int indent) {
        // The pad width shrinks by four for each level of indent, so the colon comes after 25
        // characters at every level: at indent 1, four spaces plus a label padded to 21. Longer
        // labels are not cut.
        builder.append(StringUtils.repeat("    ", indent)).append(StringUtils.rightPad(label, LABEL_WIDTH - 4 * indent))
                .append(": ").append(value == null ? "" : value).append('\n');
    }

    public static void appendLineNotBlank(StringBuilder builder, String label, String value) {
        if (StringUtils.isNotBlank(value)) {
            appendLine(builder, label, value);
        }
    }

    public static void appendLineNotNull(StringBuilder builder, String label, String value) {
        if (value != null) {
            appendLine(builder, label, value);
        }
    }
}
