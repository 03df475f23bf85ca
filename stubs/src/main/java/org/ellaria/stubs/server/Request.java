// Stands in for the request handling of the wiki server for the command-line client: one HTTP
// exchange with its path, query, body and the signed-in user, and the JSON answers.
package org.ellaria.stubs.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import com.sun.net.httpserver.HttpExchange;

public class Request {

    private final HttpExchange exchange;
    private final String baseUrl;
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private final byte[] bodyBytes;
    private final String body;
    private WikiStore.User user;
    private String session;

    Request(HttpExchange exchange, String baseUrl) throws IOException {
        this.exchange = exchange;
        this.baseUrl = baseUrl;
        this.bodyBytes = exchange.getRequestBody().readAllBytes();
        this.body = new String(bodyBytes, StandardCharsets.UTF_8);
        addParameters(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            addParameters(body);
        }
    }

    private void addParameters(String query) {
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                parameters.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
            }
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    public String getMethod() {
        return exchange.getRequestMethod();
    }

    public String getPath() {
        return exchange.getRequestURI().getPath();
    }

    /** The path matches the pattern; {name} parts match one segment. */
    public boolean is(String method, String regex) {
        return getMethod().equals(method) && getPath().matches(regex);
    }

    /** The n-th segment of the path, counted from 0 after the leading slash. */
    public String segment(int index) {
        String[] segments = getPath().substring(1).split("/");
        return index < segments.length ? segments[index] : null;
    }

    public String parameter(String name) {
        return parameters.get(name);
    }

    public String parameter(String name, String defaultValue) {
        String value = parameters.get(name);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public int intParameter(String name, int defaultValue) {
        try {
            return Integer.parseInt(parameter(name, Integer.toString(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getBody() {
        return body;
    }

    /** The body as it came, for uploads. */
    public byte[] getBodyBytes() {
        return bodyBytes;
    }

    public String getHeader(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The body parsed as JSON: an object, an array, or null. */
    public Object getJsonBody() {
        return JSONValue.parse(body);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public WikiStore.User getUser() {
        return user;
    }

    void setUser(WikiStore.User user) {
        this.user = user;
    }

    /** The id of the request's session, or null. */
    public String getSession() {
        return session;
    }

    void setSession(String session) {
        this.session = session;
    }

    public void respond(int code, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** A JSON answer: a map, list, string, number or boolean. */
    public void json(int code, Object value) throws IOException {
        // slashes unescaped, as the wiki server writes them
        respond(code, "application/json", JSONValue.toJSONString(value).replace("\\/", "/"));
    }

    public void html(String html) throws IOException {
        respond(200, "text/html", html);
    }

    /** A file to download. */
    public void bytes(String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    public void noContent() throws IOException {
        respond(204, "application/json", "");
    }

    @SuppressWarnings("unchecked")
    public void error(int code, String message) throws IOException {
        JSONObject json = new JSONObject();
        json.put("statusCode", code);
        json.put("message", message);
        json(code, json);
    }
}
