/*
 * Turns one field of a Jira-style JSON object into display text. value looks up the field and
 * dispatches on its node kind: scalars are returned as text, and objects go through
 * getObjectValue. getObjectValue tries a fixed list of keys in order and recurses into nested
 * value or data containers. Arrays become one string per element, joined by newlines.
 */
package org.ellaria.confluence.table.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public class ValueExtractor {

    public boolean isJsonNull(JsonNode node) {
        return node == null || node.isNull();
    }

    /**
     * Returns null when the field is missing or JSON null, and throws its own Exception only for a
     * present node that is neither a value nor a container.
     */
    public String value(String fieldName, JsonNode fieldJsonNode, String customfieldType) throws Exception {

        JsonNode valueNode = fieldJsonNode.get(fieldName);

        if (!isJsonNull(valueNode)) {

            // For number custom fields the node is read with asText before any kind check.
            if("number".equalsIgnoreCase(customfieldType)){
                return valueNode.asText();
            }

            //value node (e.g. integer node, text node) has a scalar value
            if (valueNode.isValueNode())
                return valueNode.asText();

            //containers can be object nodes or array nodes
            if (valueNode.isContainerNode()) {

                if (valueNode.isObject())
                    return getObjectValue(valueNode, fieldName);

                if (valueNode.isArray()) {
                    //return array entries as newline-separated values
                    return getArrayValues(valueNode, fieldName);
                }
            }

            throw new Exception("Unable to determine value: [" + fieldName + "][" + fieldJsonNode + "]");
        }

        //value node is null
        return null;
    }

    /**
     * Key order decides the result: an object with both displayName and name returns displayName.
     */
    private static String getObjectValue(JsonNode valueNode, String fieldName) {

        if (valueNode.has("displayName"))
            return valueNode.get("displayName").asText();

        if (valueNode.has("value")) {

            JsonNode innerValueNode = valueNode.get("value");

            if (innerValueNode.isTextual()) {
                String out = innerValueNode.asText();

                // Cascading selects join parent and child, so {value: A, child: {value: B}} gives
                // A - B.
                if (valueNode.has("child"))
                    out = out + " - " + valueNode.get("child").get("value").asText();

                return out;
            }

            // A value that is not text, such as an object, is resolved by the same key search.
            return getObjectValue(innerValueNode, fieldName);
        }

        if (valueNode.has("name"))
            return valueNode.get("name").asText();

        if (valueNode.has("key"))
            return valueNode.get("key").asText();

        if (valueNode.has("body")) {
            return valueNode.get("body").asText();
        }

        if (valueNode.has("filename")) {
            return valueNode.get("filename").asText();
        }

        if (valueNode.has(fieldName)) {
            return valueNode.get(fieldName).asText();
        }

        if (valueNode.has("label")) {
            return valueNode.get("label").asText();
        }

        if (valueNode.has("text")) {
            return valueNode.get("text").asText();
        }

        if (valueNode.has("data")) {
            JsonNode data = valueNode.get("data");
            // Container data is searched again, while scalar data is returned as text.
            if (data.isContainerNode()) return getObjectValue(data, fieldName);
            return valueNode.get("data").asText();
        }

        if (valueNode.has("title")) {
            return valueNode.get("title").asText();
        }

        //try to just collapse it down to a single string with asText()
        try {
            return valueNode.asText();
        } catch (Exception e) {
            //fall back to the raw JSON
            return valueNode.toString();
        }
    }

    private static String getArrayValues(JsonNode valueNode, String fieldName) {
        return getArrayValues(valueNode, fieldName, false);
    }

    private static String getArrayValues(JsonNode valueNode, String fieldName, boolean isMultiLevelCascadingSelect) {
        final List<String> arr = new ArrayList<>();
        // Each element goes through getObjectValue, so scalar elements reach the asText step: [a,
        // b] becomes a and b on separate lines.
        valueNode.iterator().forEachRemaining(node -> arr.add(getObjectValue(node, fieldName)));
        // An empty array gives null, not an empty string.
        return arr.size() > 0 ? Joiner.on(isMultiLevelCascadingSelect ? " - " : "\n").join(arr) : null;
    }


}
