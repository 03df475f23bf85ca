// Stand-in for the host's general helpers: the version of the host that the stand-in host stands for.
package com.atlassian.confluence.util;

public class GeneralUtil {

    public static String getVersionNumber() {
        return "8.9.0";
    }
}
