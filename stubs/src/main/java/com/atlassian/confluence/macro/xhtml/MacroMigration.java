// Stand-in for the host's migration of a stored macro to the macro's current schema version.
package com.atlassian.confluence.macro.xhtml;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

public interface MacroMigration {

    MacroDefinition migrate(MacroDefinition macroDefinition, ConversionContext conversionContext);
}
