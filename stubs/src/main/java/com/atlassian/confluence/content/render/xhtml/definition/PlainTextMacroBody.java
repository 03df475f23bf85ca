// Stand-in for the host's plain-text macro body (ac:plain-text-body).
package com.atlassian.confluence.content.render.xhtml.definition;

public class PlainTextMacroBody implements MacroBody {

    private final String body;

    public PlainTextMacroBody(String body) {
        this.body = body;
    }

    @Override
    public String getBody() {
        return body;
    }
}
