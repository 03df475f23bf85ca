package org.ellaria.common.cli;

/**
 * Constants shared by the clients.
 */
public class Constants {

    /** Where find and replace pairs apply when data is converted. */
    public enum FindReplaceScope {
        NONE, DATA, ALL
    }

    /** The markup that converted data is written in. */
    public enum OUTPUT_TYPE {
        HTML, WIKI
    }
}
