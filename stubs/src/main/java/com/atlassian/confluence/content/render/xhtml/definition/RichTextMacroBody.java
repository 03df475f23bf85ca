// Stand-in for the host's rich-text macro body (ac:rich-text-body): storage format.
package com.atlassian.confluence.content.render.xhtml.definition;

public class RichTextMacroBody implements MacroBody {

    private final String body;

    public RichTextMacroBody(String body) {
        this.body = body;
    }

    @Override
    public String getBody() {
        return body;
    }
}
