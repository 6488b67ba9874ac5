/*
 * Starts the idp-server daemon on Linux and macOS under file locks kept in the bin directory.
 * preExecute polls for an exclusive start lock, then drops and re-takes a shared lock on the
 * server flag file, and sets daemonSelfManage by whether that second lock succeeded. launch in the
 * base class then calls generateExecutable, which copies the matching binary out of the jar with
 * mode 755, and forkNewDaemon, which spawns it through libc, waits for that process to exit and
 * turns its exit status into an IdpException. postExecute releases only the start lock, so the
 * shared flag lock stays held until the next preExecute.
 */
package com.aliyun.akless.idprovider.daemon;

import com.aliyun.akless.idprovider.daemon.clib.CLibrary;
import com.aliyun.akless.idprovider.daemon.clib.OSConstants;
import com.aliyun.akless.idprovider.errors.IdpErrorCode;
import com.aliyun.akless.idprovider.errors.IdpException;
import com.aliyun.akless.idprovider.shaded.com.github.rholder.retry.Retryer;
import com.aliyun.akless.idprovider.shaded.com.github.rholder.retry.RetryerBuilder;
import com.aliyun.akless.idprovider.shaded.com.github.rholder.retry.StopStrategies;
import com.aliyun.akless.idprovider.shaded.com.github.rholder.retry.WaitStrategies;
import com.aliyun.akless.idprovider.utils.ExceptionUtil;
import com.aliyun.akless.idprovider.utils.FileUtil;
import com.aliyun.akless.idprovider.utils.config.Config;
import com.sun.jna.Native;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnixDaemonLauncher extends BaseDaemonLauncher {

    private static final Logger logger = LoggerFactory.getLogger(UnixDaemonLauncher.class);

    /**
     * Both lock files are created in the directory returned by FileUtil.getAndMakeBinDir, the same
     * one the binary is extracted to.
     */
    private static final String startLock = ".akless_idp.start";
    private static final String serverFlag = ".akless_idp.proc";

    /**
     * Polls flock rather than blocking: with LOCK_NB a busy lock returns -1 with EWOULDBLOCK,
     * which is retried every 100 ms until DAEMON_LOCK_TIMEOUT_MILLIS has passed, after which the
     * retryer throws; any other failure returns -1 at once without a retry. Native.getLastError is
     * read right after the call on the same thread, so it still holds the errno from flock.
     */
    private static final Retryer<Integer> daemonLockRetryer = RetryerBuilder.<Integer>newBuilder()
            .retryIfResult(result -> result == -1 && Native.getLastError() == OSConstants.EWOULDBLOCK)
            .withStopStrategy(StopStrategies.stopAfterDelay(Config.DAEMON_LOCK_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS))
            .withWaitStrategy(WaitStrategies.fixedWait(100, TimeUnit.MILLISECONDS))
            .build();

    /**
     * Exit statuses of the spawned bootstrap process; forkNewDaemon turns each non-zero one into
     * its own IdpErrorCode.
     */
    enum IdpDaemonExitCode {
        SUCCESS(0),
        GENERIC_ERROR(1),
        DAEMONIZE_ERROR(2),
        GENERATE_BIN_DIR_ERROR(3),
        SPAWN_UDS_LISTENER_ERROR(4),
        SPAWN_UDS_WATCHER_ERROR(5);

        private final int code;
        private static final Map<Integer, IdpDaemonExitCode> codeMap = new HashMap<>();

        static {
            for (IdpDaemonExitCode valueEnum : IdpDaemonExitCode.values()) {
                codeMap.put(valueEnum.code, valueEnum);
            }
        }

        IdpDaemonExitCode(int code) {
            this.code = code;
        }

        /**
         * Overloads the implicit valueOf(String); an int argument boxes to this one, and it
         * returns null for a code not listed, e.g. 7.
         */
        public static IdpDaemonExitCode valueOf(Integer code) {
            return codeMap.get(code);
        }
    }

    /**
     * -1 means no lock is held; releaseFlock skips negative descriptors, so releasing twice or
     * before acquiring does nothing.
     */
    private int startLockFd = -1;

    /**
     * Descriptor of the shared lock on the server flag file; it outlives each restart call and is
     * replaced on the next preExecute.
     */
    private int lifecycleLockFd = -1;

    @Override
    public void preExecute() throws Exception {
        // Throws if another holder keeps the exclusive lock past the timeout; the manager still
        // calls postExecute, whose release does nothing on -1.
        acquireStartLock();

        // re-acquire the lifecycle flock right before the idp daemon
        // fork-execute-wait operation
        try {
            // Releasing first closes the previous descriptor instead of leaking it when the field
            // is overwritten.
            releaseServerFlag();
            acquireServerFlag();
            daemonSelfManage = true;
        } catch (Exception e) {
            // Without the shared lock the daemon is started without -c.
            daemonSelfManage = false;
            logger.warn("idp daemon won't self-manage its life cycle: {}", e.getMessage());
        }
    }

    @Override
    public void postExecute() {
        releaseStartLock();
    }

    @Override
    protected File generateExecutable() throws Exception {
        File targetBin = null;
        InputStream in = null;
        try {
            // determine binary path for different operating system
            String osName = System.getProperty("os.name").toLowerCase();
            String osArch = System.getProperty("os.arch").toLowerCase();
            String binDir;
            if (osName.contains("linux")) {
                // os.arch values containing arm or aarch, such as aarch64, pick the aarch64
                // directory; anything else, such as amd64, falls back to x64.
                binDir = (osArch.contains("arm") || osArch.contains("aarch")) ? "/bin/linux/aarch64" : "/bin/linux/x64";
            } else if (osName.contains("mac")) {
                binDir = (osArch.contains("arm") || osArch.contains("aarch")) ? "/bin/darwin/aarch64" : "/bin/darwin/x64";
            } else {
                throw new IdpException(IdpErrorCode.UNSUPPORTED_PLATFORM, osName);
            }

            // extract target idp-server binary from jar
            Path srcBinPath = Paths.get(binDir, binName);
            in = UnixDaemonLauncher.class.getResourceAsStream(srcBinPath.toString());
            // The leading slash of binDir makes the resource path absolute from the classpath
            // root, e.g. /bin/linux/x64/idp-server; a missing resource yields null.
            if (in == null) {
                throw new IdpException(IdpErrorCode.LAUNCH_IDP_SERVER_FAILED, "idp-server binary not found in package");
            }
            targetBin = new File(Paths.get(FileUtil.getAndMakeBinDir(), binName).toString());
            // remove target executable file before copying to make sure no one occupying it
            targetBin.delete();
            // REPLACE_EXISTING still overwrites a file that the delete above could not remove.
            Files.copy(in, targetBin.toPath(), StandardCopyOption.REPLACE_EXISTING);

            // generate file permission
            Set<PosixFilePermission> permissions = EnumSet.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.OWNER_EXECUTE,
                    PosixFilePermission.GROUP_READ,
                    PosixFilePermission.GROUP_EXECUTE,
                    PosixFilePermission.OTHERS_READ,
                    PosixFilePermission.OTHERS_EXECUTE
            );

            // set file permission
            Files.setPosixFilePermissions(targetBin.toPath(), permissions);
        } catch (FileSystemException e) {
            // typically, this might because idp-server is occupied
            // that's already running, deliver a special error code to indicate this issue
            targetBin.delete();
            // FileSystemException is a subclass of IOException, so it must be caught before the
            // general clause; the partial copy is removed before reporting
            // IDP_SERVER_NOT_EXECUTABLE.
            throw new IdpException(IdpErrorCode.IDP_SERVER_NOT_EXECUTABLE, e.getMessage());
        } catch (Exception e) {
            // targetBin is still null when the failure happened before the path was built, for
            // example on an unsupported platform or a missing resource.
            if (targetBin != null) {
                targetBin.delete();
            }
            throw e;
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return targetBin;
    }

    @Override
    protected void forkNewDaemon(String daemonPath, List<String> args,
                                 Map<String, String> envp) throws Exception {
        // spawn bootstrap process and wait for it to terminate
        int[] bootstrapPid = new int[1];
        // posix_spawn writes the child pid into bootstrapPid[0] and waitpid writes the raw wait
        // status into status[0]; args is extended in place with -p and this process's pid.
        int[] status = new int[1];

        // transfer parameters for communication
        // -- current caller pid for notification
        args.addAll(Arrays.asList("-p", String.valueOf(CLibrary.LIBC.getpid())));

        // perform actual spawn-wait operation
        String[] envs = envp.entrySet()
                .stream()
                .map(e -> e.getKey() + "=" + e.getValue())
                .toArray(String[]::new);
        // args already begins with daemonPath, so it serves as argv[0]; the environment is passed
        // as KEY=VALUE strings.
        int ret = CLibrary.LIBC.posix_spawn(bootstrapPid, daemonPath, null, null, args.toArray(new String[0]), envs);
        // posix_spawn returns its error number directly, while waitpid returns -1 and sets errno,
        // hence the choice in the message below; waitpid with options 0 blocks until the bootstrap
        // process exits.
        if (ret != 0 || CLibrary.LIBC.waitpid(bootstrapPid[0], status, 0) < 0) {
            String errMsg = CLibrary.LIBC.strerror(ret != 0 ? ret : Native.getLastError());
            logger.error("failed to fork idp-server: {}", errMsg);
            throw new IdpException(IdpErrorCode.LAUNCH_IDP_SERVER_FAILED, errMsg);
        }

        // A status that is not a normal exit, such as death by a signal, is rejected before
        // WEXITSTATUS is read.
        if (!CLibrary.WIFEXITED(status[0])) {
            throw new IdpException(IdpErrorCode.LAUNCH_IDP_SERVER_FAILED, "idp-server not terminate normally");
        }
        // parse exit code if non-zero code is returned
        int exitCode = CLibrary.WEXITSTATUS(status[0]);
        // Exit code 0 returns normally; every other listed code throws in the switch, so SUCCESS
        // needs no case.
        if (exitCode != IdpDaemonExitCode.SUCCESS.code) {
            IdpDaemonExitCode code = IdpDaemonExitCode.valueOf(exitCode);
            if (code == null) {
                throw new IdpException(IdpErrorCode.LAUNCH_IDP_SERVER_FAILED, String.format("unknown exit code: %d", exitCode));
            }
            switch (code) {
                case GENERIC_ERROR:
                    throw new IdpException(IdpErrorCode.LAUNCH_IDP_SERVER_FAILED);
                case GENERATE_BIN_DIR_ERROR:
                    throw new IdpException(IdpErrorCode.GENERATE_IDP_TEMP_DIR_FAILED);
                case DAEMONIZE_ERROR:
                    throw new IdpException(IdpErrorCode.DAEMONIZE_IDP_SERVER_FAILED);
                case SPAWN_UDS_LISTENER_ERROR:
                    throw new IdpException(IdpErrorCode.SPAWN_UDS_LISTENER_FAILED);
                case SPAWN_UDS_WATCHER_ERROR:
                    throw new IdpException(IdpErrorCode.SPAWN_UDS_WATCHER_FAILED);
            }
        }
    }

    private void acquireStartLock() throws IdpException {
        // LOCK_EX lets only one holder of this file proceed at a time, across processes as well as
        // instances.
        startLockFd = acquireFlock(startLock, OSConstants.LOCK_EX | OSConstants.LOCK_NB);
    }

    private void releaseStartLock() {
        releaseFlock(startLockFd);
        startLockFd = -1;
    }

    private void acquireServerFlag() throws IdpException {
        // LOCK_SH can be held by several processes at once but fails while anyone holds LOCK_EX on
        // the same file.
        lifecycleLockFd = acquireFlock(serverFlag, OSConstants.LOCK_SH | OSConstants.LOCK_NB);
    }

    private void releaseServerFlag() {
        releaseFlock(lifecycleLockFd);
        lifecycleLockFd = -1;
    }

    private static int acquireFlock(String fileName, int operation) throws IdpException {
        int fd = -1;
        try {
            Path filePath = Paths.get(FileUtil.getAndMakeBinDir(), fileName);
            // Opened read-only with O_CREAT so the file is made on first use; flock needs only a
            // descriptor, not write access.
            fd = CLibrary.LIBC.open(filePath.toString(), OSConstants.O_RDONLY | OSConstants.O_CREAT, 0444);
            if (fd == -1) {
                throw new IdpException(IdpErrorCode.LAUNCH_IDP_SERVER_FAILED,
                        String.format("unable to create flock fd against %s: %s", filePath, CLibrary.LIBC.strerror(Native.getLastError())));
            }
            try {
                // Applied explicitly because the 0444 open mode is filtered by the umask and
                // ignored for an existing file; a failure here is only logged.
                Set<PosixFilePermission> perms = PosixFilePermissions.fromString("r--r--r--");
                Files.setPosixFilePermissions(filePath, perms);
            } catch (IOException e) {
                logger.warn(String.format("unable to change file permission against %s: %s", filePath, e.getMessage()));
            }

            String errMsg;
            try {
                int finalFd = fd;
                // fd is reassigned above, so the lambda captures an effectively final copy.
                int res = daemonLockRetryer.call(() -> CLibrary.LIBC.flock(finalFd, operation));
                if (res == 0) {
                    return fd;
                }
                // Reached when flock fails with an errno other than EWOULDBLOCK, giving e.g.
                // "flock error with code -1".
                errMsg = String.format("flock error with code %d", res);
            } catch (Exception e) {
                // Covers the retryer giving up after the timeout or wrapping an exception thrown
                // by the call.
                errMsg = ExceptionUtil.normalizeRetryException(e).getMessage();
            }
            throw new IdpException(IdpErrorCode.LAUNCH_IDP_SERVER_FAILED,
                    String.format("unable to perform flock against %s: %s", filePath, errMsg));
        } catch (Exception e) {
            // Closes the descriptor on every failure, including the IdpException built just above;
            // when open itself failed fd is -1 and nothing is closed.
            if (fd >= 0) {
                CLibrary.LIBC.close(fd);
            }
            throw e;
        }
    }

    private static void releaseFlock(int lockFd) {
        if (lockFd < 0) {
            return;
        }
        // Unlocks explicitly before closing the descriptor.
        CLibrary.LIBC.flock(lockFd, OSConstants.LOCK_UN);
        CLibrary.LIBC.close(lockFd);
    }
}
