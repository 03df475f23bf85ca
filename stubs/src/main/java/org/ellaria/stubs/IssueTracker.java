/*
 * Stand-in for an issue tracker linked to the wiki server (the source of the jql-table macro and
 * of the table plug-in's field list): an HTTP server on localhost that answers the tracker's
 * search and field requests from the issues put into its folder:
 *
 *   issues.json   an array of issues: {"key": "DEMO-1", "fields": {"summary": ..., "status": {...}, ...}}
 *   fields.json   an array of fields: {"id": "summary", "name": "Summary", "custom": false, "schema": {...}}
 *
 *   GET .../rest/api/2/search?jql=&maxResults=&fields=&expand=schema   the issues the query finds
 *   GET .../rest/api/2/field                                           the fields
 *
 * The query language is a plain subset: clauses "field = value", "!=", "~" (contains), "!~",
 * "in (a, b)" and "not in (...)", joined by AND and OR (AND binds first), then ORDER BY fields
 * with ASC or DESC. A field is named by its id or name; "project" is the key's prefix. A query
 * that can't be read, or names a field the tracker does not have, is answered with 400.
 * Started as: IssueTracker PORT FOLDER (a link to it is applinks/ID.properties in the stand-in home).
 */
package org.ellaria.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IssueTracker {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern TOKEN = Pattern.compile("\\s*(\"[^\"]*\"|'[^']*'|!=|!~|[=~(),]|[^\\s=!~(),\"']+)");

    private final Path folder;
    private HttpServer server;

    public IssueTracker(Path folder) {
        this.folder = folder;
    }

    /** Starts answering on localhost at the port (0: any free one). */
    public IssueTracker start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
        return this;
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        int status = 200;
        JsonNode body;
        try {
            if (path.endsWith("/rest/api/2/search")) {
                body = search(query);
            } else if (path.endsWith("/rest/api/2/field")) {
                body = read("fields.json");
            } else {
                status = 404;
                body = error("No resource " + path);
            }
        } catch (IllegalArgumentException e) {
            status = 400;
            body = error(e.getMessage());
        }
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private ObjectNode search(Map<String, String> query) throws IOException {
        String jql = query.getOrDefault("jql", "");
        String order = null;
        Matcher orderBy = Pattern.compile("(?is)^(.*?)\\s*\\border\\s+by\\s+(.+)$").matcher(jql);
        if (orderBy.matches()) {
            jql = orderBy.group(1);
            order = orderBy.group(2);
        }
        JsonNode fields = read("fields.json");
        JsonNode all = read("issues.json");
        List<String> known = new ArrayList<>(List.of("key", "issuekey", "project"));
        fields.forEach(field -> known.addAll(List.of(field.path("id").asText().toLowerCase(), field.path("name").asText().toLowerCase())));
        all.forEach(issue -> issue.path("fields").fieldNames().forEachRemaining(name -> known.add(name.toLowerCase())));
        List<List<Clause>> alternatives = parse(jql, known);
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode issue : all) {
            boolean any = false;
            for (List<Clause> clauses : alternatives) {
                boolean each = true;
                for (Clause clause : clauses) {
                    each &= clause.matches(values(issue, clause.field, fields));
                }
                any |= each;
            }
            if (any) {
                found.add(issue);
            }
        }
        if (order != null) {
            Comparator<JsonNode> comparator = null;
            for (String sortField : order.split(",")) {
                String[] parts = sortField.trim().split("\\s+");
                if (!known.contains(parts[0].toLowerCase())) {
                    throw new IllegalArgumentException("Field '" + parts[0] + "' does not exist.");
                }
                Comparator<JsonNode> next = Comparator.comparing(issue -> String.join(",", values(issue, parts[0], fields)));
                next = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next;
                comparator = comparator == null ? next : comparator.thenComparing(next);
            }
            found.sort(comparator);
        }
        int max = Integer.parseInt(query.getOrDefault("maxResults", "50"));
        List<String> wanted = new ArrayList<>();
        for (String field : query.getOrDefault("fields", "*all").split(",")) {
            if (!field.isBlank()) {
                wanted.add(field.trim());
            }
        }
        boolean allFields = wanted.isEmpty() || wanted.contains("*all");
        ObjectNode result = JSON.createObjectNode();
        result.put("startAt", 0).put("maxResults", max).put("total", found.size());
        ArrayNode issues = result.putArray("issues");
        ObjectNode schema = JSON.createObjectNode();
        for (JsonNode issue : found.subList(0, Math.min(Math.max(max, 0), found.size()))) {
            ObjectNode answer = issues.addObject();
            answer.put("id", String.valueOf(10000 + issues.size()));
            answer.set("key", issue.get("key"));
            ObjectNode issueFields = answer.putObject("fields");
            issue.path("fields").fields().forEachRemaining(field -> {
                if (allFields || wanted.contains(field.getKey())) {
                    issueFields.set(field.getKey(), field.getValue());
                    JsonNode definition = field(fields, field.getKey());
                    if (definition != null && definition.has("schema")) {
                        schema.set(field.getKey(), definition.get("schema"));
                    }
                }
            });
        }
        if (query.getOrDefault("expand", "").contains("schema")) {
            result.set("schema", schema);
        }
        return result;
    }

    /** One condition of a query: a field, an operator and the values it names. */
    private static final class Clause {
        final String field;
        final String operator;
        final List<String> wanted = new ArrayList<>();

        Clause(String field, String operator) {
            this.field = field;
            this.operator = operator;
        }

        boolean matches(List<String> values) {
            boolean hit = false;
            for (String value : values) {
                for (String w : wanted) {
                    hit |= operator.contains("~") ? value.toLowerCase().contains(w.toLowerCase()) : value.equalsIgnoreCase(w);
                }
            }
            return operator.startsWith("!") || operator.startsWith("not") ? !hit : hit;
        }
    }

    /** The query as alternatives (joined by OR), each of clauses joined by AND. */
    private static List<List<Clause>> parse(String jql, List<String> known) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(jql);
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            end = matcher.end();
            tokens.add(matcher.group(1));
        }
        if (!jql.substring(end).isBlank()) {
            throw new IllegalArgumentException("Error in the JQL query: unexpected '" + jql.substring(end).trim() + "'.");
        }
        List<List<Clause>> alternatives = new ArrayList<>();
        List<Clause> clauses = new ArrayList<>();
        int i = 0;
        while (i < tokens.size()) {
            if (i + 2 >= tokens.size()) {
                throw new IllegalArgumentException("Error in the JQL query: incomplete clause '" + String.join(" ", tokens.subList(i, tokens.size())) + "'.");
            }
            String field = tokens.get(i++);
            if (!known.contains(field.toLowerCase())) {
                throw new IllegalArgumentException("Field '" + field + "' does not exist.");
            }
            String operator = tokens.get(i++).toLowerCase();
            if ("not".equals(operator) && "in".equalsIgnoreCase(tokens.get(i))) {
                operator = "not in";
                i++;
            }
            if (!Arrays.asList("=", "!=", "~", "!~", "in", "not in").contains(operator)) {
                throw new IllegalArgumentException("Error in the JQL query: unknown operator '" + operator + "'.");
            }
            Clause clause = new Clause(field, operator);
            if (operator.endsWith("in")) {
                if (i >= tokens.size() || !"(".equals(tokens.get(i++))) {
                    throw new IllegalArgumentException("Error in the JQL query: expecting '(' after " + operator + ".");
                }
                while (i < tokens.size() && !")".equals(tokens.get(i))) {
                    if (!",".equals(tokens.get(i))) {
                        clause.wanted.add(unquote(tokens.get(i)));
                    }
                    i++;
                }
                i++;
            } else {
                clause.wanted.add(unquote(tokens.get(i++)));
            }
            clauses.add(clause);
            if (i < tokens.size() && "or".equalsIgnoreCase(tokens.get(i))) {
                alternatives.add(clauses);
                clauses = new ArrayList<>();
                i++;
            } else if (i < tokens.size() && "and".equalsIgnoreCase(tokens.get(i))) {
                i++;
            } else if (i < tokens.size()) {
                throw new IllegalArgumentException("Error in the JQL query: expecting AND, OR or ORDER BY before '" + tokens.get(i) + "'.");
            }
        }
        alternatives.add(clauses);
        return alternatives;
    }

    /** The values of an issue's field as text: a field named by its id or name; "key"; "project" (the key's prefix). */
    private static List<String> values(JsonNode issue, String name, JsonNode fields) {
        String key = issue.path("key").asText();
        if ("key".equalsIgnoreCase(name) || "issuekey".equalsIgnoreCase(name)) {
            return List.of(key);
        }
        if ("project".equalsIgnoreCase(name) && !issue.path("fields").has("project")) {
            return List.of(key.contains("-") ? key.substring(0, key.lastIndexOf('-')) : key);
        }
        JsonNode known = field(fields, name);
        JsonNode value = issue.path("fields").path(known != null ? known.path("id").asText() : name);
        List<String> values = new ArrayList<>();
        for (JsonNode item : value.isArray() ? value : List.of(value)) {
            for (String part : new String[] {"name", "value", "key", "displayName"}) {
                if (item.has(part)) {
                    values.add(item.get(part).asText());
                }
            }
            if (item.isValueNode()) {
                values.add(item.asText());
            }
        }
        return values;
    }

    private static JsonNode field(JsonNode fields, String name) {
        for (JsonNode field : fields) {
            if (field.path("id").asText().equalsIgnoreCase(name) || field.path("name").asText().equalsIgnoreCase(name)) {
                return field;
            }
        }
        return null;
    }

    private JsonNode read(String name) throws IOException {
        Path file = folder.resolve(name);
        return Files.isRegularFile(file) ? JSON.readTree(file.toFile()) : JSON.createArrayNode();
    }

    private static ObjectNode error(String message) {
        ObjectNode error = JSON.createObjectNode();
        error.putArray("errorMessages").add(message);
        return error;
    }

    private static String unquote(String token) {
        return token.length() > 1 && (token.startsWith("\"") || token.startsWith("'")) ? token.substring(1, token.length() - 1) : token;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            throw new IllegalArgumentException("Usage: IssueTracker PORT FOLDER");
        }
        IssueTracker tracker = new IssueTracker(Paths.get(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("Issue tracker at " + tracker.getUrl() + " answering from " + args[1]);
    }
}
