package org.ellaria.common.entities;

import java.io.Serializable;

/**
 * Base of the remote entities: each one can write itself as a CSV row and as "Label: value" lines.
 */
@SuppressWarnings("serial")
public abstract class AbstractEntity implements Serializable {

    /**
     * Does nothing here, so an entity that does not override it adds nothing to a CSV row.
     */
    public void appendCsv(StringBuilder builder) {
    }

    public void appendFormattedOutput(StringBuilder builder) {
    }

    /**
     * Gives "" for an entity that does not override appendFormattedOutput.
     */
    public String getFormattedOutput() {
        StringBuilder builder = new StringBuilder();
        appendFormattedOutput(builder);
        return builder.toString();
    }
}
