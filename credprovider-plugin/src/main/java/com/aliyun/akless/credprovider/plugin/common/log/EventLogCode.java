package com.aliyun.akless.credprovider.plugin.common.log;

/**
 * The events sent to the log service; the name is the event's topic.
 */
public enum EventLogCode {
    /**
     * Renaming a constant changes the topic and EventCode field of sent events.
     */
    CpInitSuccess,
    IdpInitFailure,
    CredGenFailure
}
