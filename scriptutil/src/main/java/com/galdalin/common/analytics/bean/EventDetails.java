package com.galdalin.common.analytics.bean;

import java.util.Map;

/**
 * One event of a batch: the collection it goes to and its data.
 */
public class EventDetails {

	/**
	 * Both fields are null until they are set. AnalyticsHelper passes them on unchanged, and null
	 * event data adds nothing to the event.
	 */
	private String collectionName;
	private Map<String, Object> eventData;

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public Map<String, Object> getEventData() {
		return eventData;
	}

	public void setEventData(Map<String, Object> eventData) {
		this.eventData = eventData;
	}
}
