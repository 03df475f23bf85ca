/*
 * Stand-in for the wiki server's plug-in loader: the part of the host that reads a plug-in's
 * descriptor (atlassian-plugin.xml on the classpath), creates what it registers with stand-in
 * services, and calls it as the host does. Used as
 *
 *   PluginHost macro [--legacy] NAME [param=value ...]    (the macro's body on standard input)
 *
 * --legacy calls the old wiki-markup macro registered under NAME instead of the current one.
 * The macro runs on the page named by the system property standin.page ("SPACE:Title", default
 * "DEMO:Home"), created in the stand-in home when missing.
 */
package org.ellaria.stubs;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.Page;
import com.atlassian.renderer.v2.macro.BaseMacro;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PluginHost {

    public static final String DESCRIPTOR = "atlassian-plugin.xml";

    private static PluginHost current;

    private final Document descriptor;
    private final List<Class<?>> componentClasses = new ArrayList<>();

    public PluginHost(Document descriptor) throws ClassNotFoundException {
        this.descriptor = descriptor;
        for (Element component : elements("component")) {
            componentClasses.add(Class.forName(component.getAttribute("class")));
        }
    }

    /** Loads the plug-in whose descriptor is on the classpath and creates its components. */
    public static PluginHost load() throws Exception {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(DESCRIPTOR)) {
            if (in == null) {
                throw new IllegalStateException("No " + DESCRIPTOR + " on the classpath");
            }
            PluginHost host = new PluginHost(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
            current = host;
            for (Element resource : host.elements("resource")) {
                if ("i18n".equals(resource.getAttribute("type"))) {
                    Messages.load(resource.getAttribute("location"));
                }
            }
            for (Class<?> type : host.componentClasses) {
                host.service(type);
            }
            return host;
        }
    }

    /** The plug-in loaded last. */
    public static PluginHost current() {
        return current;
    }

    public String getPluginKey() {
        return descriptor.getDocumentElement().getAttribute("key");
    }

    public List<Element> elements(String tag) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = descriptor.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    /** The element of this tag whose attribute has the value, or null. */
    public Element element(String tag, String attribute, String value) {
        for (Element element : elements(tag)) {
            if (value.equals(element.getAttribute(attribute))) {
                return element;
            }
        }
        return null;
    }

    /**
     * The instance of a type as the host hands it in: a component of the plug-in (created when
     * first asked for), or a stand-in service. Null for plain Java types and what can't be made.
     */
    public Object service(Class<?> type) throws Exception {
        if (type.isPrimitive() || type.getName().startsWith("java.")) {
            return null;
        }
        Object service = StandIn.service(type);
        if (service == null) {
            for (Class<?> component : componentClasses) {
                if (type.isAssignableFrom(component)) {
                    service = create(component);
                    StandIn.register(rawType(component), service);
                    break;
                }
            }
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> rawType(Class<?> type) {
        return (Class<T>) type;
    }

    /** Creates a plug-in class: constructor injection by type (the longest constructor), then setter injection. */
    public Object create(Class<?> type) throws Exception {
        Constructor<?> constructor = Arrays.stream(type.getDeclaredConstructors())
                .max(Comparator.comparingInt(Constructor::getParameterCount)).orElseThrow();
        constructor.setAccessible(true);
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = service(constructor.getParameterTypes()[i]);
        }
        Object instance = constructor.newInstance(arguments);
        for (Method method : type.getMethods()) {
            if (method.getName().startsWith("set") && method.getParameterCount() == 1
                    && !Modifier.isStatic(method.getModifiers()) && !method.getParameterTypes()[0].isPrimitive()
                    && !method.getParameterTypes()[0].getName().startsWith("java.")) {
                Object service = service(method.getParameterTypes()[0]);
                if (service != null) {
                    method.invoke(instance, service);
                }
            }
        }
        return instance;
    }

    /** Runs the macro registered under this name as the host does, on the page of standin.page. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public String macro(String name, Map<String, String> params, String body, boolean legacy) throws Exception {
        Element registration = element(legacy ? "macro" : "xhtml-macro", "name", name);
        if (registration == null) {
            throw new IllegalArgumentException("No " + (legacy ? "old wiki-markup" : "current") + " macro named " + name);
        }
        Object macro = create(Class.forName(registration.getAttribute("class")));
        Page page = contextPage();
        if (legacy) {
            return ((BaseMacro) macro).execute((Map) params, body, page.toPageContext());
        }
        return ((Macro) macro).execute(params, body, new DefaultConversionContext(page.toPageContext()));
    }

    /** The page a macro runs on: standin.page ("SPACE:Title"), created when missing. */
    public static Page contextPage() {
        String[] name = System.getProperty("standin.page", "DEMO:Home").split(":", 2);
        Page page = HostStore.page(name[0], name[1]);
        return page != null ? page : HostStore.storePage(name[0], name[1], "");
    }

    public static void main(String[] args) {
        try {
            List<String> arguments = new ArrayList<>(Arrays.asList(args));
            if (arguments.isEmpty()) {
                throw new IllegalArgumentException("Usage: PluginHost macro [--legacy] NAME [param=value ...]");
            }
            String command = arguments.remove(0);
            PluginHost host = load();
            if ("macro".equals(command)) {
                boolean legacy = !arguments.isEmpty() && "--legacy".equals(arguments.get(0));
                if (legacy) {
                    arguments.remove(0);
                }
                String name = arguments.remove(0);
                String body = new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
                System.out.println(host.macro(name, parameters(arguments), body, legacy));
            } else {
                throw new IllegalArgumentException("Unknown command: " + command);
            }
        } catch (Exception e) {
            System.err.println("Error: " + e);
            System.exit(1);
        }
    }

    /** "name=value" arguments as a map, in their order. */
    public static Map<String, String> parameters(List<String> arguments) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String argument : arguments) {
            int equals = argument.indexOf('=');
            if (equals < 0) {
                throw new IllegalArgumentException("Not name=value: " + argument);
            }
            params.put(argument.substring(0, equals), argument.substring(equals + 1));
        }
        return params;
    }
}
