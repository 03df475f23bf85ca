// Stand-in for the host's interface of a plug-in's checks that the cloud migration runs before it starts.
package com.atlassian.migration.app.check;

import java.util.Set;

public interface PreMigrationCheckRepository {

    Set<CheckSpec> getAvailableChecks();

    CheckResult executeCheck(String checkId, MigrationPlanContext context);
}
