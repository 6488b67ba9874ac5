/*
 * Decides whether the idp-server daemon needs a new start and, if so, starts it and checks that it
 * answers. launch first probes the running server through AccessorProxy and returns when it
 * reports IDP_UP_TO_DATE; an out-of-date server is asked to exit first. Otherwise it builds the
 * command line and environment, hands them to the subclass's generateExecutable and forkNewDaemon,
 * and probes again, throwing when the new server is unavailable or out of date. Subclasses set
 * daemonSelfManage before launch to control the -c flag.
 */
package com.aliyun.akless.idprovider.daemon;

import com.aliyun.akless.idprovider.accessor.AccessorProxy;
import com.aliyun.akless.idprovider.enums.IdpHealthResult;
import com.aliyun.akless.idprovider.enums.IdpHealthStatus;
import com.aliyun.akless.idprovider.errors.IdpErrorCode;
import com.aliyun.akless.idprovider.errors.IdpException;
import com.aliyun.akless.idprovider.shaded.com.google.common.collect.Lists;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseDaemonLauncher implements IDaemonLauncher {

    private static final Logger logger = LoggerFactory.getLogger(BaseDaemonLauncher.class);

    protected static final String binName = "idp-server";

    /**
     * Counts successful launches by this instance; it grows only after the final health check
     * passes.
     */
    private long launchTimes = 0L;

    protected boolean daemonSelfManage = true;

    @Override
    public void launch() throws Exception {
        boolean restartRequired = false;
        AccessorProxy runningAccessor = null;
        try {
            runningAccessor = AccessorProxy.getAccessor();
        } catch (Exception e) {
            // No accessor could be obtained, so a fresh daemon is started without a health check.
            restartRequired = true;
        }
        if (!restartRequired) {
            IdpHealthResult runningHealth = runningAccessor.checkHealth(true);
            if (runningHealth.getStatus() != IdpHealthStatus.IDP_UP_TO_DATE) {
                restartRequired = true;

                // ask stale idp daemon to exit before spawning a new one
                if (runningHealth.getStatus() == IdpHealthStatus.IDP_OUT_OF_DATE) {
                    try {
                        // Best effort: a failed exit request is only logged, and the new daemon is
                        // started anyway.
                        runningAccessor.exitPeer();
                        logger.info("succeed to exit running idp server...");
                    } catch (Exception e) {
                        logger.warn("failed to exit running idp server: {}", e.getMessage());
                    }
                }
            }
        }
        // Still false only when an accessor was obtained and it reported IDP_UP_TO_DATE.
        if (!restartRequired) {
            logger.info("skip restarting idp daemon due to sort of reasons...");
            return;
        }

        logger.info("prepare to start idp daemon...");

        // step1: extract target executable file to the bin dir
        File targetBin = generateExecutable();

        // step2: start daemon process
        List<String> args = Lists.newArrayList(targetBin.getAbsolutePath(), "-d", "-l", "java");
        // if self-manage is required, append param `-c` to enable daemon self-hosting
        if (daemonSelfManage) {
            // The list is mutable because flags are appended here and UnixDaemonLauncher appends
            // more in forkNewDaemon.
            args.add("-c");
        }

        // if cloud proxy mode is required
        args.add("-o");
        // -o is added on every launch; the proxy mode and address follow only when both JVM socks
        // properties are set, e.g. host h and port 1080 give --cloud-proxy-addr h:1080.
        String cloudProxySocksHost = System.getProperty("socksProxyHost");
        String cloudProxySocksPort = System.getProperty("socksProxyPort");
        if (cloudProxySocksHost != null && cloudProxySocksPort != null) {
            String cloudProxyAddr = String.format("%s:%s", cloudProxySocksHost, cloudProxySocksPort);
            logger.info("cloud proxy mode enabled with socks proxy and addr {}", cloudProxyAddr);
            Collections.addAll(args, "--cloud-proxy-mode", "Socks");
            Collections.addAll(args, "--cloud-proxy-addr", cloudProxyAddr);
        }

        // The child gets a copy of this JVM's whole environment.
        Map<String, String> envPair = new HashMap<>(System.getenv());
        // The first successful launch leaves launchTimes at 0, so only later launches set
        // IDP_REINIT.
        if (launchTimes > 0) {
            // mark env `IDP_REINIT` -> true on relaunch
            envPair.put("IDP_REINIT", "true");
        }
        forkNewDaemon(targetBin.getAbsolutePath(), args, envPair);

        // check connection, throw exception on unavailable
        AccessorProxy accessorProxy = AccessorProxy.getAccessor();
        // Statuses other than unavailable and out of date, including up to date, count as a
        // successful start.
        IdpHealthResult healthResult = accessorProxy.checkHealth(true);
        if (healthResult.getStatus() == IdpHealthStatus.IDP_UNAVAILABLE) {
            throw new IdpException(IdpErrorCode.GRPC_SERVICE_NOT_READY, binName,
                    String.format("connection still not ready after idp-server launched: %s", healthResult.getReason()));
        } else if (healthResult.getStatus() == IdpHealthStatus.IDP_OUT_OF_DATE) {
            throw new IdpException(IdpErrorCode.IDP_SERVER_OUT_OF_DATE, healthResult.getReason());
        }
        // Post-increment: the first successful start logs 0, then the counter becomes 1.
        logger.info("succeed to start idp daemon for {} time...", launchTimes++);
    }

    /**
     * Returns the binary whose absolute path becomes the first element of the argument list.
     */
    protected abstract File generateExecutable() throws Exception;

    /**
     * Receives the executable path, the full argument list starting with that same path, and the
     * environment map built in launch.
     */
    protected abstract void forkNewDaemon(String daemonPath, List<String> args,
                                          Map<String, String> envp) throws Exception;
}
