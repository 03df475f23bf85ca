/*
 * Registers rich-text body migration for the table-plus macro by passing the injected XHTML macro
 * manager to RichTextMacroMigration; it adds no behaviour of its own.
 */
package org.ellaria.confluence.table;

import com.atlassian.confluence.macro.xhtml.MacroManager;
import com.atlassian.confluence.macro.xhtml.RichTextMacroMigration;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

/**
 * Rich text macro migration component for the table-plus macro.
 */
@SuppressWarnings("UnusedDeclaration")
class TablePlusMacroMigration extends RichTextMacroMigration {
    public TablePlusMacroMigration(@ComponentImport MacroManager xhtmlMacroManager) {
        super(xhtmlMacroManager);
    }
}
