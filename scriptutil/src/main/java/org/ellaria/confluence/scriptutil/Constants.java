package org.ellaria.confluence.scriptutil;

/**
 * Constants shared by the macros.
 */
public class Constants {

	/**
	 * The end tag of an HTML table.
	 */
	public static final String END_TABLE = "</table>";
}
