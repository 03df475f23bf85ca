/*
 * Three run states, each with a string value equal to its constant name; getValue supplies the
 * text that MigrationStatus stores in its string status fields.
 */
package org.ellaria.confluence.html.bean;

/**
 * enum for MigrationStatus values
 */
public enum OverallMigrationStatus {
		
	NOT_STARTED("NOT_STARTED"),INPROGRESS("INPROGRESS"),COMPLETED("COMPLETED");
	
	private final String value;

	OverallMigrationStatus(String value) {
		this.value = value;
	}
	public String getValue() {
		return value;
	}
	
}
