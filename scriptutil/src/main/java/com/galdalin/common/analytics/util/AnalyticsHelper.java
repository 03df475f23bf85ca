package com.galdalin.common.analytics.util;

import com.galdalin.common.analytics.bean.EventDetails;
import com.google.gson.Gson;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ellaria.stubs.AnalyticsCollector;
import org.ellaria.stubs.StandIn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts usage events to the analytics service (here the stand-in collector of the stand-in host).
 * Each event is posted as JSON: the facts of the host, the plug-in and the client given at
 * creation, then the event's own data, whose beans are turned into JSON objects. A failure to
 * post is logged and never reaches the caller.
 */
public class AnalyticsHelper {

	private static final Logger log = LoggerFactory.getLogger(AnalyticsHelper.class);

	private final Map<String, Object> hostInfo;
	private final Map<String, Object> pluginInfo;
	private final Map<String, Object> clientInfo;
	private final Gson gson = new Gson();

	/**
	 * @param classLoader the plug-in's class loader, for the plug-in's own resources
	 */
	public AnalyticsHelper(Map<String, Object> hostInfo, Map<String, Object> pluginInfo, Map<String, Object> clientInfo, ClassLoader classLoader) {
		this.hostInfo = hostInfo;
		this.pluginInfo = pluginInfo;
		this.clientInfo = clientInfo;
	}

	public void postAnalyticsEvent(String collectionName, Map<String, Object> data) {
		try {
			// A linked map keeps host, plugin and client first in the JSON. Because the data is
			// added after them, a data key with one of those three names replaces that entry.
			Map<String, Object> event = new LinkedHashMap<String, Object>();
			event.put("host", hostInfo);
			event.put("plugin", pluginInfo);
			event.put("client", clientInfo);
			if (data != null) {
				event.putAll(data);
			}
			String json = gson.toJson(event);
			log.debug("analytics event {}: {}", collectionName, json);
			StandIn.service(AnalyticsCollector.class).post(collectionName, json);
		} catch (RuntimeException e) {
			log.error("Unable to post analytics event {}", collectionName, e);
		}
	}

	public void postAnalyticsEvents(Collection<EventDetails> events) {
		// Neither the collection nor an entry in it may be null: either one throws here, outside
		// the catch in postAnalyticsEvent.
		for (EventDetails event : events) {
			postAnalyticsEvent(event.getCollectionName(), event.getEventData());
		}
	}
}
