/*
 * Stand-in for the host's scheduler: it keeps the job runners that the host registers for a
 * plug-in's job-config modules and the outcome of their runs. A job's first run is due when it is
 * scheduled, so it runs then, in the caller's thread; the stand-in host makes no later runs (each
 * of its runs is short).
 */
package com.atlassian.scheduler;

import java.util.LinkedHashMap;
import java.util.Map;

public class SchedulerService {

    private final Map<String, JobRunner> runners = new LinkedHashMap<>();
    private final Map<String, JobRunnerResponse> lastRuns = new LinkedHashMap<>();

    public synchronized void registerJobRunner(String key, JobRunner runner) {
        runners.put(key, runner);
    }

    /** Schedules the job of the runner: runs it now, its first run. */
    public JobRunnerResponse scheduleJob(String key) {
        JobRunner runner;
        synchronized (this) {
            runner = runners.get(key);
        }
        if (runner == null) {
            throw new IllegalArgumentException("No job runner " + key);
        }
        JobRunnerResponse response = runner.runJob(new JobRunnerRequest());
        synchronized (this) {
            lastRuns.put(key, response);
        }
        return response;
    }

    /** The outcome of the job's last run; null when it has not run. */
    public synchronized JobRunnerResponse getLastRun(String key) {
        return lastRuns.get(key);
    }
}
