/*
 * Adds a space key and a category to a shared shortcut type. The space column is written before
 * the inherited fields, and category, position, hidden and can-hide are written after them, in
 * both the CSV and the text output. The CSV header must keep the same column order as appendCsv.
 */
package org.ellaria.confluence.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.cli.objects.DefaultRemoteShortcut;

public class RemoteShortcut extends DefaultRemoteShortcut {

	/**
	 * toString gives lower-case names such as "main". toCategory accepts any case and returns null
	 * for unknown text or a null name, because the exception is caught. For example, "Quick" gives
	 * QUICK and "other" gives null.
	 */
	public enum CATEGORY {
		MAIN,
		QUICK;
		public static String getListOfValues() {
			// This fixed text has to be kept in step with the constants by hand.
			return "MAIN, QUICK";
		}
		public static CATEGORY toCategory(final String name) {
			try {
				return CATEGORY.valueOf(name.toUpperCase());
			} catch (Exception e) {
				return null;
			}
		}
		@Override
		public String toString() {
			return name().toLowerCase();
		}
	};
	protected String space;
	protected CATEGORY category;

	public RemoteShortcut(String space, CATEGORY category, JSONObject shortcutJson) {
		super(shortcutJson);
		this.space = space;
		setCategory(category);
	}

	/**
	 * The column order here must match appendCsv: space first, then the inherited columns, then
	 * the extra ones.
	 */
	public static void appendCsvHeader(final StringBuilder output) {
		output.append("\"Space\",\"Id\",\"Name\",\"Url\",\"Type\",\"Category\",\"Position\",\"Hidden\",\"Can Hide\"");
	}

	@Override
	public void appendFormattedOutput(StringBuilder output) {
		PrettyUtils.appendLine(output, "Space", getSpace());
		super.appendFormattedOutput(output);
		PrettyUtils.appendLine(output, "Category", getCategory());
		PrettyUtils.appendLine(output, "Position", getPosition());
		PrettyUtils.appendLine(output, "Hidden", getHidden());
		PrettyUtils.appendLine(output, "Can hide", getCanHide());
	}

	@Override
	public void appendCsv(final StringBuilder output) {
		CliUtils.appendDoubleQuoteStringWithComma(output, getSpace());
		super.appendCsv(output);
		// Puts a separator between the inherited columns and the Category column.
		output.append(',');
		CliUtils.appendDoubleQuoteStringWithComma(output, getCategory());
		CliUtils.appendDoubleQuoteStringWithComma(output, getPosition());
		CliUtils.appendDoubleQuoteStringWithComma(output, getHidden());
		CliUtils.appendDoubleQuoteString(output, getCanHide());
	}

	// ----- Getters & Setters -----

	public String getSpace() {
		return space;
	}

	public void setSpace(String space) {
		this.space = space;
	}

	public CATEGORY getCategory() {
		return (category);
	}

	public void setCategory(CATEGORY category) {
		this.category = category;
	}
}
