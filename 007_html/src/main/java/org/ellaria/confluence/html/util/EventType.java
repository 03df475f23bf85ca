/*
 * Kinds of events, from install and uninstall to new macros and migration.
 */
package org.ellaria.confluence.html.util;

public enum EventType {
    INSTALL, UNINSTALL, GLOBALCONFIG, NEWHTMLMACRO, NEWXSLTMACRO, ERROR, MIGRATION
}
