/*
 * Builds the item map that CredentialManager passes to EventLogger.send after a failed fetch: the
 * error's class name, its message and its printed stack trace.
 */
package com.aliyun.akless.credprovider.plugin.common.utils;

import com.aliyun.akless.credprovider.plugin.common.log.EventLogMessageKeys;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns an error into event fields: its type, message and stack trace (cut to a few KB).
 */
public class StackTraceUtils {
    private static final int MAX_TRACE_LENGTH = 4000;

    public static Map<String, Object> handleExceptionInfo(Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        Map<String, Object> info = new HashMap<>();
        info.put(EventLogMessageKeys.ErrorType.getValue(), e.getClass().getName());
        info.put(EventLogMessageKeys.ErrorMessage.getValue(), e.getMessage());
        // The printed trace is cut to its first 4000 characters. Math.min keeps a shorter trace
        // whole, which stops substring from going past its end.
        info.put(EventLogMessageKeys.StackTrace.getValue(), trace.toString().substring(0, Math.min(MAX_TRACE_LENGTH, trace.getBuffer().length())));
        return info;
    }
}
