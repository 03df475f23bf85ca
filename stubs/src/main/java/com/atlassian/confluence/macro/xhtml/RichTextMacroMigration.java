/*
 * Stand-in for the host's migration of a macro stored with a wiki-markup body to one with a rich
 * text body: the body goes through the wiki renderer (the plain stand-in renderer here).
 */
package com.atlassian.confluence.macro.xhtml;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.renderer.WikiStyleRenderer;

public class RichTextMacroMigration implements MacroMigration {

    public RichTextMacroMigration(MacroManager macroManager) {
    }

    @Override
    public MacroDefinition migrate(MacroDefinition macroDefinition, ConversionContext conversionContext) {
        if (macroDefinition.getBody() instanceof PlainTextMacroBody) {
            PageContext context = conversionContext == null ? new PageContext() : conversionContext.getPageContext();
            macroDefinition.setBody(new RichTextMacroBody(new WikiStyleRenderer().convertWikiToXHtml(context, macroDefinition.getBody().getBody())));
        }
        return macroDefinition;
    }
}
