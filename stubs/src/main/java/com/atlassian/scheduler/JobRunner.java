// Stand-in for the host scheduler's job: the code that a scheduled job runs.
package com.atlassian.scheduler;

public interface JobRunner {

    JobRunnerResponse runJob(JobRunnerRequest request);
}
