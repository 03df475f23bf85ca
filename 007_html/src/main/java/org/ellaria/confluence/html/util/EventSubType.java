/*
 * Subtypes of an event: create, update, error, migration and upgrade.
 */
package org.ellaria.confluence.html.util;

public enum EventSubType {
    CREATE, UPDATE, ERROR, MIGRATION, UPGRADE
}
