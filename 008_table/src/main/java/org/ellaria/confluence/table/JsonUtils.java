package org.ellaria.confluence.table;

import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.spi.json.JacksonJsonProvider;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.table.util.Constants;

/**
 * JSON to CSV for the json-table and jql-table macros: the value at a JSON path is a list of rows
 * (a JSON array; an object or a value is one row), each row's columns are its fields (nested
 * objects flattened as "a.b") or the values at the field paths given.
 */
public class JsonUtils {

    /**
     * Keeps the order of the fields of JSON objects.
     */
    private static final Configuration CONFIGURATION = Configuration.builder().jsonProvider(new JacksonJsonProvider())
            .mappingProvider(new JacksonMappingProvider()).build();

    /**
     * This takes a callback name of word characters, '$' and dots, then everything within the
     * outer parentheses, then an optional ';'. So 'cb.x({"a":1});' gives '{"a":1}'.
     */
    private static final Pattern JSONP = Pattern.compile("(?s)^\\s*[\\w$.]+\\s*\\((.*)\\)\\s*;?\\s*$");

    private static final RenderMode RENDER_MODE_WIKI = RenderMode.suppress(256L);

    /**
     * The JSON paths of a comma-separated list (commas within brackets or parentheses belong to a
     * path); empty for null or blank.
     */
    public static List<JsonPath> getPathList(String paths) {
        List<JsonPath> list = new ArrayList<JsonPath>();
        for (String path : split(paths)) {
            list.add(JsonPath.compile(path));
        }
        return list;
    }

    /**
     * The regular expressions of a comma-separated list; empty for null or blank.
     */
    public static List<Pattern> getPatternList(String patterns) {
        List<Pattern> list = new ArrayList<Pattern>();
        for (String pattern : split(patterns)) {
            list.add(Pattern.compile(pattern));
        }
        return list;
    }

