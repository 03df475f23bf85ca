/*
 * A Confluence action with no state, whose input method returns the fixed result name "input" for
 * the framework to map to a view.
 */
package org.ellaria.confluence.excel;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class SimpleDisplayAction extends ConfluenceActionSupport {
    private static final long serialVersionUID = 1L;

    public SimpleDisplayAction() {
    }

    public String input() {
        return "input";
    }
}
