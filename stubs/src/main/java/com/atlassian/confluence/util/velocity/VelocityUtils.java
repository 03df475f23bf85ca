// Stand-in for the host's view rendering: Velocity templates from the classpath, rendered by the real Velocity engine.
package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class VelocityUtils {

    private static VelocityEngine engine;

    private static synchronized VelocityEngine engine() {
        if (engine == null) {
            Properties properties = new Properties();
            properties.setProperty("resource.loaders", "class");
            properties.setProperty("resource.loader.class.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            engine = new VelocityEngine(properties);
            engine.init();
        }
        return engine;
    }

    public static String getRenderedTemplate(String templateName, Map<String, Object> context) {
        StringWriter writer = new StringWriter();
        engine().getTemplate(templateName, "UTF-8").merge(new VelocityContext(context), writer);
        return writer.toString();
    }

    public static String getRenderedContent(String templateText, Map<String, Object> context) {
        StringWriter writer = new StringWriter();
        engine().evaluate(new VelocityContext(context), writer, "content", templateText);
        return writer.toString();
    }
}
