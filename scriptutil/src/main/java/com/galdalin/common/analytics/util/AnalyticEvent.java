/*
 * Names the analytics collections an event can be posted to, and the kinds of change within one;
 * each constant carries its lowercase string, read through getEvent.
 */
package com.galdalin.common.analytics.util;

/**
 * The kinds of analytics events (the collection an event is posted to) and their sub-kinds.
 */
public class AnalyticEvent {

	public enum Event {
		INSTALL("install"), UNINSTALL("uninstall"), LICENSED("licensed"), ERROR("error"), GLOBALCONFIG("globalconfig"),
		MACRO("macro"), MIGRATION("migration"), PROFILE("profile");

		private final String event;

		Event(String event) {
			this.event = event;
		}

		public String getEvent() {
			return event;
		}
	}

	/**
	 * Sub-kinds are separate from kinds, and nothing here ties one to the other.
	 */
	public enum SubEvent {
		ADDED("added"), UPDATED("updated"), REMOVED("removed"), NEWMACRO("newmacro"), LICENSEADDED("licenseadded"),
		LICENSEUPDATED("licenseupdated"), PREMIGRATIONCHECK("premigrationcheck");

		private final String event;

		SubEvent(String event) {
			this.event = event;
		}

		public String getEvent() {
			return event;
		}
	}
}
