package com.aliyun.akless.idprovider.daemon;

import com.aliyun.akless.idprovider.errors.IdpErrorCode;
import com.aliyun.akless.idprovider.errors.IdpException;
import com.aliyun.akless.idprovider.utils.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

/**
 * Windows launcher: no file locking, and the binary is run via ProcessBuilder.
 */
public class WindowsDaemonLauncher extends BaseDaemonLauncher {

    @Override
    public void preExecute() throws Exception {}

    @Override
    public void postExecute() {}

    @Override
    protected File generateExecutable() throws Exception {
        File targetBin = null;
        InputStream in = null;
        try {
            // binary path inside the jar
            String srcBinPath = "/bin/windows/x64/idp-server";
            in = WindowsDaemonLauncher.class.getResourceAsStream(srcBinPath);
            if (in == null) {
                throw new IdpException(IdpErrorCode.LAUNCH_IDP_SERVER_FAILED, "idp-server binary not found in package");
            }

            // extract target idp-server binary from jar
            targetBin = new File(Paths.get(FileUtil.getAndMakeBinDir(), binName + ".exe").toString());
            // remove target executable file before copying to make sure no one occupying it
            targetBin.delete();
            Files.copy(in, targetBin.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (FileSystemException e) {
            // typically, this might because idp-server is occupied
            // that's already running, deliver a special error code to indicate this issue
            targetBin.delete();
            throw new IdpException(IdpErrorCode.IDP_SERVER_NOT_EXECUTABLE, e.getMessage());
        } catch (Exception e) {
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
    protected void forkNewDaemon(String daemonPath, List<String> args, Map<String, String> envp) throws Exception {
        // args already starts with the daemon path, so daemonPath is not used; envp (the JVM's
        // environment, with IDP_REINIT on a relaunch) is the child's environment.
        ProcessBuilder processBuilder = new ProcessBuilder(args.toArray(new String[0]));
        processBuilder.environment().putAll(envp);
        Process process = processBuilder.start();
        // waitFor returns once the launched process exits; stderr is read only after exit, so
        // output that fills the pipe first could block.
        int exitCode = process.waitFor();
        if (exitCode == 0) {
            return;
        }

        StringBuilder errorMessage = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            String line;
            while((line = reader.readLine()) != null) {
                errorMessage.append(line).append(System.lineSeparator());
            }
        } catch (IOException ignored) {}
        throw new IdpException(IdpErrorCode.LAUNCH_IDP_SERVER_FAILED,
                String.format("unknown exit code %d and error message: %s", exitCode, errorMessage));
    }
}
