// Stand-in for the host's result of a pre-migration check: its status and the key of the steps that resolve it.
package com.atlassian.migration.app.check;

public class CheckResult {

    private final CheckStatus status;
    private final String stepsToResolveKey;

    CheckResult(CheckStatus status, String stepsToResolveKey) {
        this.status = status;
        this.stepsToResolveKey = stepsToResolveKey;
    }

    public CheckStatus getStatus() {
        return status;
    }

    public String getStepsToResolveKey() {
        return stepsToResolveKey;
    }
}
