// Stand-in for the old renderer's context of one rendering.
package com.atlassian.renderer;

import java.util.HashMap;
import java.util.Map;

public class RenderContext {

    private String outputType = "display";
    private final Map<Object, Object> params = new HashMap<>();

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }

    public Map<Object, Object> getParams() {
        return params;
    }

    public void addParam(Object key, Object value) {
        params.put(key, value);
    }

    public Object getParam(Object key) {
        return params.get(key);
    }
}
