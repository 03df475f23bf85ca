/*
 * Holds a numeric id that may be null; getIdString turns a null id into an empty string rather
 * than the text "null".
 */
package org.ellaria.common.entities;

/**
 * Entity identified by a number.
 */
@SuppressWarnings("serial")
public class IdEntity extends AbstractEntity {

    protected Long id;

    public IdEntity(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public String getIdString() {
        return id == null ? "" : id.toString();
    }
}
