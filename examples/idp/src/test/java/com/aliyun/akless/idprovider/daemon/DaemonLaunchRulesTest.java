/*
 * Uses small shell scripts as the launched program. UnixDaemonLauncher must map each non-zero exit
 * code to an IdpException code, and WindowsDaemonLauncher must hand its environment map to the
 * child. The test also checks the order in which FileUtil.getAndMakeBinDir picks a bin dir. It
 * moves the APP_IDP_BIN_DIR directory away, then blocks /var/tmp/.app_idp, to reach the fallback
 * under HOME.
 */
package com.aliyun.akless.idprovider.daemon;

import com.aliyun.akless.idprovider.errors.IdpException;
import com.aliyun.akless.idprovider.utils.FileUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** How UnixDaemonLauncher reads the spawned program's exit code, and where the SDK keeps its files. */
class DaemonLaunchRulesTest {

    @Test
    void forkNewDaemonMapsExitCodes(@TempDir Path dir) throws Exception {
        // Codes 1 to 5 each have their own error, code 9 gets the same error as code 1, and code 0
        // must not throw.
        Map<Integer, String> failures = Map.of(1, "[LAUNCH_IDP_SERVER_FAILED]", 2, "[DAEMONIZE_IDP_SERVER_FAILED]",
                3, "[GENERATE_IDP_TEMP_DIR_FAILED]", 4, "[SPAWN_UDS_LISTENER_FAILED]",
                5, "[SPAWN_UDS_WATCHER_FAILED]", 9, "[LAUNCH_IDP_SERVER_FAILED]");
        for (int code : new int[]{0, 1, 2, 3, 4, 5, 9}) {
            Path bin = dir.resolve("exit" + code);
            // Each script exits at once with its code. The script must be executable, or the
            // launch would fail for some other reason.
            Files.writeString(bin, "#!/bin/sh\nexit " + code + "\n");
            Files.setPosixFilePermissions(bin, PosixFilePermissions.fromString("rwx------"));
            // The argument list starts with the program path itself.
            List<String> args = new ArrayList<>(List.of(bin.toString()));
            if (failures.containsKey(code)) {
                IdpException e = assertThrows(IdpException.class,
                        () -> new UnixDaemonLauncher().forkNewDaemon(bin.toString(), args, Map.of()));
                assertTrue(e.getMessage().startsWith(failures.get(code)), e.getMessage());
            } else {
                new UnixDaemonLauncher().forkNewDaemon(bin.toString(), args, Map.of());
            }
        }
    }

    @Test
    void windowsLauncherHandsTheReinitFlagToTheChild(@TempDir Path dir) throws Exception {
        Path bin = dir.resolve("reinit");
        // The script exits 0 only when it sees IDP_REINIT=true, and the call is expected not to
        // throw.
        Files.writeString(bin, "#!/bin/sh\n[ \"$IDP_REINIT\" = true ]\n");
        Files.setPosixFilePermissions(bin, PosixFilePermissions.fromString("rwx------"));
        new WindowsDaemonLauncher().forkNewDaemon(bin.toString(), List.of(bin.toString()), Map.of("IDP_REINIT", "true"));
    }

    @Test
    void binDirIsTheSettingThenVarTmpThenHome() throws Exception {
        Path env = Paths.get(System.getenv("APP_IDP_BIN_DIR"));
        Files.createDirectories(env);
        // When the APP_IDP_BIN_DIR directory exists, it is the one chosen.
        assertEquals(env.toString(), FileUtil.getAndMakeBinDir());

        Path away = env.resolveSibling(env.getFileName() + ".away");
        Path varTmp = Paths.get("/var/tmp/.app_idp");
        Path logs = varTmp.resolve("logs");
        // Once that directory is moved away, the choice falls back to /var/tmp/.app_idp.
        Files.move(env, away);
        try {
            assertEquals(varTmp.toString(), FileUtil.getAndMakeBinDir());
            // a bin dir whose logs entry cannot be searched is not used
            assumeFalse(Files.exists(logs) || Files.exists(varTmp.resolve(".akless_idp.sock")));
            // A plain file named logs blocks that dir, which leaves the HOME fallback.
            Files.createFile(logs);
            assertEquals(Paths.get(System.getenv("HOME"), ".app_idp").toString(), FileUtil.getAndMakeBinDir());
        } finally {
            // Puts the setting's directory back and deletes logs only as the regular file this
            // test created.
            Files.move(away, env);
            if (Files.isRegularFile(logs)) {
                Files.delete(logs);
            }
        }
    }
}
