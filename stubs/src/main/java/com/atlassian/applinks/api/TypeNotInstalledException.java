// Stand-in for the host's error of a link to an application whose type is not installed.
package com.atlassian.applinks.api;

public class TypeNotInstalledException extends Exception {

    public TypeNotInstalledException(String message) {
        super(message);
    }
}
