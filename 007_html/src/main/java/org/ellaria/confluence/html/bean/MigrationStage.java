/*
 * Two migration stages, each carrying a string value identical to its constant name.
 */
package org.ellaria.confluence.html.bean;

/**
 * enum for migration stage values
 */
public enum MigrationStage {
		
	PAGE("PAGE"),TEMPLATE("TEMPLATE");
	
	private final String value;

	MigrationStage(String value) {
		this.value = value;
	}
	public String getValue() {
		return value;
	}
	
}
