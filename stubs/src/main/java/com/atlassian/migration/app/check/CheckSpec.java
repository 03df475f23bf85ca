// Stand-in for the host's description of a pre-migration check: its id, title, description and the steps that resolve it, by key.
package com.atlassian.migration.app.check;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckSpec {

    private final String checkId;
    private final String title;
    private final String description;
    private final Map<String, String> stepsToResolve;

    public CheckSpec(String checkId, String title, String description, Map<String, String> stepsToResolve) {
        this.checkId = checkId;
        this.title = title;
        this.description = description;
        this.stepsToResolve = stepsToResolve;
    }

    public String getCheckId() {
        return checkId;
    }

    public Map<String, String> getStepsToResolve() {
        return stepsToResolve;
    }

    /** What is missing: an id, a title or a description. */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        if (checkId == null || checkId.isBlank()) {
            errors.add("The check has no id");
        }
        if (title == null || title.isBlank()) {
            errors.add("The check has no title");
        }
        if (description == null || description.isBlank()) {
            errors.add("The check has no description");
        }
        return errors;
    }
}
