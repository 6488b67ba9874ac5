package com.aliyun.akless.idprovider.daemon.clib;

/**
 * libc constants for the OS the JVM runs on (Linux, otherwise macOS/BSD values).
 */
public class OSConstants {
    private static final boolean LINUX = System.getProperty("os.name").toLowerCase().contains("linux");

    public static final int O_RDONLY = 0;
    /**
     * Octal 0100 (64) on Linux, 0x200 (512) on macOS.
     */
    public static final int O_CREAT = LINUX ? 0100 : 0x200;

    public static final int LOCK_SH = 1;
    public static final int LOCK_EX = 2;
    public static final int LOCK_NB = 4;
    public static final int LOCK_UN = 8;

    /**
     * 11 on Linux and 35 on macOS; the flock retry predicate compares errno to this.
     */
    public static final int EWOULDBLOCK = LINUX ? 11 : 35;
}
