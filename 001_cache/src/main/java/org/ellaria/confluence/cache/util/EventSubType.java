/*
 * Names sub-kinds of analytics events as enum constants.
 */
package org.ellaria.confluence.cache.util;

public enum EventSubType {

    CREATE, UPDATE,ERROR,MIGRATION, UPGRADE


}
