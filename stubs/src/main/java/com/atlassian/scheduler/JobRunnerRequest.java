// Stand-in for the host scheduler's request to run a job once: when it started, and whether it was cancelled.
package com.atlassian.scheduler;

import java.util.Date;

public class JobRunnerRequest {

    private final Date startTime = new Date();
    private volatile boolean cancellationRequested;

    public Date getStartTime() {
        return startTime;
    }

    public boolean isCancellationRequested() {
        return cancellationRequested;
    }

    public void requestCancellation() {
        cancellationRequested = true;
    }
}
