/*
 * Stand-in for the wiki server's plug-in loader: the part of the host that reads a plug-in's
 * descriptor (atlassian-plugin.xml on the classpath), creates what it registers with stand-in
 * services, enables it, and calls it as the host does. Used as
 *
 *   PluginHost macro [--legacy] NAME [param=value ...]     a macro, its body on standard input
 *   PluginHost action [POST] NAME [method] [param=value ...] a web action; prints its rendered view
 *   PluginHost rest VERB PATH [json-body]                   a REST resource method
 *   PluginHost servlet [VERB] PATH[?query] [param=value ...] a servlet; its output on standard output
 *   PluginHost web-items                                    the web sections and items, shown or hidden
 *   PluginHost cloud-migration                              runs the pre-migration checks, then a cloud migration of the plug-in's data
 *   PluginHost store SPACE:Title                            stores a page's body (standard input) as the host
 *                                                           does on saving; prints what it stored
 *
 * Several commands run in one life of the host when separated by a lone ";" argument.
 * On loading, the host creates the descriptor's components (constructor and setter injection by
 * type, then InitializingBean.afterPropertiesSet), runs the plug-in's upgrade tasks whose build is
 * newer than the one stored, publishes PluginInstallEvent when the stored build is missing or
 * older, publishes PluginEnabledEvent and schedules the jobs of its job-config modules with the
 * scheduler (their first run is at once). At the end of a run it disables the plug-in: each
 * component's StateAware.disabled and DisposableBean.destroy.
 * --legacy calls the old wiki-markup macro registered under NAME instead of the current one.
 * A macro runs on the page named by the system property standin.page ("SPACE:Title", default
 * "DEMO:Home"), created in the stand-in home when missing.
 */
