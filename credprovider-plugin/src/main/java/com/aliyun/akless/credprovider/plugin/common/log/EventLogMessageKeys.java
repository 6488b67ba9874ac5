/*
 * Field names for an event entry; getValue gives each constant's name unchanged.
 */
package com.aliyun.akless.credprovider.plugin.common.log;

/**
 * Field names of an event.
 */
public enum EventLogMessageKeys {
    EventCode,
    Source,
    StartupTime,
    ErrorType,
    ErrorMessage,
    StackTrace;

    public String getValue() {
        return name();
    }
}
