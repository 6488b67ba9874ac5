/*
 * Runs the periodic idp-server health check on one daemon thread and hands sustained failures to
 * the monitor thread. Two SynchronousQueues act as rendezvous: the check blocks on illnessChan
 * until waitForError takes the signal, then blocks on runChan until resume, so no check runs
 * during a restart.
 */
package com.aliyun.akless.idprovider.daemon;

import com.aliyun.akless.idprovider.accessor.AccessorProxy;
import com.aliyun.akless.idprovider.enums.IdpHealthStatus;
import com.aliyun.akless.idprovider.shaded.io.netty.util.concurrent.DefaultThreadFactory;
import com.aliyun.akless.idprovider.utils.config.Config;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdpTaskScheduler {
    private static final Logger logger = LoggerFactory.getLogger(IdpTaskScheduler.class);

    // tolerate transient health check failures before asking for a daemon restart
    private static final long maxCheckHealthSuccessiveFailureCnt = 15L;

    private final ScheduledExecutorService executor;
    private final SynchronousQueue<Boolean> illnessChan;
    private final SynchronousQueue<Boolean> runChan;

    /**
     * Touched by both the executor thread and the thread calling resume.
     */
    private long checkHealthSuccessiveFailureCnt = 0L;

    public IdpTaskScheduler() {
        this.illnessChan = new SynchronousQueue<>();
        this.runChan = new SynchronousQueue<>();

        // use sub-threads to run some time-consuming tasks
        // specifically, health check consumes brief networking costs
        executor = Executors.newSingleThreadScheduledExecutor(
                new DefaultThreadFactory("akless-idp-daemon", true));
    }

    public void run() {
        // Fixed delay counts from the end of one run, so a run blocked in the handoff postpones
        // all later ones.
        executor.scheduleWithFixedDelay(this::schedule, 0L, Config.CHECK_HEALTH_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
    }

    public void waitForError() {
        try {
            illnessChan.take();
        } catch (InterruptedException ignored) {
        }
    }

    public void resume(boolean success) {
        try {
            if (success) {
                checkHealthSuccessiveFailureCnt = 0;
            }
            // Blocks until the checking task takes from runChan.
            runChan.put(true);
        } catch (InterruptedException ignored) {
        }
    }

    private void schedule() {
        try {
            AccessorProxy accessorProxy = AccessorProxy.getAccessor();
            if (accessorProxy.checkHealth(false).getStatus() == IdpHealthStatus.IDP_UP_TO_DATE) {
                checkHealthSuccessiveFailureCnt = 0L;
                return;
            }

            // Post-increment: counts 0 through 15 return, so the 17th non-up-to-date result in a
            // row signals; after a failed restart the count is not reset, so the next bad result
            // signals at once.
            if (checkHealthSuccessiveFailureCnt++ <= maxCheckHealthSuccessiveFailureCnt) {
                return;
            }

            illnessChan.put(true);
            // suspend health check task and resume after daemon restart
            runChan.take();
        } catch (Exception e) {
            // Catching everything keeps the task scheduled, since an exception escaping
            // scheduleWithFixedDelay would cancel every later run; a failure to get an accessor is
            // logged without counting.
            logger.error("failed on idp-server keep-alive task scheduling: {}", e.toString());
        }
    }

    public void shutdown() {
        executor.shutdown();
    }
}
