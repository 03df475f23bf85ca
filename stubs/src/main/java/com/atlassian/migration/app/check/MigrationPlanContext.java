// Stand-in for the host's migration plan that a pre-migration check runs for.
package com.atlassian.migration.app.check;

public class MigrationPlanContext {

    private final String planName;

    public MigrationPlanContext(String planName) {
        this.planName = planName;
    }

    public String getPlanName() {
        return planName;
    }
}
