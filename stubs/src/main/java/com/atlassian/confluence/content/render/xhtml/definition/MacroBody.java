// Stand-in for the host's body of a macro in storage format.
package com.atlassian.confluence.content.render.xhtml.definition;

public interface MacroBody {

    String getBody();
}
