// Stand-in for the host's outcomes of a pre-migration check.
package com.atlassian.migration.app.check;

public enum CheckStatus {
    SUCCESS, WARNING, CHECK_EXECUTION_ERROR
}
