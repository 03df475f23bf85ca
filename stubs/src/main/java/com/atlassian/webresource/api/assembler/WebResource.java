// Stand-in for the host's web resource (a script, style sheet or data) included in a page.
package com.atlassian.webresource.api.assembler;

public interface WebResource {
}
