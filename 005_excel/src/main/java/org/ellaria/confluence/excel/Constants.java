package org.ellaria.confluence.excel;

import com.atlassian.renderer.v2.RenderMode;

/**
 * Constants of the excel macro.
 */
public class Constants {

	/**
	 * The rendering of generated wiki markup: every step but the one of flag 256, as the other
	 * table macros render theirs.
	 */
	public static final RenderMode RENDER_MODE_WIKI = RenderMode.suppress(256L);

	/**
	 * The length of "&lt;table", where the attributes of a table tag start.
	 */
	public static final int HTML_TABLE_START_LENGTH = "<table".length();

	private Constants() {
	}
}
