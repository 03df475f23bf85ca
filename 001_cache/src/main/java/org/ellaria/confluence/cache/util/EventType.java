/*
 * Names top-level analytics event kinds as enum constants.
 */
package org.ellaria.confluence.cache.util;

public enum EventType {

    INSTALL,UNINSTALL,GLOBALCONFIG,NEWCACHEMACRO,NEWFUTUREMACRO,ERROR,MIGRATION


}
