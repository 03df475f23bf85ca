/*
 * Stand-in for the hosted event-analytics service the plug-ins post their usage events to: it
 * keeps each event it is handed (collection name and JSON data), in order.
 */
package org.ellaria.stubs;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnalyticsCollector {

    private final List<Map.Entry<String, String>> events = new ArrayList<>();

    public synchronized void post(String collection, String json) {
        events.add(new SimpleEntry<>(collection, json));
    }

    public synchronized List<Map.Entry<String, String>> events() {
        return new ArrayList<>(events);
    }
}
