package org.ellaria.common.cli;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The settings a client shares with the clients made from it: where output goes, the replacement
 * values that later action lines see, and the properties.
 */
public class Base {

    protected PrintStream out = System.out;
    protected PrintStream err = System.err;
    protected Map<String, String> replaceMap = new HashMap<>();
    protected Properties properties = new Properties();

    public Base() {
    }

    /**
     * Shares the output, maps and properties rather than copying them, so values one client adds
     * are seen by the other. A null base keeps the defaults.
     */
    public Base(Base baseToInherit) {
        if (baseToInherit != null) {
            this.out = baseToInherit.out;
            this.err = baseToInherit.err;
            this.replaceMap = baseToInherit.replaceMap;
            this.properties = baseToInherit.properties;
        }
    }

    public void setOut(PrintStream out) {
        this.out = out;
    }

    public void setErr(PrintStream err) {
        this.err = err;
    }
}
