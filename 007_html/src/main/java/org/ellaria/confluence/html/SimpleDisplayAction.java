/*
 * Web action that only shows its input view, returning INPUT without any processing.
 */
package org.ellaria.confluence.html;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class SimpleDisplayAction extends ConfluenceActionSupport {
    private static final long serialVersionUID = 1L;

    @Override
    public String input() {
        return INPUT;
    }
}
