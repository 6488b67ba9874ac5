package com.aliyun.akless.idprovider.daemon.clib;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * The libc calls the Unix launcher makes, through JNA. errno is read with Native.getLastError().
 */
public interface CLibrary extends Library {
    /**
     * Loaded when CLibrary is first initialized; a missing libc fails that initialization.
     */
    CLibrary LIBC = Native.load("c", CLibrary.class);

    int getpid();

    /**
     * Argument and environment arrays are passed NULL-terminated; fileActions and attrp may be null.
     */
    int posix_spawn(int[] pid, String path, Pointer fileActions, Pointer attrp, String[] argv, String[] envp);

    int waitpid(int pid, int[] status, int options);

    String strerror(int errnum);

    /**
     * open(2) is variadic: the mode is passed as a variadic argument.
     */
    int open(String path, int flags, Object... mode);

    int flock(int fd, int operation);

    int close(int fd);

    /**
     * The low 7 bits hold the terminating signal, and zero means a normal exit, e.g. status
     * 0x0300.
     */
    static boolean WIFEXITED(int status) {
        return (status & 0x7f) == 0;
    }

    /**
     * The exit code is bits 8 to 15: 0x0300 gives 3.
     */
    static int WEXITSTATUS(int status) {
        return (status >> 8) & 0xff;
    }
}