package org.ellaria.stubs;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.async.PageCreatedEvent;
import com.atlassian.confluence.event.events.plugin.PluginInstallEvent;
import com.atlassian.confluence.content.render.xhtml.transformers.Transformer;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.xhtml.MacroMigration;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.migration.app.check.CheckResult;
import com.atlassian.migration.app.check.CheckSpec;
import com.atlassian.migration.app.check.MigrationPlanContext;
import com.atlassian.migration.app.check.PreMigrationCheckRepository;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.StateAware;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.xwork.PermittedMethods;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PluginHost {

    public static final String DESCRIPTOR = "atlassian-plugin.xml";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String BUILD_KEY = "standin.upgrade.build:";

    private static PluginHost current;

    private final Document descriptor;
    private final Plugin plugin;
    private final List<Class<?>> componentClasses = new ArrayList<>();
    private final Map<Class<?>, Object> components = new LinkedHashMap<>();

    public PluginHost(Document descriptor) throws ClassNotFoundException {
        this.descriptor = descriptor;
        Map<String, String> params = new LinkedHashMap<>();
        String version = null;
        for (Element info : elements("plugin-info")) {
            for (Element param : children(info, "param")) {
                params.put(param.getAttribute("name"), param.getTextContent().trim());
            }
            for (Element element : children(info, "version")) {
                version = element.getTextContent().trim();
            }
        }
        Element root = descriptor.getDocumentElement();
        this.plugin = new Plugin(root.getAttribute("key"), root.getAttribute("name"), new PluginInformation(version, params));
        for (Element component : elements("component")) {
            componentClasses.add(Class.forName(component.getAttribute("class")));
        }
    }

    /** Loads the plug-in whose descriptor is on the classpath and enables it. */
    public static PluginHost load() throws Exception {
        // The host's XSLT processor is the platform's: the libraries a plug-in bundles (Saxon) don't replace it.
        System.setProperty("javax.xml.transform.TransformerFactory", System.getProperty("javax.xml.transform.TransformerFactory",
                "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl"));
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
            host.enable();
            return host;
        }
    }

    /** The plug-in loaded last. */
    public static PluginHost current() {
        return current;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public String getPluginKey() {
        return plugin.getKey();
    }

    private void enable() throws Exception {
        for (Class<?> type : componentClasses) {
            service(type);
        }
        for (Object component : new ArrayList<>(components.values())) {
            if (component instanceof StateAware) {
                ((StateAware) component).enabled();
            }
        }
        String buildKey = BUILD_KEY + plugin.getKey();
        Integer stored = (Integer) HostStore.setting(null, buildKey);
        int build = Integer.parseInt(plugin.getPluginInformation().getParameters().getOrDefault("build", "0"));
        // Upgrade tasks run in component order, not sorted by build number as SAL does. A task
        // whose build is lower than one already run here is skipped.
        for (Object component : new ArrayList<>(components.values())) {
            if (component instanceof PluginUpgradeTask) {
                upgrade((PluginUpgradeTask) component);
            }
        }
        if (stored == null || stored < build) {
            Integer upgraded = (Integer) HostStore.setting(null, buildKey);
            HostStore.setSetting(null, buildKey, upgraded == null ? build : Math.max(upgraded, build));
            StandIn.service(EventPublisher.class).publish(new PluginInstallEvent(plugin.getKey()));
        }
        StandIn.service(EventPublisher.class).publish(new PluginEnabledEvent(plugin));
        for (Element config : elements("job-config")) {
            for (Element job : children(config, "job")) {
                Element component = element("component", "key", job.getAttribute("key"));
                SchedulerService scheduler = StandIn.service(SchedulerService.class);
                scheduler.registerJobRunner(job.getAttribute("key"), (JobRunner) service(Class.forName(component.getAttribute("class"))));
                scheduler.scheduleJob(job.getAttribute("key"));
            }
        }
    }

    /** Disables the plug-in as the host does when it stops: each component is told, then destroyed. */
    public void disable() throws Exception {
        // Components are told and destroyed in the order they were created. Spring destroys its
        // beans in the reverse order.
        for (Object component : new ArrayList<>(components.values())) {
            if (component instanceof StateAware) {
                ((StateAware) component).disabled();
            }
            if (implementsType(component.getClass(), "org.springframework.beans.factory.DisposableBean")) {
                invoke(component, component.getClass().getMethod("destroy"));
            }
        }
    }

    /** Runs an upgrade task whose build number is newer than the plug-in's stored build, as the host does. */
    private void upgrade(PluginUpgradeTask task) throws Exception {
        String key = BUILD_KEY + plugin.getKey();
        Object done = HostStore.setting(null, key);
        int build = task.getBuildNumber();
        if (done == null || (Integer) done < build) {
            task.doUpgrade();
            HostStore.setSetting(null, key, build);
        }
    }

    private static boolean implementsType(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (i.getName().equals(name) || implementsType(i, name)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ----- the descriptor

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

    private static List<Element> children(Element parent, String tag) {
        List<Element> children = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            children.add((Element) nodes.item(i));
        }
        return children;
    }

    // ----- creating classes

    /**
     * The instance of a type as the host hands it in: a component of the plug-in (created when
     * first asked for), or a stand-in service. Null for plain Java types and what can't be made.
     */
    public Object service(Class<?> type) throws Exception {
        // A constructor parameter of a plain Java type gets null here, where Spring would refuse
        // to create the bean.
        if (type.isPrimitive() || type.getName().startsWith("java.")) {
            return null;
        }
        for (Class<?> component : componentClasses) {
            if (type.isAssignableFrom(component)) {
                Object instance = components.get(component);
                if (instance == null) {
                    instance = create(component);
                    components.put(component, instance);
                    StandIn.register(rawType(component), instance);
                    if (implementsType(component, "org.springframework.beans.factory.InitializingBean")) {
                        invoke(instance, component.getMethod("afterPropertiesSet"));
                    }
                }
                return instance;
            }
        }
        return StandIn.service(type);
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
        Object instance;
        try {
            instance = constructor.newInstance(arguments);
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        }
        for (Method method : type.getMethods()) {
            if (method.getName().startsWith("set") && method.getParameterCount() == 1
                    && !Modifier.isStatic(method.getModifiers()) && !method.getParameterTypes()[0].isPrimitive()
                    && !method.getParameterTypes()[0].getName().startsWith("java.")) {
                Object service = service(method.getParameterTypes()[0]);
                if (service != null) {
                    invoke(instance, method, service);
                }
            }
        }
        return instance;
    }

    private static Object invoke(Object target, Method method, Object... arguments) throws Exception {
        try {
            method.setAccessible(true);
            return method.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        }
    }

    private static Exception unwrap(InvocationTargetException e) {
        if (e.getCause() instanceof Exception) {
            return (Exception) e.getCause();
        }
        throw new IllegalStateException(e.getCause());
    }

    // ----- macros

    /** Runs the macro registered under this name as the host does, on the page of standin.page. */
    public String macro(String name, Map<String, String> params, String body, boolean legacy) throws Exception {
        return macro(name, params, body, legacy, contextPage().toPageContext());
    }

    /** Runs the macro registered under this name in a render context, as the renderer does for a macro within wiki markup. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public String macro(String name, Map<String, String> params, String body, boolean legacy, RenderContext context) throws Exception {
        Element registration = element(legacy ? "macro" : "xhtml-macro", "name", name);
        if (registration == null) {
            throw new IllegalArgumentException("No " + (legacy ? "old wiki-markup" : "current") + " macro named " + name);
        }
        Object macro = create(Class.forName(registration.getAttribute("class")));
        if (legacy) {
            return ((BaseMacro) macro).execute(params, body, context);
        }
        return ((Macro) macro).execute(params, body, new DefaultConversionContext(context));
    }

    /** The page a macro runs on: standin.page ("SPACE:Title"), created when missing. */
    public static Page contextPage() {
        String[] name = System.getProperty("standin.page", "DEMO:Home").split(":", 2);
        Page page = HostStore.page(name[0], name[1]);
        return page != null ? page : HostStore.storePage(name[0], name[1], "");
    }

    // ----- web actions

    /**
     * Runs a web action's method (the one the descriptor names, else execute) with the request
     * parameters set on the action, and renders the view of its result. The request's HTTP method
     * is the first that the method permits (GET when it names none).
     */
    public String action(String name, String method, Map<String, String> params) throws Exception {
        return action(null, name, method, params);
    }

    /**
     * Runs a web action's method as a request of this HTTP method (null: the first the method permits), as a form posts it.
     * A request other than a GET to an action whose isPermitted() is false is not run: its result is "notpermitted", as the
     * host's permission check gives (a GET renders the view, which tells the user what they may do). Nor is any request of a
     * user who is no administrator to an action under /admin/.
     */
    public String action(String verb, String name, String method, Map<String, String> params) throws Exception {
        Element registration = element("action", "name", name);
        if (registration == null) {
            throw new IllegalArgumentException("No action named " + name);
        }
        Class<?> type = Class.forName(registration.getAttribute("class"));
        Object action = create(type);
        String methodName = method != null ? method
                : registration.getAttribute("method").isEmpty() ? "execute" : registration.getAttribute("method");
        Method actionMethod = type.getMethod(methodName);
        PermittedMethods permitted = actionMethod.getAnnotation(PermittedMethods.class);
        String httpMethod = verb != null ? verb : permitted == null ? "GET" : permitted.value()[0].name();
        ServletContextThreadLocal.setRequest(StandInHttp.request(httpMethod, "/" + name + ".action", params, null));
        StandInHttp.Response response = new StandInHttp.Response();
        ServletContextThreadLocal.setResponse(response.asServletResponse());
        for (Map.Entry<String, String> param : params.entrySet()) {
            setProperty(action, param.getKey(), param.getValue());
        }
        boolean administrator = StandIn.service(PermissionManager.class).hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER,
                PermissionManager.TARGET_APPLICATION);
        boolean allowed = (administrator || !((Element) registration.getParentNode()).getAttribute("namespace").startsWith("/admin/"))
                && ("GET".equals(httpMethod) || !(action instanceof ConfluenceActionSupport) || ((ConfluenceActionSupport) action).isPermitted());
        String result = allowed ? (String) invoke(action, actionMethod) : "notpermitted";
        for (Element view : children(registration, "result")) {
            if (view.getAttribute("name").equals(result)) {
                Map<String, Object> context = new HashMap<>();
                context.put("action", action);
                context.put("i18n", new I18NBean());
                context.put("req", ServletContextThreadLocal.getRequest());
                return VelocityUtils.getRenderedTemplate(view.getTextContent().trim(), context);
            }
        }
        return result;
    }

    /** Sets an action property from a request parameter through its setter, else its public field, converting the text. */
    private static void setProperty(Object target, String name, String value) throws Exception {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                Object converted = convert(value, method.getParameterTypes()[0]);
                if (converted != null || !method.getParameterTypes()[0].isPrimitive()) {
                    invoke(target, method, converted);
                    return;
                }
            }
        }
        for (java.lang.reflect.Field field : target.getClass().getFields()) {
            if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                Object converted = convert(value, field.getType());
                if (converted != null || !field.getType().isPrimitive()) {
                    field.set(target, converted);
                }
            }
        }
    }

    private static Object convert(String value, Class<?> type) {
        if (value == null || type == String.class || type == Object.class) {
            return value;
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value);
        }
        if (type == String[].class) {
            return value.split(",");
        }
        try {
            if (type == int.class || type == Integer.class) {
                return Integer.valueOf(value.trim());
            }
            if (type == long.class || type == Long.class) {
                return Long.valueOf(value.trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    // ----- REST resources

    /**
     * Calls the REST resource method for this verb and path: the path as the host serves it
     * (/rest/PATH/VERSION/...), or the part after the REST module's own path. Resource classes are
     * the plug-in's classes annotated with @Path, created for each call.
     */
    public Response rest(String verb, String path, String body) throws Exception {
        String query = null;
        if (path.contains("?")) {
            query = path.substring(path.indexOf('?') + 1);
            path = path.substring(0, path.indexOf('?'));
        }
        for (Element module : elements("rest")) {
            String prefix = "/rest" + module.getAttribute("path") + "/" + module.getAttribute("version");
            if (path.startsWith(prefix)) {
                path = path.substring(prefix.length());
            }
        }
        Map<String, String> queryParams = parseQuery(query);
        for (Class<?> resource : pluginClasses()) {
            javax.ws.rs.Path base = resource.getAnnotation(javax.ws.rs.Path.class);
            if (base == null) {
                continue;
            }
            // The first method whose template matches wins, in the unspecified order of
            // getMethods. JAX-RS instead prefers the template with the most literal characters,
            // and it also weighs @Produces and @Consumes, which are ignored here.
            for (Method method : resource.getMethods()) {
                if (!verb.equalsIgnoreCase(httpMethod(method))) {
                    continue;
                }
                javax.ws.rs.Path sub = method.getAnnotation(javax.ws.rs.Path.class);
                Map<String, String> pathParams = match(base.value() + "/" + (sub == null ? "" : sub.value()), path);
                if (pathParams != null) {
                    Object result = invoke(create(resource), method, arguments(method, pathParams, queryParams, verb, path, body));
                    return result instanceof Response ? (Response) result : Response.ok(result).build();
                }
            }
        }
        // A path that is served only under another verb also gives 404 here, where JAX-RS answers
        // 405.
        return Response.status(Response.Status.NOT_FOUND).entity("No resource for " + verb + " " + path).build();
    }

    private static String httpMethod(Method method) {
        return method.isAnnotationPresent(GET.class) ? "GET" : method.isAnnotationPresent(POST.class) ? "POST"
                : method.isAnnotationPresent(PUT.class) ? "PUT" : method.isAnnotationPresent(DELETE.class) ? "DELETE" : null;
    }

    /** The path parameters when the path matches the template, else null. */
    private static Map<String, String> match(String template, String path) {
        template = normalise(template);
        List<String> names = new ArrayList<>();
        StringBuilder regex = new StringBuilder();
        Matcher variables = Pattern.compile("\\{\\s*(\\w+)\\s*(?::\\s*([^}]+))?}").matcher(template);
        int last = 0;
        while (variables.find()) {
            regex.append(Pattern.quote(template.substring(last, variables.start())));
            regex.append('(').append(variables.group(2) == null ? "[^/]+" : variables.group(2).trim()).append(')');
            names.add(variables.group(1));
            last = variables.end();
        }
        regex.append(Pattern.quote(template.substring(last)));
        Matcher matcher = Pattern.compile(regex.toString()).matcher(normalise(path));
        if (!matcher.matches()) {
            return null;
        }
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < names.size(); i++) {
            // URLDecoder decodes as a form does, so "+" becomes a space. JAX-RS path parameters
            // keep "+" as it is.
            values.put(names.get(i), java.net.URLDecoder.decode(matcher.group(i + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** With one leading slash, and without doubled or trailing ones. */
    private static String normalise(String path) {
        String result = ("/" + path).replaceAll("/+", "/");
        return result.length() > 1 && result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    private Object[] arguments(Method method, Map<String, String> pathParams, Map<String, String> queryParams,
            String verb, String path, String body) throws Exception {
        Object[] arguments = new Object[method.getParameterCount()];
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < arguments.length; i++) {
            Class<?> type = method.getParameterTypes()[i];
            String value = null;
            boolean annotated = false;
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof PathParam) {
                    value = pathParams.get(((PathParam) annotation).value());
                    annotated = true;
                } else if (annotation instanceof QueryParam) {
                    value = queryParams.get(((QueryParam) annotation).value());
                    annotated = true;
                } else if (annotation instanceof Context) {
                    arguments[i] = type == HttpServletRequest.class ? StandInHttp.request(verb, path, queryParams, body) : service(type);
                    annotated = true;
                }
            }
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof DefaultValue && value == null) {
                    value = ((DefaultValue) annotation).value();
                }
            }
            if (!annotated) {
                arguments[i] = (body == null || body.isBlank()) ? null
                        : type == String.class ? body : JSON.readValue(body, type);
            } else if (arguments[i] == null) {
                // Only String, boolean, int, long and String[] are converted; other types get
                // null. JAX-RS also uses valueOf, fromString or a String constructor. A missing
                // value for a primitive parameter gives null here, which makes the call fail,
                // where JAX-RS passes 0 or false.
                arguments[i] = convert(value, type);
            }
        }
        return arguments;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                // A repeated name keeps its last value, while JAX-RS gives a single-valued
                // parameter the first.
                params.put(java.net.URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? java.net.URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    /** The classes of the plug-in: those beside its descriptor, in its folder or jar. */
    private List<Class<?>> pluginClasses() throws Exception {
        URL url = Thread.currentThread().getContextClassLoader().getResource(DESCRIPTOR);
        List<String> names = new ArrayList<>();
        if ("jar".equals(url.getProtocol())) {
            try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                jar.stream().forEach(entry -> names.add(entry.getName()));
            }
        } else {
            Path root = Paths.get(url.toURI()).getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.forEach(file -> names.add(root.relativize(file).toString().replace(File.separatorChar, '/')));
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            if (name.endsWith(".class") && !name.contains("$")) {
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false,
                        Thread.currentThread().getContextClassLoader()));
            }
        }
        return classes;
    }

    /** The entity of a REST response as the host writes it: text as it is, other objects as JSON. */
    public static String entity(Response response) throws Exception {
        Object entity = response.getEntity();
        return entity == null ? "" : entity instanceof String ? (String) entity : JSON.writeValueAsString(entity);
    }

    // ----- servlets

    /** Calls the servlet whose url-pattern matches the path (with or without /plugins/servlet). */
    public StandInHttp.Response servlet(String verb, String pathAndQuery, Map<String, String> params) throws Exception {
        String path = pathAndQuery.contains("?") ? pathAndQuery.substring(0, pathAndQuery.indexOf('?')) : pathAndQuery;
        Map<String, String> all = parseQuery(pathAndQuery.contains("?") ? pathAndQuery.substring(pathAndQuery.indexOf('?') + 1) : null);
        all.putAll(params);
        String relative = path.startsWith("/plugins/servlet") ? path.substring("/plugins/servlet".length()) : path;
        for (Element registration : elements("servlet")) {
            for (Element pattern : children(registration, "url-pattern")) {
                String value = pattern.getTextContent().trim();
                boolean matches = value.endsWith("/*") ? relative.startsWith(value.substring(0, value.length() - 1))
                        || relative.equals(value.substring(0, value.length() - 2)) : relative.equals(value);
                if (matches) {
                    HttpServlet servlet = (HttpServlet) create(Class.forName(registration.getAttribute("class")));
                    StandInHttp.Response response = new StandInHttp.Response();
                    HttpServletRequest request = StandInHttp.request(verb.toUpperCase(), "/plugins/servlet" + relative, all, null);
                    ServletContextThreadLocal.setRequest(request);
                    // A new servlet is created for each call, and service runs without
                    // init(ServletConfig). A servlet container inits a servlet once and reuses it.
                    servlet.service(request, response.asServletResponse());
                    return response;
                }
            }
        }
        throw new IllegalArgumentException("No servlet for " + path);
    }

    // ----- web sections and items

    /** Each web section and item, with whether its conditions let it show. */
    public Map<String, Boolean> webItems() throws Exception {
        Map<String, Boolean> shown = new LinkedHashMap<>();
        for (String tag : new String[] {"web-section", "web-item"}) {
            for (Element item : elements(tag)) {
                boolean show = true;
                for (Element condition : children(item, "condition")) {
                    Object instance = create(Class.forName(condition.getAttribute("class")));
                    Map<String, String> params = new HashMap<>();
                    for (Element param : children(condition, "param")) {
                        params.put(param.getAttribute("name"), param.getAttribute("value"));
                    }
                    instance.getClass().getMethod("init", Map.class).invoke(instance, params);
                    // Conditions get an empty context here. The host passes the current user, page
                    // and similar entries.
                    boolean result = (Boolean) instance.getClass().getMethod("shouldDisplay", Map.class).invoke(instance, new HashMap<String, Object>());
                    show &= "true".equals(condition.getAttribute("invert")) != result;
                }
                shown.put(tag + " " + item.getAttribute("key"), show);
            }
        }
        return shown;
    }

    // ----- storing content

    /**
     * Stores the body of a page as the host does on saving: each macro stored with an older schema
     * version than its xhtml-macro's goes through the macro-schema-migrators of the newer
     * versions, a macro that a macro-migrator names goes through it, and then the storage format
     * goes through the plug-in's components that are storage transformers. A new page is announced
     * with PageCreateEvent and PageCreatedEvent. Gives the body stored.
     */
    public String store(String pageName, String body) throws Exception {
        String[] name = pageName.split(":", 2);
        Page page = HostStore.page(name[0], name[1]);
        ConversionContext context = new DefaultConversionContext(page != null ? page.toPageContext() : new PageContext());
        XhtmlContent xhtmlContent = StandIn.service(XhtmlContent.class);
        String storage = xhtmlContent.updateMacroDefinitions(body, context, definition -> {
            try {
                Element registration = element("xhtml-macro", "name", definition.getName());
                for (Element migrator : registration == null ? new ArrayList<Element>() : children(registration, "macro-schema-migrator")) {
                    if (Integer.parseInt(migrator.getAttribute("schema-version")) > definition.getSchemaVersion()) {
                        definition = ((MacroMigration) create(Class.forName(migrator.getAttribute("class")))).migrate(definition, context);
                    }
                }
                for (Element migrator : elements("macro-migrator")) {
                    if (migrator.getAttribute("macro-name").equals(definition.getName())) {
                        definition = ((MacroMigration) create(Class.forName(migrator.getAttribute("class")))).migrate(definition, context);
                    }
                }
                return definition;
            } catch (Exception e) {
                throw new IllegalStateException("Migration of macro " + definition.getName() + " failed", e);
            }
        });
        for (Class<?> type : componentClasses) {
            if (Transformer.class.isAssignableFrom(type)) {
                storage = ((Transformer) service(type)).transform(new StringReader(storage), context);
            }
        }
        Page stored = HostStore.storePage(name[0], name[1], storage);
        if (page == null) {
            StandIn.service(EventPublisher.class).publish(new PageCreateEvent(stored));
            StandIn.service(EventPublisher.class).publish(new PageCreatedEvent(stored.getId()));
        }
        return storage;
    }

    // ----- cloud migration

    /**
     * Starts a cloud migration as the host's migration assistant does: first the plug-in's
     * pre-migration checks run, then each of its migration listeners writes its data to the
     * gateway under one transfer id. Gives each check's result ("check ID": its status and the
     * key of the steps that resolve it) and what each listener wrote, by its server app key.
     */
    public Map<String, String> cloudMigration() throws Exception {
        Map<String, String> written = new LinkedHashMap<>();
        for (Class<?> type : componentClasses) {
            if (PreMigrationCheckRepository.class.isAssignableFrom(type)) {
                PreMigrationCheckRepository checks = (PreMigrationCheckRepository) service(type);
                for (CheckSpec check : checks.getAvailableChecks()) {
                    CheckResult result = checks.executeCheck(check.getCheckId(), new MigrationPlanContext("stand-in plan"));
                    written.put("check " + check.getCheckId(), result.getStatus() + (result.getStepsToResolveKey() == null ? ""
                            : ": " + check.getStepsToResolve().get(result.getStepsToResolveKey())));
                }
            }
        }
        AppCloudMigrationGateway gateway = StandIn.service(AppCloudMigrationGateway.class);
        for (Class<?> type : componentClasses) {
            if (DiscoverableListener.class.isAssignableFrom(type)) {
                DiscoverableListener listener = (DiscoverableListener) service(type);
                String transferId = "transfer-" + System.currentTimeMillis();
                listener.onStartAppMigration(gateway, transferId, new MigrationDetailsV1(transferId, "https://cloud.invalid"));
                written.put(listener.getServerAppKey(), gateway.getAppData(transferId));
            }
        }
        return written;
    }

    // ----- the runner

    public static void main(String[] args) {
        try {
            run(args);
        } catch (Exception e) {
            System.err.println("Error: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
            System.exit(1);
        }
    }

    /**
     * Loads the plug-in, runs each command (commands are separated by a lone ";" argument; standard
     * input is read once and given to each command that takes a body), then disables the plug-in.
     */
    public static void run(String... args) throws Exception {
        List<List<String>> commands = new ArrayList<>(List.of(new ArrayList<>()));
        for (String argument : args) {
            if (";".equals(argument)) {
                commands.add(new ArrayList<>());
            } else {
                commands.get(commands.size() - 1).add(argument);
            }
        }
        if (commands.stream().anyMatch(List::isEmpty)) {
            throw new IllegalArgumentException("Usage: PluginHost macro|action|rest|servlet|web-items|cloud-migration|store ... [; ...]");
        }
        PluginHost host = load();
        String body = null;
        for (List<String> arguments : commands) {
            String command = arguments.remove(0);
            if ((command.equals("macro") || command.equals("store")) && body == null) {
                body = new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
            }
            switch (command) {
            case "macro": {
                boolean legacy = !arguments.isEmpty() && "--legacy".equals(arguments.get(0));
                if (legacy) {
                    arguments.remove(0);
                }
                String name = arguments.remove(0);
                System.out.println(host.macro(name, parameters(arguments), body, legacy));
                break;
            }
            case "action": {
                String verb = arguments.get(0).matches("GET|POST") ? arguments.remove(0) : null;
                String name = arguments.remove(0);
                String method = (!arguments.isEmpty() && !arguments.get(0).contains("=")) ? arguments.remove(0) : null;
                System.out.println(host.action(verb, name, method, parameters(arguments)));
                break;
            }
            case "rest": {
                Response response = host.rest(arguments.get(0), arguments.get(1), arguments.size() > 2 ? arguments.get(2) : null);
                System.err.println("HTTP " + response.getStatus());
                System.out.println(entity(response));
                break;
            }
            case "servlet": {
                String verb = arguments.get(0).startsWith("/") ? "GET" : arguments.remove(0);
                StandInHttp.Response response = host.servlet(verb, arguments.remove(0), parameters(arguments));
                System.err.println("HTTP " + response.getStatus() + (response.getContentType() == null ? "" : " " + response.getContentType()));
                System.out.write(response.getBytes());
                System.out.flush();
                break;
            }
            case "store":
                System.out.println(host.store(arguments.get(0), body));
                break;
            case "cloud-migration":
                host.cloudMigration().forEach((app, data) -> System.out.println(app + ": " + data));
                break;
            case "web-items":
                host.webItems().forEach((item, shown) -> System.out.println(item + ": " + (shown ? "shown" : "hidden")));
                break;
            default:
                throw new IllegalArgumentException("Unknown command: " + command);
            }
        }
        host.disable();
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
