/*
 * Scheduled job that calls Util.getInstanceAttachment once per run. It returns aborted if
 * cancellation was already requested, success after the call completes, or failed carrying the
 * caught exception.
 */
package org.ellaria.confluence.table.scheduler;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import javax.annotation.Nullable;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.table.util.Util;

@Named
public class InstanceAttachmentSchedulerJob implements JobRunner {
    private final Logger LOGGER = LoggerFactory.getLogger(InstanceAttachmentSchedulerJob.class);

    @Nullable
    @Override
    public JobRunnerResponse runJob(@Nullable JobRunnerRequest jobRunnerRequest) {
            try {
                // Cancellation is checked only once, before the work starts; a request made while
                // getInstanceAttachment is running does not interrupt it.
                if (jobRunnerRequest.isCancellationRequested()) {
                    JobRunnerResponse.aborted("Job cancelled. ");
                    return JobRunnerResponse.aborted("Job cancelled. ");
                }
                LOGGER.info("Before calling the instance attachment method");
                Util.getInstanceAttachment();
                LOGGER.info("After calling the instance attachment method");
                return JobRunnerResponse.success("Job finished successfully");

            } catch (Exception e) {
                LOGGER.error("Instance Attachment Scheduler: InstanceAttachmentSchedulerJob: Failure while running job", e);
                return JobRunnerResponse.failed(e);
            }

    }
}
