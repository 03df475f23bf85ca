/*
 * Checks TableUtil.setupTableSorter: the options map becomes the arguments of the customTable
 * script call, with quotes stripped, the sort column trimmed and the table id escaped, and a
 * sorter web resource is added; heading and footing values out of range or not numeric fall back
 * to fixed numbers.
 */
package org.ellaria.confluence.tablesorter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TableSorterTest {

	@Test
	void scriptCarriesTheOptions() throws Exception {
		Map<String, String> options = new HashMap<String, String>();
		// The quotes around 'I' and "x;y" must be gone in the script, and " 2 " becomes '2'.
		options.put("columnTypes", "S,M(YYYY-MM-DD),'I'");
		options.put("columnAttributes", "style=\"color:red\",nowrap,\"x;y\"");
		options.put("heading", "false");
		options.put("sortColumn", " 2 ");
		options.put("enableHighlighting", "false");
		options.put("sortDescending", "true");
		PageBuilderService pageBuilder = new PageBuilderService();

		String script = TableUtil.setupTableSorter(options, pageBuilder).getJavaScriptHtml("t<1>");

		assertTrue(script.contains(".customTable('t\\u003C1\\u003E',['S','M(YYYY-MM-DD)','I'],'style=color:red,nowrap,x;y',\n0,false,'',true,\n'@default','2',true,"), script);
		assertTrue(pageBuilder.assembler().resources().getWebResources().contains("org.ellaria.confluence.tablesorter:moment-langs"));
	}

	@Test
	void headingAndFootingRules() throws Exception {
		Map<String, String> options = new HashMap<String, String>();
		// A negative heading becomes 0, a non-numeric heading gives 1, and a non-numeric footing
		// gives 0.
		options.put("heading", "-3");
		assertEquals(0, TableUtil.setupTableSorter(options, null).getHeading());
		options.put("heading", "many");
		assertEquals(1, TableUtil.setupTableSorter(options, null).getHeading());
		options.put("footing", "many");
		assertEquals(0, TableUtil.setupTableSorter(options, null).getFooting());
	}
}
