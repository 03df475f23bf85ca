// Stand-in for the host's forms of a web resource's URL; the stand-in host writes them relative to its root.
package com.atlassian.webresource.api;

public enum UrlMode {
    AUTO, ABSOLUTE, RELATIVE
}
