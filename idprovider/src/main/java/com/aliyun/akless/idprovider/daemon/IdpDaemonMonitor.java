/*
 * Keeps one background thread alive that restarts the idp-server daemon whenever the health
 * scheduler reports a lasting failure. keepMonitorAlive starts it lazily under a mutex; start
 * makes a first restart attempt, starts the scheduler and then the thread. The thread and
 * scheduler hand off through waitForError and resume, so health checks pause while a restart runs.
 * After too many failed restarts in a row the thread stops, the scheduler shuts down and every
 * later keepMonitorAlive call throws.
 */
package com.aliyun.akless.idprovider.daemon;

import com.aliyun.akless.idprovider.accessor.AccessorProxy;
import com.aliyun.akless.idprovider.errors.IdpErrorCode;
import com.aliyun.akless.idprovider.errors.IdpException;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdpDaemonMonitor {

    private static final Logger logger = LoggerFactory.getLogger(IdpDaemonMonitor.class);

    // no idp-server daemon is launched when running inside a k8s pod
    // or when `AKLESS_IDP_NO_DAEMON` is set
    private static final boolean monitorRequired = !AccessorProxy.inPod() && System.getenv("AKLESS_IDP_NO_DAEMON") == null;

    private static Thread monitorThread;
    /**
     * Becomes false only when the restart loop gives up, and nothing sets it back to true.
     */
    private static final AtomicBoolean monitorStateNormal = new AtomicBoolean(true);
    private static final Object mutex = new Object();
    /**
     * Built when the class loads, even if monitorRequired is false, so an unsupported os.name
     * makes class initialization fail.
     */
    private static final IdpDaemonManager daemonManager = new IdpDaemonManager();
    private static final IdpTaskScheduler taskScheduler = new IdpTaskScheduler();
    private static final int maxDaemonSuccessiveFailureCnt = 5;

    private static void start() throws IdpException {
        try {
            daemonManager.restart();
        } catch (IdpException e) {
            logger.error("failed to start idp server: {}", e.toString());
            // Only fatal IdpExceptions abort start, leaving monitorThread null so the next call
            // tries again; other failures still let the monitor start.
            if (e.isFatal()) {
                throw e;
            }
        } catch (Exception e) {
            logger.error("failed to start idp server: {}", e.toString());
        }

        // start async task thread
        taskScheduler.run();
        monitorThread = new Thread(() -> {
            int daemonSuccessiveFailureCnt = 0;
            while (true) {
                boolean onError = false;
                try {
                    taskScheduler.waitForError();
                    daemonManager.restart();
                    logger.info("check health failure, and succeed to reset...");
                } catch (Exception e) {
                    // rather than throwing an exception, just swallow the error
                    // fail to reset will be constrained with `maxDaemonSuccessiveFailureCnt`
                    logger.error("failed to restart idp server: {}", e.toString());
                    onError = true;
                }

                // shutdown monitor thread when retry times over upper limit
                if (onError) {
                    // Post-increment: the count is checked before it grows, so the sixth failed
                    // restart in a row stops the thread (0 through 4 pass, 5 >= 5).
                    if (daemonSuccessiveFailureCnt++ >= maxDaemonSuccessiveFailureCnt) {
                        monitorStateNormal.set(false);
                        taskScheduler.shutdown();
                        return;
                    }
                } else {
                    // A success resets this count, and resume(true) below also resets the
                    // scheduler's failure count.
                    daemonSuccessiveFailureCnt = 0;
                }

                // resume sync lock waiting for daemon
                taskScheduler.resume(!onError);
            }
        });
        // A daemon thread, so it does not keep the JVM alive.
        monitorThread.setDaemon(true);
        monitorThread.start();

        // shutdown the scheduler executor on jvm exit
        Runtime.getRuntime().addShutdownHook(new Thread(taskScheduler::shutdown));
    }

    private static boolean isThreadAlive() {
        return monitorThread != null && monitorThread.isAlive();
    }

    public static void keepMonitorAlive() throws IdpException {
        if (!monitorRequired) {
            return;
        }

        if (!monitorStateNormal.get()) {
            throw new IdpException(IdpErrorCode.LAUNCH_IDP_SERVER_FAILED,
                    "incompatible environment and idp is no longer able to retrieve idtoken");
        }

        synchronized (mutex) {
            // The mutex keeps concurrent callers from starting two threads; a thread that returned
            // after giving up has already cleared the state checked above.
            if (!isThreadAlive()) {
                start();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // Starts monitoring, then keeps the JVM up for 60 seconds since the monitor thread is a
        // daemon thread.
        keepMonitorAlive();

        Thread.sleep(60000L);
        System.out.println("finish...");
    }
}
