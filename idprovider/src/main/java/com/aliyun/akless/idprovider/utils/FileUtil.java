/*
 * Picks a working directory for the program's runtime files, using the permission,
 * directory-creation and socket checks defined below. getAndMakeBinDir tries an environment
 * override first, then a shared directory under the OS temp dir, then one under HOME. It throws if
 * none of these ends up readable, writable and executable. An existing shared temp directory is
 * reused when the socket file is present; otherwise it is reused only when each known entry still
 * grants its expected access.
 */
package com.aliyun.akless.idprovider.utils;

import com.aliyun.akless.idprovider.errors.IdpErrorCode;
import com.aliyun.akless.idprovider.errors.IdpException;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class FileUtil {
    private static final String BIN_DIR_NAME = ".app_idp";
    private static final String IDP_SERVER_SOCK_NAME = ".akless_idp.sock";
    private static final String IDP_CORE_BACKUP_TOKEN_PATTERN = "akless_backup_idtoken*";

    /**
     * On Windows the TEMP variable wins, falling back to java.io.tmpdir when it is unset or empty;
     * every other OS gets a fixed /var/tmp.
     */
    public static String getOsTempDir() {
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("windows")) {
            String envTmpDir = System.getenv("TEMP");
            return (envTmpDir == null || envTmpDir.isEmpty()) ? System.getProperty("java.io.tmpdir") : envTmpDir;
        } else {
            return "/var/tmp";
        }
    }

    public static String getAndMakeBinDir() throws IdpException {
        String envDir = System.getenv("APP_IDP_BIN_DIR");
        // The override is used only if it already exists with full rwx access; it is never created
        // here.
        if (envDir != null && checkFileRwxPerm(envDir)) {
            return envDir;
        }

        String tmpDir = getOsTempDir();
        String binDirPath = Paths.get(tmpDir, BIN_DIR_NAME).toString();
        File binDir = new File(binDirPath);
        // A missing directory is created with rwxrwxrwx. An existing directory that lacks access
        // is left as is by mkdirAll, so the recheck fails and the code falls through to HOME.
        if (!binDir.exists() || !checkFileRwxPerm(binDirPath)) {
            if (mkdirAll(binDir.toPath(), "rwxrwxrwx") && checkFileRwxPerm(binDirPath)) {
                return binDirPath;
            }
        } else {
            File sockPath = new File(binDir, IDP_SERVER_SOCK_NAME);
            // An existing socket file skips the per-entry checks. On Windows checkSockExisted
            // always reports true, so an accessible temp directory is returned here.
            if (checkSockExisted(sockPath)) {
                return binDirPath;
            }

            // Pairs a path with the access flags it must grant this process if it exists; flags
            // set to false are not checked.
            class FileInfo {
                Path path;
                boolean r;
                boolean w;
                boolean x;

                public FileInfo(Path path, boolean r, boolean w, boolean x) {
                    this.path = path;
                    this.r = r;
                    this.w = w;
                    this.x = x;
                }
            }

            List<FileInfo> fis = new ArrayList<>(Arrays.asList(
                    new FileInfo(Paths.get(binDirPath, "logs"), true, true, true),
                    new FileInfo(Paths.get(binDirPath, ".akless_idp.start"), true, false, false),
                    new FileInfo(Paths.get(binDirPath, ".akless_idp.proc"), true, false, false)
            ));
            // Backup token files are matched by glob and must be readable and writable; if the
            // listing fails they are simply left out of the check.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(binDir.toPath(), IDP_CORE_BACKUP_TOKEN_PATTERN)) {
                for (Path path : stream) {
                    fis.add(new FileInfo(path, true, true, false));
                }
            } catch (Exception e) {
                // ignore
            }

            boolean valid = true;
            for (FileInfo fi : fis) {
                // Entries that do not exist are skipped, so an empty directory passes. One
                // existing entry that lacks a required flag rejects the directory, for example a
                // logs directory that is readable but not writable.
                if (fi.path.toFile().exists() && !checkFilePerm(fi.path.toString(), fi.r, fi.w, fi.x)) {
                    valid = false;
                    break;
                }
            }
            if (valid) {
                return binDirPath;
            }
        }

        // Per-user fallback created with rwxr-xr-x; with HOME unset this step is skipped and the
        // method throws.
        String baseDir = System.getenv("HOME");
        if (baseDir != null) {
            binDirPath = Paths.get(baseDir, BIN_DIR_NAME).toString();
            binDir = new File(binDirPath);
            if (mkdirAll(binDir.toPath(), "rwxr-xr-x") && checkFileRwxPerm(binDirPath)) {
                return binDirPath;
            }
        }

        throw new IdpException(IdpErrorCode.GENERATE_IDP_TEMP_DIR_FAILED);
    }

    public static boolean checkFileRwxPerm(String path) {
        return checkFilePerm(path, true, true, true);
    }

    /**
     * A missing file fails. Each true flag adds a File canRead, canWrite or canExecute check for
     * the current process, so checkFilePerm(p, false, false, false) only tests existence.
     */
    public static boolean checkFilePerm(String path, boolean r, boolean w, boolean x) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        boolean valid = true;
        if (r) {
            valid = valid && file.canRead();
        }
        if (w) {
            valid = valid && file.canWrite();
        }
        if (x) {
            valid = valid && file.canExecute();
        }
        return valid;
    }

    /**
     * Creates missing parents and succeeds when the directory already exists. The perm string,
     * such as "rwxr-xr-x", is applied only when the OS name lacks "win". Any exception, including
     * one from a malformed perm string, yields false.
     */
    public static boolean mkdirAll(Path path, String perm) {
        try {
            String osName = System.getProperty("os.name").toLowerCase();
            if (osName.contains("win")) {
                Files.createDirectories(path);
            } else {
                Set<PosixFilePermission> perms = PosixFilePermissions.fromString(perm);
                Files.createDirectories(path, PosixFilePermissions.asFileAttribute(perms));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Windows always reports true, so the caller skips its permission scan there.
     */
    public static boolean checkSockExisted(File sockFile) {
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("win")) {
            return true;
        }

        return sockFile.exists();
    }
}
