package com.aliyun.akless.credprovider.plugin.core.credmgr;

import com.aliyun.akless.credprovider.plugin.common.cred.AklessCredentials;
import com.aliyun.akless.credprovider.plugin.common.log.EventLogCode;
import com.aliyun.akless.credprovider.plugin.common.log.EventLogger;
import com.aliyun.akless.credprovider.plugin.common.utils.StackTraceUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one set of credentials and fetches them again once AklessCredentials.needsRefresh() says
 * so. A failed fetch returns null and keeps the cause for getLastError().
 */
public abstract class CredentialManager {
    private static final Logger log = LoggerFactory.getLogger(CredentialManager.class);

    protected AklessCredentials credentials;
    private Exception lastError;
    /** Who the credentials are for, sent with failure events; null when not known. */
    protected String source;

    /**
     * synchronized, so concurrent callers run at most one fetch at a time and share its result.
     */
    public synchronized AklessCredentials getCredentials() {
        if (credentials != null && !credentials.needsRefresh()) {
            return credentials;
        }
        try {
            credentials = fetchCredentials();
            lastError = null;
            return credentials;
        } catch (Exception e) {
            log.error("{} failed to get credentials: {}", getClass().getSimpleName(), e.getMessage());
            lastError = e;
            // Old credentials are dropped on failure, so callers get null rather than expired
            // ones, and the next call fetches again.
            credentials = null;
            // Every failed fetch sends one CredGenFailure event; source may be null.
            EventLogger.send(EventLogCode.CredGenFailure, source, StackTraceUtils.handleExceptionInfo(e));
            return null;
        }
    }

    public Exception getLastError() {
        return lastError;
    }

    protected abstract AklessCredentials fetchCredentials() throws Exception;
}
