// Stand-in for the host's builder of macro definitions.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;

import java.util.LinkedHashMap;

public class MacroDefinitionBuilder {

    private final MacroDefinition definition;

    MacroDefinitionBuilder(String name) {
        definition = new MacroDefinition(name, new LinkedHashMap<>());
    }

    public MacroDefinitionBuilder withMacroBody(MacroBody body) {
        definition.setBody(body);
        return this;
    }

    public MacroDefinition build() {
        return definition;
    }
}
