/*
 * Adds a name and a changeable description to the string id, with two static list helpers: one
 * looks up an entry by id or name, the other joins the names of a list into one separated string.
 */
package org.ellaria.common.entities;

import java.util.ArrayList;
import java.util.List;

import org.ellaria.common.cli.CliUtils;

/**
 * Entity identified by a string, with a name and a description.
 */
@SuppressWarnings("serial")
public class StringIdNameDescriptionEntity extends StringIdEntity {

    protected String name;
    protected String description;

    public StringIdNameDescriptionEntity(String id, String name, String description) {
        super(id);
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * First entry whose id equals the value, or else whose name does (ignoring case when asked).
     */
    public static <T extends StringIdNameDescriptionEntity> T findByNameOrId(String value, List<T> list, boolean ignoreCase) {
        // The whole list is searched for an id match before any name is tried, so an entry whose
        // id is "abc" wins over an earlier entry named "abc"; a null value or list gives null.
        if (value != null && list != null) {
            for (T entity : list) {
                if (value.equals(entity.getId())) {
                    return entity;
                }
            }
            for (T entity : list) {
                // Case is ignored only when asked; with ignoreCase false, "Home" does not match a
                // name "home".
                if (ignoreCase ? value.equalsIgnoreCase(entity.getName()) : value.equals(entity.getName())) {
                    return entity;
                }
            }
        }
        return null;
    }

    public static <T extends StringIdNameDescriptionEntity> String getNameListAsString(List<T> list, String separator) {
        List<String> names = new ArrayList<>();
        if (list != null) {
            for (T entity : list) {
                names.add(entity.getName());
            }
        }
        // A null list yields an empty name list; null names are added as they are and handed on to
        // CliUtils for joining.
        return CliUtils.listToSeparatedString(names, separator);
    }
}
