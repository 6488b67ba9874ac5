/*
 * Holds one mutable request timeout in milliseconds, given at construction and changeable through
 * its setter.
 */
package com.aliyun.akless.idprovider.accessor.config;

public class RequestConfig {

    long timeoutMillis;

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public RequestConfig(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }
}
