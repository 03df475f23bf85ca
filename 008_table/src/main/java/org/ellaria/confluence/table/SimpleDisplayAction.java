/*
 * Web action whose input method only returns INPUT, showing the action's input view.
 */
package org.ellaria.confluence.table;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class SimpleDisplayAction extends ConfluenceActionSupport {
	private static final long serialVersionUID = 1L;

	public String input() {
		return INPUT;
	}

}
