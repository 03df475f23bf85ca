// Stand-in for the details of one cloud migration.
package com.atlassian.migration.app.gateway;

public class MigrationDetailsV1 {

    private final String migrationId;
    private final String cloudUrl;

    public MigrationDetailsV1(String migrationId, String cloudUrl) {
        this.migrationId = migrationId;
        this.cloudUrl = cloudUrl;
    }

    public String getMigrationId() {
        return migrationId;
    }

    public String getCloudUrl() {
        return cloudUrl;
    }
}
