// Stand-in for the host's migration of a macro stored with a wiki-markup body to one whose body stays plain text.
package com.atlassian.confluence.macro.xhtml;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

public class PlainTextMacroMigration implements MacroMigration {

    /** A plain-text body is kept as it is. */
    @Override
    public MacroDefinition migrate(MacroDefinition macroDefinition, ConversionContext conversionContext) {
        return macroDefinition;
    }
}
