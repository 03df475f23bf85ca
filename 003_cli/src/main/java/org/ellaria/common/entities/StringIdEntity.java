/*
 * Holds a string id; the no-argument constructor leaves it null for a subclass to fill in.
 */
package org.ellaria.common.entities;

/**
 * Entity identified by a string.
 */
@SuppressWarnings("serial")
public class StringIdEntity extends AbstractEntity {

    protected String id;

    public StringIdEntity() {
    }

    public StringIdEntity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
