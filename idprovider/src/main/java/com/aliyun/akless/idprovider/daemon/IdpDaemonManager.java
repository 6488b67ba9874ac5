/*
 * Chooses a platform launcher once, from os.name, and runs its three phases on every restart.
 */
package com.aliyun.akless.idprovider.daemon;

import com.aliyun.akless.idprovider.errors.IdpErrorCode;
import com.aliyun.akless.idprovider.errors.IdpException;

public class IdpDaemonManager {

    private final IDaemonLauncher launcher;

    public IdpDaemonManager() {
        // Matching is by substring of the lowercased name; a name without win, linux or mac throws
        // UNSUPPORTED_PLATFORM.
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("win")) {
            launcher = new WindowsDaemonLauncher();
        } else if (osName.contains("linux") || osName.contains("mac")) {
            launcher = new UnixDaemonLauncher();
        } else {
            throw new IdpException(IdpErrorCode.UNSUPPORTED_PLATFORM, osName);
        }
    }

    public void restart() throws Exception {
        try {
            launcher.preExecute();
            launcher.launch();
        } finally {
            // Runs even when preExecute or launch throws, so locks taken in preExecute are
            // released; a failed preExecute skips launch.
            launcher.postExecute();
        }
    }
}
