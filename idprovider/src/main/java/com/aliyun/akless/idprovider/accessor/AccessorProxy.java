/*
 * Gives the process one shared entry point to the identity provider. It is a lazily created
 * singleton that uses SecretAccessor when SecretAccessor.checkSockFile() returns true and
 * IdpAccessor otherwise, and it forwards the token, certificate, health and lifecycle calls to
 * that accessor. Plain ID tokens and CA certs are read through two CredentialCache instances whose
 * loaders call the same accessor. The refresh methods call the accessor directly and then
 * overwrite the cached entry. The other token kinds are forwarded uncached, and failures pass
 * through buildException so callers get an IdpException carrying an error code for the operation.
 */
package com.aliyun.akless.idprovider.accessor;

import com.aliyun.akless.idprovider.accessor.config.RequestConfig;
import com.aliyun.akless.idprovider.enums.IdpHealthResult;
import com.aliyun.akless.idprovider.enums.TokenCredType;
import com.aliyun.akless.idprovider.errors.IdpErrorCode;
import com.aliyun.akless.idprovider.errors.IdpException;
import com.aliyun.akless.idprovider.model.CaCerts;
import com.aliyun.akless.idprovider.model.EnvConfig;
import com.aliyun.akless.idprovider.model.OIDCToken;
import com.aliyun.akless.idprovider.model.TokenFactor;
import com.aliyun.akless.idprovider.shaded.com.github.rholder.retry.RetryException;
import com.aliyun.akless.idprovider.shaded.io.grpc.StatusRuntimeException;
import com.aliyun.akless.idprovider.utils.ExceptionUtil;
import com.aliyun.akless.idprovider.utils.config.Config;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessorProxy {

    private static final Logger logger = LoggerFactory.getLogger(AccessorProxy.class);

    /**
     * Volatile, and written only under the class lock, so the unsynchronized first check in
     * getAccessor sees a fully constructed proxy.
     */
    private static volatile AccessorProxy defaultAccessorProxy = null;

    private final IAccessor internalAccessor;

    private final CredentialCache<TokenFactor, OIDCToken> tokenCache;

    private final CredentialCache<String, CaCerts> certCache;

    /**
     * The outer check avoids locking once the proxy exists. The inner check stops two racing
     * threads from each building a proxy and registering a second shutdown hook. If the
     * constructor throws, the field stays null and the next call tries again.
     */
    public static AccessorProxy getAccessor() throws IdpException {
        if (initRequired()) {
            synchronized (AccessorProxy.class) {
                if (initRequired()) {
                    defaultAccessorProxy = new AccessorProxy();
                    logger.debug("succeed to create a new accessor proxy");
                    // Registered only by the call that created the proxy, so the accessor is shut
                    // down once at JVM exit.
                    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                        defaultAccessorProxy.shutdown();
                    }));
                }
            }
        }
        return defaultAccessorProxy;
    }

    private AccessorProxy() {
        try {
            this.internalAccessor = (inPod() ? new SecretAccessor() : new IdpAccessor());
            // These loaders run on a cache miss in get and also on the cache's timed reload.
            // BiFunction cannot throw checked exceptions, so failures are wrapped in
            // RuntimeException. That wrapper matches none of the specific types in buildException,
            // so it ends up under the caller's error code.
            this.tokenCache = new CredentialCache<>("idtoken", (tokenFactor, timeoutMs) -> {
                try {
                    return this.internalAccessor.getIDToken(new RequestConfig(timeoutMs), tokenFactor);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            this.certCache = new CredentialCache<>("cert", (caller, timeoutMs) -> {
                try {
                    return this.internalAccessor.getCerts(new RequestConfig(timeoutMs), caller, false);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            // The IdpException is thrown here without a throws clause, so it is unchecked and
            // escapes getAccessor to the first caller.
            throw buildException(e, IdpErrorCode.CREATE_GRPC_ACCESSOR_FAILED, e.getMessage());
        }
    }

    private static boolean initRequired() {
        return defaultAccessorProxy == null;
    }

    public static boolean inPod() {
        return SecretAccessor.checkSockFile();
    }

    public EnvConfig initEnvConfig(String regionId, String namespace, String appName, String appGroup, String appEnv, String bootstrapToken) throws IdpException {
        return initEnvConfig(regionId, namespace, appName, appGroup, appEnv, bootstrapToken, Config.INIT_ENV_TIMEOUT_MILLIS);
    }

    public EnvConfig initEnvConfig(String regionId, String namespace, String appName, String appGroup, String appEnv, String bootstrapToken, long timeoutMillis) throws IdpException {
        try {
            return this.internalAccessor.initEnvConfig(new RequestConfig(timeoutMillis), regionId, namespace, appName, appGroup, appEnv, bootstrapToken);
        } catch (Exception e) {
            throw buildException(e, IdpErrorCode.INIT_ENV_CONFIG_FAILED, e.getMessage());
        }
    }

    public OIDCToken getIDToken(TokenFactor factor) throws IdpException {
        return getIDToken(factor, Config.GRPC_SVC_ACCESS_TIMEOUT_MILLIS);
    }

    /**
     * A hit returns the stored token without contacting the accessor, so freshness depends on the
     * cache's timed reload or on refreshIDToken. Only a miss uses timeoutMillis; the timed reload
     * uses the cache's own timeout.
     */
    public OIDCToken getIDToken(TokenFactor factor, long timeoutMillis) throws IdpException {
        try {
            return this.tokenCache.get(factor, timeoutMillis);
        } catch (Exception e) {
            throw buildException(e, IdpErrorCode.RETRIEVE_TOKEN_FAILED, factor.getSignAlg(), factor.getTargetService(), e.getMessage());
        }
    }

    public OIDCToken refreshIDToken(TokenFactor factor) throws IdpException {
        return refreshIDToken(factor, Config.GRPC_SVC_ACCESS_TIMEOUT_MILLIS);
    }

    /**
     * Skips the cache lookup, then stores the new token under the same factor so later getIDToken
     * calls return it. If the accessor throws, the cached entry is left as it was.
     */
    public OIDCToken refreshIDToken(TokenFactor factor, long timeoutMillis) throws IdpException {
        try {
            logger.info("start to refresh idtoken against signing algorithm {} and target service {}", factor.getSignAlg(), factor.getTargetService());
            OIDCToken oidcToken = this.internalAccessor.refreshIDToken(new RequestConfig(timeoutMillis), factor);
            this.tokenCache.put(factor, oidcToken);
            return oidcToken;
        } catch (Exception e) {
            throw buildException(e, IdpErrorCode.REFRESH_TOKEN_FAILED, factor.getSignAlg(), factor.getTargetService(), e.getMessage());
        }
    }

    public OIDCToken getIDTokenOnBehalf(TokenCredType sourceCredentialType, String sourceCredential, TokenFactor factor, boolean forceRefresh) throws IdpException {
        return getIDTokenOnBehalf(sourceCredentialType, sourceCredential, factor, forceRefresh, Config.GRPC_SVC_ACCESS_TIMEOUT_MILLIS);
    }

    /**
     * Not cached here: every call reaches the accessor, and forceRefresh is passed through for the
     * accessor to act on. The two assumption methods below work the same way.
     */
    public OIDCToken getIDTokenOnBehalf(TokenCredType sourceCredentialType, String sourceCredential, TokenFactor factor, boolean forceRefresh, long timeoutMillis) throws IdpException {
        try {
            logger.info("start to get idtoken on behalf against credential type {} and target service {}", sourceCredentialType.getType(), factor.getTargetService());
            return this.internalAccessor.getIDTokenOnBehalf(new RequestConfig(timeoutMillis), sourceCredentialType, sourceCredential, factor, forceRefresh);
        } catch (Exception e) {
            throw buildException(e, IdpErrorCode.GET_TOKEN_ON_BEHALF_FAILED, factor.getTargetService(), e.getMessage());
        }
    }

    public OIDCToken getIDTokenOnAssumptionForApp(String sourceNamespace, String sourceAppName, String sourceAppGroup, String sourceAppEnv, TokenFactor factor, boolean forceRefresh) throws IdpException {
        return getIDTokenOnAssumptionForApp(sourceNamespace, sourceAppName, sourceAppGroup, sourceAppEnv, factor, forceRefresh, Config.GRPC_SVC_ACCESS_TIMEOUT_MILLIS);
    }

    public OIDCToken getIDTokenOnAssumptionForApp(String sourceNamespace, String sourceAppName, String sourceAppGroup, String sourceAppEnv, TokenFactor factor, boolean forceRefresh, long timeoutMillis) throws IdpException {
        try {
            logger.info("start to get idtoken on assumption for application against source namespace {}, source app name {}, source app group {}, source app env {} and target service {}", sourceNamespace, sourceAppName, sourceAppGroup, sourceAppEnv, factor.getTargetService());
            return this.internalAccessor.getIDTokenOnAssumptionForApp(new RequestConfig(timeoutMillis), sourceNamespace, sourceAppName, sourceAppGroup, sourceAppEnv, factor, forceRefresh);
        } catch (Exception e) {
            throw buildException(e, IdpErrorCode.GET_TOKEN_ON_ASSUMPTION_FOR_APP_FAILED, sourceNamespace, sourceAppName, sourceAppGroup, sourceAppEnv, factor.getTargetService(), e.getMessage());
        }
    }

    public OIDCToken getIDTokenOnAssumptionForEmp(String empId, TokenFactor factor, boolean forceRefresh) throws IdpException {
        return getIDTokenOnAssumptionForEmp(empId, factor, forceRefresh, Config.GRPC_SVC_ACCESS_TIMEOUT_MILLIS);
    }

    public OIDCToken getIDTokenOnAssumptionForEmp(String empId, TokenFactor factor, boolean forceRefresh, long timeoutMillis) throws IdpException {
        try {
            logger.info("start to get idtoken on assumption for employee against employee id {} and target service {}", empId, factor.getTargetService());
            return this.internalAccessor.getIDTokenOnAssumptionForEmp(new RequestConfig(timeoutMillis), empId, factor, forceRefresh);
        } catch (Exception e) {
            throw buildException(e, IdpErrorCode.GET_TOKEN_ON_ASSUMPTION_FOR_EMP_FAILED, empId, factor.getTargetService(), e.getMessage());
        }
    }

    /**
     * Not wrapped, so whatever the accessor returns or throws reaches the caller unchanged;
     * shutdown below behaves the same.
     */
    public IdpHealthResult checkHealth(boolean reConn) {
        return this.internalAccessor.checkHealth(reConn);
    }

    public void exitPeer() {
        try {
            this.internalAccessor.exitPeer();
        } catch (Exception e) {
            throw buildException(e, IdpErrorCode.EXIT_PEER_SERVER_FAILED, e.getMessage());
        }
    }

    public void shutdown() {
        this.internalAccessor.shutdown();
    }

    public CaCerts getCerts(String caller) throws IdpException {
        return getCerts(caller, Config.GRPC_CERTS_ACCESS_TIMEOUT_MILLIS);
    }

    public CaCerts getCerts(String caller, long timeoutMillis) throws IdpException {
        try {
            return this.certCache.get(caller, timeoutMillis);
        } catch (Exception e) {
            throw buildException(e, IdpErrorCode.RETRIEVE_CACERTS_FAILED, e.getMessage());
        }
    }

    public CaCerts refreshCerts(String caller) throws IdpException {
        // Uses a fixed 5000 ms timeout, while getCerts defaults to the Config value.
        return refreshCerts(caller, 5000L);
    }

    /**
     * Calls the accessor's getCerts with forceRefresh true instead of reading the cache, then
     * replaces the cached certs for this caller.
     */
    public CaCerts refreshCerts(String caller, long timeoutMillis) throws IdpException {
        try {
            logger.info("start to refresh ca certs");
            CaCerts certs = this.internalAccessor.getCerts(new RequestConfig(timeoutMillis), caller, true);
            this.certCache.put(caller, certs);
            return certs;
        } catch (Exception e) {
            throw buildException(e, IdpErrorCode.REFRESH_CACERTS_FAILED, e.getMessage());
        }
    }

    /**
     * An existing IdpException keeps its own code, and args are dropped. gRPC status failures and
     * ExecutionException get the operation's code. A RetryException becomes
     * GRPC_SERVICE_UNRESPONSIVE with the normalized message. Anything else gets the operation's
     * code, including the RuntimeException wrappers from the cache loaders.
     */
    private static IdpException buildException(Exception e, IdpErrorCode code, Object... args) {
        if (e instanceof IdpException) {
            return (IdpException) e;
        }
        if ((e instanceof StatusRuntimeException) || (e instanceof ExecutionException)) {
            return new IdpException(code, args);
        }
        if (e instanceof RetryException) {
            return new IdpException(IdpErrorCode.GRPC_SERVICE_UNRESPONSIVE, ExceptionUtil.normalizeRetryException(e).getMessage());
        }
        return new IdpException(code, args);
    }
}