    /**
     * The JSON within a JSONP answer ("callback({...});"); other data as it is.
     */
    public static String handleJsonP(String data) {
        String trimmed = data.trim();
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            // Data that already starts as JSON is returned untrimmed, without trying the pattern.
            return data;
        }
        Matcher matcher = JSONP.matcher(data);
        return matcher.matches() ? matcher.group(1) : data;
    }

    public static String getErrorMessage(Exception e) {
        // An exception without a message falls back to toString, which names its class.
        return (e.getMessage() == null) ? e.toString() : e.getMessage();
    }

    public static String convertJsonToCsv(String data, JsonPath path, List<JsonPath> fieldPaths, List<JsonPath> sortPaths, List<Pattern> fieldOrder,
            boolean sortDescending, boolean capitalize, boolean stripQualifiers, boolean isWiki, boolean escapeWiki) {
        return convertJsonToCsv(null, null, data, path, fieldPaths, sortPaths, fieldOrder, sortDescending, capitalize, stripQualifiers, isWiki, escapeWiki, null);
    }

    /**
     * The rows at the path as CSV (comma-separated, double quotes, a heading row first); "" when
     * there are none. Columns are those of the field paths, else the fields of the rows in the
     * order first seen, those matching the field order patterns first (in the patterns' order).
     * Headings are the field names, without their qualifiers ("a.b.c" as "c") when stripQualifiers,
     * capitalized when capitalize. Rows are sorted by the values at the sort paths. With wiki
     * output and escapeWiki, wiki markup in the text is escaped. Values of wiki text fields of the
     * issue tracker (description, environment and the multi-line text fields given) are rendered.
     *
     * @throws PathNotFoundException when the JSON has nothing at the path
     */
    public static String convertJsonToCsv(MacroInfo info, SubRenderer subRenderer, String data, JsonPath path, List<JsonPath> fieldPaths,
            List<JsonPath> sortPaths, List<Pattern> fieldOrder, boolean sortDescending, boolean capitalize, boolean stripQualifiers, boolean isWiki,
            boolean escapeWiki, JSONObject multilineTextFields) {
        // This throws PathNotFoundException when nothing is at the path, while a JSON null there
        // gives no rows.
        Object found = path.read(data, CONFIGURATION);
        List<Object> elements = new ArrayList<Object>();
        // An array gives one row for each element, and any other value gives one row.
        if (found instanceof List) {
            elements.addAll((List<?>) found);
        } else if (found != null) {
            elements.add(found);
        }
        if (elements.isEmpty()) {
            return "";
        }
        // Rows are sorted before columns are collected, so the first-seen column order follows the
        // sorted rows.
        sortElements(elements, sortPaths, sortDescending);

        List<String> columns = new ArrayList<String>();
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Object element : elements) {
            Map<String, String> row = new LinkedHashMap<String, String>();
            // With field paths, every row has the same columns in path order, and a missing value
            // is ''.
            if (fieldPaths != null && !fieldPaths.isEmpty()) {
                for (JsonPath fieldPath : fieldPaths) {
                    String value = text(read(fieldPath, element));
                    // Rendering needs both a renderer and a non-blank value, and the rendered HTML
                    // replaces the wiki text.
                    if (subRenderer != null && isWikiTextField(fieldPath, multilineTextFields) && StringUtils.isNotBlank(value)) {
                        PageContext context = (info == null || info.getConversionContext() == null) ? new PageContext() : info.getConversionContext().getPageContext();
                        value = subRenderer.render(value, context, RENDER_MODE_WIKI);
                    }
                    row.put(name(fieldPath), value);
                }
            } else {
                // Without field paths, a non-object element is one column named after the path:
                // '$.names' gives 'names', and '$' gives 'value'.
                flatten(element, "", row, name(path));
            }
            // Columns are the union of fields in first-seen order, and rows lacking a column get
            // '' below.
            for (String column : row.keySet()) {
                if (!columns.contains(column)) {
                    columns.add(column);
                }
            }
            rows.add(row);
        }
        columns = orderColumns(columns, fieldOrder);

        StringBuilder csv = new StringBuilder();
        List<String> headings = new ArrayList<String>();
        for (String column : columns) {
            // 'fields.status.name' gives 'name', so two columns can end up with the same heading.
            String heading = stripQualifiers ? column.substring(column.lastIndexOf('.') + 1) : column;
            headings.add(capitalize ? StringUtils.capitalize(heading) : heading);
        }
        // Escaping applies only to wiki output, for headings and values alike.
        appendLine(csv, headings, isWiki && escapeWiki);
        for (Map<String, String> row : rows) {
            List<String> line = new ArrayList<String>();
            for (String column : columns) {
                line.add(row.containsKey(column) ? row.get(column) : "");
            }
            appendLine(csv, line, isWiki && escapeWiki);
        }
        return csv.toString();
    }

    private static List<String> split(String list) {
        List<String> parts = new ArrayList<String>();
        if (StringUtils.isBlank(list)) {
            return parts;
        }
        // depth counts open brackets and parentheses, so 'a[0,1],b' splits into 'a[0,1]' and 'b'.
        int depth = 0;
        StringBuilder part = new StringBuilder();
        for (char c : list.toCharArray()) {
            if (c == ',' && depth == 0) {
                parts.add(part.toString().trim());
                part.setLength(0);
                continue;
            }
            depth += (c == '[' || c == '(') ? 1 : (c == ']' || c == ')') ? -1 : 0;
            part.append(c);
        }
        parts.add(part.toString().trim());
        // Parts that are empty after trimming are dropped, so 'a,,b' gives two parts.
        parts.removeIf(String::isEmpty);
        return parts;
    }

    /**
     * The value at the path in the element; null when the element has none.
     */
    private static Object read(JsonPath path, Object element) {
        try {
            // A missing path becomes null and then '', instead of failing the whole conversion.
            return path.read(element, CONFIGURATION);
        } catch (PathNotFoundException e) {
            return null;
        }
    }

    /**
     * The path as a field name: "$['fields']['summary']" as "fields.summary".
     */
    private static String name(JsonPath path) {
        // Bracketed names become dotted, and the leading '$' or '$.' is removed.
        return path.getPath().replaceAll("\\['([^']*)'\\]", ".$1").replaceFirst("^\\$\\.?", "");
    }

    /**
     * Nested objects extend the prefix with 'key.', so {a:{b:1}} gives column 'a.b'. Arrays are
     * not walked and become one text value.
     */
    private static void flatten(Object value, String prefix, Map<String, String> row, String valueName) {
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object field = entry.getValue();
                String name = prefix + entry.getKey();
                if (field instanceof Map) {
                    flatten(field, name + ".", row, valueName);
                } else {
                    row.put(name, text(field));
                }
            }
        } else {
            row.put(StringUtils.isEmpty(valueName) ? "value" : valueName, text(value));
        }
    }

    /**
     * A value as text: a list as its values, one a line; an object as JSON.
     */
    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        // A list gives one line for each item, and nested lists are flattened the same way, so
        // [1,[2,3]] gives three lines.
        if (value instanceof List) {
            List<String> items = new ArrayList<String>();
            for (Object item : (List<?>) value) {
                items.add(text(item));
            }
            return String.join("\n", items);
        }
        if (value instanceof Map) {
            // Objects inside values are written back as JSON.
            return CONFIGURATION.jsonProvider().toJson(value);
        }
        return value.toString();
    }

    private static boolean isWikiTextField(JsonPath fieldPath, JSONObject multilineTextFields) {
        String path = fieldPath.getPath();
        if (Constants.FIELDS_DESCRIPTION.equals(path) || Constants.FIELDS_ENVIRONMENT.equals(path)) {
            return true;
        }
        // The path counts when any custom field id found in it is a key of the multi-line fields.
        Matcher ids = Pattern.compile(Constants.REGEX_CUSTOM_FIELD_ID).matcher(path);
        while (ids.find()) {
            if (multilineTextFields != null && multilineTextFields.containsKey(ids.group(1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each pattern in turn takes the columns it fully matches that no earlier pattern took, in
     * first-seen order, and the rest follow unchanged. Patterns 'key' and 'fields\..*' on
     * fields.a, key, id give key, fields.a, id.
     */
    private static List<String> orderColumns(List<String> columns, List<Pattern> fieldOrder) {
        if (fieldOrder == null || fieldOrder.isEmpty()) {
            return columns;
        }
        List<String> ordered = new ArrayList<String>();
        for (Pattern pattern : fieldOrder) {
            for (String column : columns) {
                if (!ordered.contains(column) && pattern.matcher(column).matches()) {
                    ordered.add(column);
                }
            }
        }
        for (String column : columns) {
            if (!ordered.contains(column)) {
                ordered.add(column);
            }
        }
        return ordered;
    }

    /**
     * Sorts by the values at the sort paths, as numbers where both are numbers, numbers before text, else as text.
     */
    private static void sortElements(List<Object> elements, List<JsonPath> sortPaths, boolean descending) {
        if (sortPaths == null || sortPaths.isEmpty()) {
            return;
        }
        elements.sort((a, b) -> {
            for (JsonPath sortPath : sortPaths) {
                String x = text(read(sortPath, a));
                String y = text(read(sortPath, b));
                // Only plain decimals count as numbers, so '1e3' and '+5' are text.
                boolean xNumber = x.matches("-?\\d+(\\.\\d+)?");
                boolean yNumber = y.matches("-?\\d+(\\.\\d+)?");
                // 9 comes before 10, '5' comes before 'abc', and text is compared ignoring case.
                int result = (xNumber && yNumber) ? Double.compare(Double.parseDouble(x), Double.parseDouble(y))
                        : (xNumber != yNumber) ? (xNumber ? -1 : 1) : x.compareToIgnoreCase(y);
                if (result != 0) {
                    return result;
                }
            }
            return 0;
        });
        if (descending) {
            // Descending reverses the ascending order, so rows that compare equal also come out
            // reversed.
            Collections.reverse(elements);
        }
    }

    private static void appendLine(StringBuilder csv, List<String> fields, boolean escape) {
        for (int i = 0; i < fields.size(); i++) {
            // Wiki escaping is applied before quotes are doubled.
            String field = escape ? CsvHelper.escapeWiki(fields.get(i)) : fields.get(i);
            // Every field is quoted and inner quotes are doubled, so a"b is written "a""b".
            csv.append(i > 0 ? "," : "").append('"').append(field.replace("\"", "\"\"")).append('"');
        }
        csv.append('\n');
    }
}
