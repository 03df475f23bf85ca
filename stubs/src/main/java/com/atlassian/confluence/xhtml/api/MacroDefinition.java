// Stand-in for a macro as it stands in storage format (ac:structured-macro): its name, parameters and body.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;

import java.util.LinkedHashMap;
import java.util.Map;

public class MacroDefinition {

    private String name;
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private MacroBody body;

    public MacroDefinition(String name, Map<String, String> parameters) {
        this.name = name;
        this.parameters.putAll(parameters);
    }

    public static MacroDefinitionBuilder builder(String name) {
        return new MacroDefinitionBuilder(name);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    /** The body; null when the macro has none. */
    public MacroBody getBody() {
        return body;
    }

    public void setBody(MacroBody body) {
        this.body = body;
    }
}
