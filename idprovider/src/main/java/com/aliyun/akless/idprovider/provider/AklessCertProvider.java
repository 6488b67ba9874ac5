/*
 * Supplies CA certificates for one named caller by delegating to the shared accessor proxy.
 * Construction first makes sure each caller name has had one blocking fetch with the first-fetch
 * timeout.
 */
package com.aliyun.akless.idprovider.provider;

import com.aliyun.akless.idprovider.errors.IdpException;
import com.aliyun.akless.idprovider.model.CaCerts;
import com.aliyun.akless.idprovider.utils.config.Config;

import java.util.HashSet;
import java.util.Set;

public class AklessCertProvider extends AklessCredentialProvider implements IAklessCertProvider {

    /**
     * Shared by every instance and guarded by locking on itself; holds the caller names whose
     * first fetch completed without throwing.
     */
    private static final Set<String> executed = new HashSet<>();
    protected final String caller;

    /**
     * @param caller 证书消费者名
     */
    public AklessCertProvider(String caller) {
        // Must be set before the check below, which keys on it; the superclass constructor has
        // already set accessorProxy.
        this.caller = caller;
        checkTokenRetrievalOnce();
    }

    @Override
    public CaCerts getCerts() throws IdpException {
        return accessorProxy.getCerts(caller);
    }

    @Override
    public CaCerts refreshCerts() throws IdpException {
        return accessorProxy.refreshCerts(caller);
    }

    /**
     * If the first fetch throws, the name is not recorded, so the next construction for that
     * caller tries again.
     */
    protected void checkTokenRetrievalOnce() throws IdpException {
        synchronized (executed) {
            if (!executed.contains(caller)) {
                accessorProxy.getCerts(caller, Config.GRPC_FIRST_GET_CREDENTIAL_TIMEOUT_MILLIS);
                executed.add(caller);
            }
        }
    }
}
