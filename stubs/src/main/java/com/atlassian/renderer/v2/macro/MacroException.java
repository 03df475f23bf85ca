// Stand-in for the old renderer's exception of a failed macro.
package com.atlassian.renderer.v2.macro;

public class MacroException extends Exception {

    public MacroException(String message) {
        super(message);
    }

    public MacroException(Throwable cause) {
        super(cause);
    }

    public MacroException(String message, Throwable cause) {
        super(message, cause);
    }
}
