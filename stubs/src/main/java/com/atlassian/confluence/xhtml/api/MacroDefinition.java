// Stand-in for a macro as it stands in storage format (ac:structured-macro): its name, parameters
// (plain, and typed such as page links), body and versions.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;

import java.util.LinkedHashMap;
import java.util.Map;

public class MacroDefinition {

    private String name;
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private final Map<String, Object> typedParameters = new LinkedHashMap<>();
    private MacroBody body;
    private int schemaVersion = 1;
    private String storageVersion = "1";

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

    public String getParameter(String name) {
        return parameters.get(name);
    }

    /** Sets a plain parameter; null removes it. */
    public void setParameter(String name, String value) {
        if (value == null) {
            parameters.remove(name);
        } else {
            parameters.put(name, value);
        }
    }

    public Object getTypedParameter(String name) {
        return typedParameters.get(name);
    }

    /** Sets a typed parameter (a link, or a value); null removes it. */
    public void setTypedParameter(String name, Object value) {
        if (value == null) {
            typedParameters.remove(name);
        } else {
            typedParameters.put(name, value);
        }
    }

    public int getSchemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(int schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public String getStorageVersion() {
        return storageVersion;
    }

    public void setStorageVersion(String storageVersion) {
        this.storageVersion = storageVersion;
    }

    /** The body; null when the macro has none. */
    public MacroBody getBody() {
        return body;
    }

    public void setBody(MacroBody body) {
        this.body = body;
    }
}
