// Stand-in for the host's phases of loading web resources; the stand-in host loads all when the page loads.
package com.atlassian.webresource.api.assembler.resource;

public enum ResourcePhase {
    REQUIRE
}
