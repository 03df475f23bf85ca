// Stand-in for the host's builder of pre-migration check results.
package com.atlassian.migration.app.check;

public class CheckResultBuilder {

    private final CheckStatus status;
    private String stepsToResolveKey;

    private CheckResultBuilder(CheckStatus status) {
        this.status = status;
    }

    public static CheckResultBuilder resultBuilder(CheckStatus status) {
        return new CheckResultBuilder(status);
    }

    public CheckResultBuilder withStepsToResolveKey(String key) {
        this.stepsToResolveKey = key;
        return this;
    }

    public CheckResult build() {
        return new CheckResult(status, stepsToResolveKey);
    }
}
