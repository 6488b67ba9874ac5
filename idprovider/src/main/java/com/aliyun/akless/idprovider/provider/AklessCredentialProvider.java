/*
 * Base for the providers: each construction keeps the daemon monitor alive, then takes the
 * accessor that subclasses call.
 */
package com.aliyun.akless.idprovider.provider;

import com.aliyun.akless.idprovider.accessor.AccessorProxy;
import com.aliyun.akless.idprovider.daemon.IdpDaemonMonitor;

public class AklessCredentialProvider {

    protected final AccessorProxy accessorProxy;

    public AklessCredentialProvider() {
        IdpDaemonMonitor.keepMonitorAlive();
        accessorProxy = AccessorProxy.getAccessor();
    }
}
