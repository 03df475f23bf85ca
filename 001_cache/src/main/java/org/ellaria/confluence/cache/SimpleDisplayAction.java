package org.ellaria.confluence.cache;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;

/**
 * Action that only shows the input view; no state is read or changed.
 */
public class SimpleDisplayAction extends ConfluenceActionSupport {
	private static final long serialVersionUID = 1L;
	/* this is the Xwork method which shows the input view */
    @XsrfProtectionExcluded
	@PermittedMethods(HttpMethod.GET)
    public String input() { return "input"; }
}
