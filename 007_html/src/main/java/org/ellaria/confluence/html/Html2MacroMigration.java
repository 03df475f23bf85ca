/*
 * Migrates a plain-text macro definition by renaming it to "html" in place and returning that same
 * definition object; no other field is touched.
 */
package org.ellaria.confluence.html;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.xhtml.PlainTextMacroMigration;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

public class Html2MacroMigration extends PlainTextMacroMigration {

    public MacroDefinition migrate(MacroDefinition input, ConversionContext context)
    {
        input.setName("html");
        return input;
    }
}
