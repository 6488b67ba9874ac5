/*
 * Returns the current process id, parsed from the runtime name before '@', falling back to the C
 * library's getpid when parsing fails or yields a negative number.
 */
package com.aliyun.akless.idprovider.utils;

import com.aliyun.akless.idprovider.daemon.clib.CLibrary;

import java.lang.management.ManagementFactory;

public class ProcUtil {
    public static long getPid() {
        try {
            String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
            long pid = Long.parseLong(runtimeName.split("@")[0]);
            if (pid < 0) {
                throw new RuntimeException(String.format("invalid pid %d", pid));
            }
            return pid;
        } catch (Exception e) {
            // Fall back to CLibrary.
            return CLibrary.LIBC.getpid();
        }
    }
}
