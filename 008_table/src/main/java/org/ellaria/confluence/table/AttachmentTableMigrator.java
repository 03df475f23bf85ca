/*
 * Rewrites stored attachment-table macro definitions to schema and storage version 2. A non-blank
 * legacy page value is copied to attachmentPage, both as a plain string and as a typed link built
 * from a resource identifier parsed against the current page context. An existing attachmentPage
 * is kept unless it is blank, in which case it is cleared. The page parameter is removed on every
 * run.
 */
package org.ellaria.confluence.table;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.editor.macro.ConfluenceContentMacroParameterParser;
import com.atlassian.confluence.content.render.xhtml.model.links.DefaultLink;
import com.atlassian.confluence.content.render.xhtml.model.links.DefaultLinkBuilder;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.ResourceIdentifier;
import com.atlassian.confluence.macro.xhtml.MacroMigration;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import org.apache.commons.lang3.StringUtils;

public class AttachmentTableMigrator implements MacroMigration {
    @Override
    public MacroDefinition migrate(MacroDefinition macroDefinition, ConversionContext conversionContext) {
        final String attachmentPageValue = macroDefinition.getParameter("attachmentPage");
        // The legacy value is consulted only when attachmentPage is absent; a non-blank
        // attachmentPage is left unchanged.
        if (attachmentPageValue == null) {
            // migrating old 'page' parameter to new 'attachmentPage' parameter
            final String parameterValue = macroDefinition.getParameter("page");
            if (StringUtils.isNotBlank(parameterValue)) {
                macroDefinition.setParameter("attachmentPage", parameterValue);

                final ConfluenceContentMacroParameterParser parser = new ConfluenceContentMacroParameterParser();
                final ResourceIdentifier resourceIdentifier = parser.parse(parameterValue, conversionContext.getPageContext());

                final DefaultLinkBuilder builder = DefaultLink.builder();
                builder.withDestinationResourceIdentifier(resourceIdentifier);
                final DefaultLink link = builder.build();

                macroDefinition.setTypedParameter("attachmentPage", link);
            }
        }
        else if (StringUtils.isBlank(attachmentPageValue)) {
            // removing blank value of 'attachmentPage'
            macroDefinition.setParameter("attachmentPage", null);
            macroDefinition.setTypedParameter("attachmentPage", null);
        }

        // Runs in every case, so a legacy page value is dropped even when attachmentPage already
        // existed and nothing was copied.
        macroDefinition.setParameter("page", null);
        macroDefinition.setTypedParameter("page", null);

        macroDefinition.setSchemaVersion(2);
        macroDefinition.setStorageVersion("2");

        return macroDefinition;
    }

}
