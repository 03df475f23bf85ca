// Stand-in for the host's callback that changes each macro found in storage format.
package com.atlassian.confluence.xhtml.api;

public interface MacroDefinitionUpdater {

    MacroDefinition update(MacroDefinition macroDefinition);
}
