package org.ellaria.confluence.graphviz.config;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.plugin.StateAware;

import org.ellaria.confluence.scriptutil.ScriptUtils;

public class ConfigWebItemCondition extends BaseConfluenceCondition implements StateAware {

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        /* 
         * Configuration should not be accessible if the site is in read-only mode
         * We therefore hide the menu item if the site is in read-only mode
         */ 
        return !ScriptUtils.isReadOnly();
    }

    /**
     * The condition keeps no state, so enabling and disabling need no work.
     */
    @Override
    public void enabled() {

    }

    @Override
    public void disabled() {

    }

}
