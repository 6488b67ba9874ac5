/*
 * Implements the accessor interface by calling a local gRPC secrets service over a Unix domain
 * socket. The constructor resolves the socket file through getSockFile, opens a UdsChannel that
 * must already be READY, and builds one blocking stub that every request method shares.
 * initEnvConfig reads app metadata once without retries and fills each missing field from
 * environment variables or network probes. The token and certificate methods build a request, send
 * it through the shared retryer with a per-attempt deadline, and turn a non-empty error field into
 * an exception. They log any failure and rethrow it after normalizing it.
 */
package com.aliyun.akless.idprovider.accessor;

import com.aliyun.akless.idprovider.accessor.config.RequestConfig;
import com.aliyun.akless.idprovider.enums.IdpHealthResult;
import com.aliyun.akless.idprovider.enums.IdpHealthStatus;
import com.aliyun.akless.idprovider.enums.NetworkType;
import com.aliyun.akless.idprovider.enums.TokenCredType;
import com.aliyun.akless.idprovider.errors.IdpErrorCode;
import com.aliyun.akless.idprovider.errors.IdpException;
import com.aliyun.akless.idprovider.model.CaCerts;
import com.aliyun.akless.idprovider.model.EnvConfig;
import com.aliyun.akless.idprovider.model.OIDCToken;
import com.aliyun.akless.idprovider.model.TokenFactor;
import com.aliyun.akless.idprovider.proto.secrets.SecretsGrpc;
import com.aliyun.akless.idprovider.proto.secrets.SecretsOuterClass;
import com.aliyun.akless.idprovider.shaded.com.github.rholder.retry.Retryer;
import com.aliyun.akless.idprovider.shaded.com.github.rholder.retry.RetryerBuilder;
import com.aliyun.akless.idprovider.shaded.com.github.rholder.retry.StopStrategies;
import com.aliyun.akless.idprovider.shaded.com.github.rholder.retry.WaitStrategies;
import com.aliyun.akless.idprovider.shaded.io.grpc.Status;
import com.aliyun.akless.idprovider.shaded.io.grpc.StatusRuntimeException;
import com.aliyun.akless.idprovider.utils.ExceptionUtil;
import com.aliyun.akless.idprovider.utils.NetUtil;
import com.aliyun.akless.idprovider.utils.StringUtil;
import com.aliyun.akless.idprovider.utils.config.Config;

import java.io.File;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one channel for its whole lifetime; nothing here reopens it after shutdown.
 */
public class SecretAccessor implements IAccessor {

    private static final Logger logger = LoggerFactory.getLogger(SecretAccessor.class);

    /**
     * Shared by all instances. It retries only a StatusRuntimeException whose code is UNAVAILABLE
     * or DEADLINE_EXCEEDED, and any other exception ends the call at once. Attempts stop once
     * GRPC_SVC_ACCESS_TIMEOUT_MILLIS has passed since the first try. Waits between attempts grow
     * exponentially from a 100 ms multiplier, capped at that same limit. Each attempt also carries
     * its own deadline from RequestConfig, so one slow attempt can use up most of the overall
     * budget.
     */
    private static final Retryer<Object> accessorRetryer = RetryerBuilder.newBuilder()
            .retryIfException(e -> e instanceof StatusRuntimeException && (((StatusRuntimeException)e).getStatus().getCode().equals(Status.Code.UNAVAILABLE) || ((StatusRuntimeException)e).getStatus().getCode().equals(Status.Code.DEADLINE_EXCEEDED)))
            .withStopStrategy(StopStrategies.stopAfterDelay(Config.GRPC_SVC_ACCESS_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS))
            .withWaitStrategy(WaitStrategies.exponentialWait(100, Config.GRPC_SVC_ACCESS_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS))
            .build();

    /**
     * Owns the underlying ManagedChannel; once shutdown closes it, the stub can no longer complete
     * calls.
     */
    private final UdsChannel channel;
    /**
     * Reused by every call. Each call derives a copy with its own deadline through
     * withDeadlineAfter, so the base stub never carries one.
     */
    private final SecretsGrpc.SecretsBlockingStub blockingStub;

    /**
     * Used when TRUSTED_PROVIDER_SOCKET_PATH is unset or cannot be read.
     */
    private static final String defaultSockPath = "/trusted-provider/trusted-provider.sock";

    /**
     * Formatted with the region id. If this host is reachable on port 443, initEnvConfig picks the
     * OXS network type.
     */
    private static final String authServerOxsRegionEndpoint = "app-idp-inner.%s.aliyuncs.com";
    /**
     * Probed only when the host above is unreachable; reachability on port 443 selects the VPC
     * network type.
     */
    private static final String stsVpcRegionEndpoint = "sts-vpc.%s.aliyuncs.com";

    /**
     * Fails with GRPC_SERVICE_NOT_READY before any channel work when the socket file is missing.
     * OkHttpChannel is tried first, and a NoClassDefFoundError or SocketException switches to
     * NettyNativeChannel. Any other exception from the first attempt becomes
     * CREATE_GRPC_CHANNEL_FAILED. An exception thrown by the Netty fallback inside the catch block
     * propagates unwrapped.
     */
    public SecretAccessor() throws Exception {
        File socketFile = getSockFile();
        UdsChannel udsChannel;
        try {
            udsChannel = new OkHttpChannel("trusted-provider", socketFile);
        } catch (NoClassDefFoundError | SocketException e) {
            logger.warn("failed to create grpc channel against trusted provider via junixsocket: {}", e.getMessage());
            // try netty
            udsChannel = new NettyNativeChannel("trusted-provider", socketFile);
        } catch (Exception e) {
            logger.warn("failed to create grpc channel: {}", e.getMessage());
            throw new IdpException(IdpErrorCode.CREATE_GRPC_CHANNEL_FAILED, e.getMessage());
        }
        this.channel = udsChannel;
        this.blockingStub = SecretsGrpc.newBlockingStub(this.channel.getChannel());

        logger.info("succeed to create secrets accessor with unix socket path {}", socketFile.getAbsolutePath());
    }

    /**
     * Service metadata wins, and empty fields fall back one by one. Region, app name, group and
     * env come from environment variables, and each throws INIT_ENV_CONFIG_FAILED if still empty.
     * Network type comes from endpoint probes. Cloud type and base domain have no fallback and
     * keep the Config defaults. The namespace in the result is always
     * Config.DEFAULT_ENV_NAMESPACE.
     */
    @Override
    public EnvConfig initEnvConfig(RequestConfig reqConfig, String regionId, String namespace, String appName, String appGroup, String appEnv, String bootstrapToken) throws Exception {
        String effectiveRegionId = "",
            effectiveAppName = "",
            effectiveAppGroup = "",
            effectiveAppEnv = "",
            networkType = "";
        String effectiveCloudType = Config.DEFAULT_CLOUD_TYPE, effectiveBaseDomain = Config.DEFAULT_BASE_DOMAIN;
        try {
            SecretsOuterClass.GetAppMetaInfoRequest request = SecretsOuterClass.GetAppMetaInfoRequest.newBuilder().build();
            // Single attempt with the caller's deadline and no retryer. Any failure, including an
            // error string turned into an exception below, is only logged so the environment
            // fallbacks can take over.
            SecretsOuterClass.GetAppMetaInfoResponse response = blockingStub.withDeadlineAfter(reqConfig.getTimeoutMillis(), TimeUnit.MILLISECONDS).getAppMetaInfo(request);
            if (!response.getError().isEmpty()) {
                throw new RuntimeException(response.getError());
            }
            // Strips a trailing -oxs: a region reported as region-a-oxs becomes region-a, which
            // the endpoint templates below then use.
            effectiveRegionId = trimRegionId(response.getRegion());
            effectiveAppName = response.getName();
            effectiveAppGroup = response.getGroup();
            effectiveAppEnv = response.getEnv();
            networkType = response.getNetwork();
            // An empty cloud type or base domain keeps the Config default set above.
            effectiveCloudType = StringUtil.isEmpty(response.getCloudType()) ? effectiveCloudType: response.getCloudType();
            effectiveBaseDomain = StringUtil.isEmpty(response.getBaseDomain()) ? effectiveBaseDomain: response.getBaseDomain();

        } catch (Exception e) {
            logger.warn("failed to get required configs from trusted provider: {}", e.getMessage());
        }

        if (StringUtil.isEmpty(effectiveRegionId)) {
            String envVar = "TRUSTED_PROVIDER_REGION";
            effectiveRegionId = System.getenv(envVar);
            if (StringUtil.isEmpty(effectiveRegionId)) {
                throw new IdpException(IdpErrorCode.INIT_ENV_CONFIG_FAILED, String.format("region id not found in env variable %s", envVar));
            }
            // Trimmed the same way as the service value, so both sources yield the same region id.
            effectiveRegionId = trimRegionId(effectiveRegionId);
        }

        if (StringUtil.isEmpty(effectiveAppName)) {
            String envVar = "SIGMA_APP_NAME";
            effectiveAppName = System.getenv(envVar);
            if (StringUtil.isEmpty(effectiveAppName)) {
                throw new IdpException(IdpErrorCode.INIT_ENV_CONFIG_FAILED, String.format("app name not found in env variable %s", envVar));
            }
        }

        if (StringUtil.isEmpty(effectiveAppGroup)) {
            String envVar = "SIGMA_APP_GROUP";
            effectiveAppGroup = System.getenv(envVar);
            if (StringUtil.isEmpty(effectiveAppGroup)) {
                throw new IdpException(IdpErrorCode.INIT_ENV_CONFIG_FAILED, String.format("app group not found in env variable %s", envVar));
            }
        }

        if (StringUtil.isEmpty(effectiveAppEnv)) {
            String envVar = "SIGMA_APP_STAGE";
            effectiveAppEnv = System.getenv(envVar);
            if (StringUtil.isEmpty(effectiveAppEnv)) {
                throw new IdpException(IdpErrorCode.INIT_ENV_CONFIG_FAILED, String.format("app env not found in env variable %s", envVar));
            }
        }

        // Probe order matters: the OXS endpoint is checked before the VPC one, so a host that
        // reaches both is classed as OXS.
        if (StringUtil.isEmpty(networkType)) {
            if (NetUtil.checkUrlReachable(String.format(authServerOxsRegionEndpoint, effectiveRegionId), 443)) {
                networkType = NetworkType.ALIYUN_NET_OXS.getType();
            } else if (NetUtil.checkUrlReachable(String.format(stsVpcRegionEndpoint, effectiveRegionId), 443)) {
                networkType = NetworkType.ALIYUN_NET_VPC.getType();
            } else {
                throw new IdpException(IdpErrorCode.INIT_ENV_CONFIG_FAILED, "failed to retrieve network type with all possible detection methods");
            }
        }

        String hostName;
        try {
            // A resolution failure is not fatal; the literal fallback is recorded instead.
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            hostName = "unknown host";
        }


        return new EnvConfig(effectiveRegionId, networkType, effectiveAppName, effectiveAppGroup, effectiveAppEnv, hostName, Config.DEFAULT_ENV_NAMESPACE, effectiveCloudType, effectiveBaseDomain);
    }

    /**
     * Sends forceRefresh=false; refreshIDToken is the same call with forceRefresh=true.
     */
    @Override
    public OIDCToken getIDToken(RequestConfig reqConfig, TokenFactor factor) throws Exception {
        return getIDTokenInternal(reqConfig, factor, false);
    }

    @Override
    public OIDCToken refreshIDToken(RequestConfig reqConfig, TokenFactor factor) throws Exception {
        return getIDTokenInternal(reqConfig, factor,true);
    }

    @Override
    public OIDCToken getIDTokenOnBehalf(RequestConfig reqConfig, TokenCredType sourceCredentialType, String sourceCredential, TokenFactor factor, boolean forceRefresh) throws Exception {
        SecretsOuterClass.SourceCredentialType credType;
        try {
            // Maps the local type to the proto enum by numeric code, so both enums must use the
            // same codes. An IllegalArgumentException from the lookup is reported as ILLEGAL_PARAM
            // naming the type.
            credType = SecretsOuterClass.SourceCredentialType.forNumber(sourceCredentialType.getCode());
        } catch (IllegalArgumentException e) {
            throw new IdpException(IdpErrorCode.ILLEGAL_PARAM, String.format("unsupported credential type %s", sourceCredentialType.getType()));
        }

        try {
            // construct grpc request
            SecretsOuterClass.GetIDTokenOnBehalfRequest.Builder requestBuilder = SecretsOuterClass.GetIDTokenOnBehalfRequest.newBuilder()
                    .setSourceCredentialType(credType)
                    .setSourceCredential(sourceCredential)
                    .setTargetService(factor.getTargetService())
                    .setForceRefresh(forceRefresh);

            // The request is rebuilt from the builder on each attempt. The cast holds because the
            // lambda returns the stub's GetIDTokenResponse.
            SecretsOuterClass.GetIDTokenResponse response = (SecretsOuterClass.GetIDTokenResponse)accessorRetryer.call(
                    () -> blockingStub.withDeadlineAfter(reqConfig.getTimeoutMillis(), TimeUnit.MILLISECONDS).getIDTokenOnBehalf(requestBuilder.build())
            );
            // The retryer has already returned here, so a service-side error string is never
            // retried; it goes straight to the catch below.
            if (!response.getError().isEmpty()) {
                throw new RuntimeException(response.getError());
            }
            return new OIDCToken(response.getToken());
        } catch (Exception e) {
            // The caller receives whatever normalizeRetryException returns, so retryer wrappers
            // are handled there rather than in each method.
            Exception normalizedException = ExceptionUtil.normalizeRetryException(e);
            logger.error("failed to get idtoken on behalf: {}", normalizedException.getMessage());
            throw normalizedException;
        }
    }

    /**
     * Requests a token as another application identified by namespace, name, group and env. The
     * target service comes from factor, and no sign algorithm is sent.
     */
    @Override
    public OIDCToken getIDTokenOnAssumptionForApp(RequestConfig reqConfig, String sourceNamespace, String sourceAppName, String sourceAppGroup, String sourceAppEnv, TokenFactor factor, boolean forceRefresh) throws Exception {
        try {
            SecretsOuterClass.GetIDTokenOnAssumptionRequest.Builder requestBuilder = SecretsOuterClass.GetIDTokenOnAssumptionRequest.newBuilder()
                    .setSourceNamespace(sourceNamespace)
                    .setSourceAppName(sourceAppName)
                    .setSourceAppGroup(sourceAppGroup)
                    .setSourceAppEnv(sourceAppEnv)
                    .setTargetService(factor.getTargetService())
                    .setForceRefresh(forceRefresh);

            SecretsOuterClass.GetIDTokenResponse response = (SecretsOuterClass.GetIDTokenResponse)accessorRetryer.call(
                    () -> blockingStub.withDeadlineAfter(reqConfig.getTimeoutMillis(), TimeUnit.MILLISECONDS).getIDTokenOnAssumption(requestBuilder.build())
            );
            if (!response.getError().isEmpty()) {
                throw new RuntimeException(response.getError());
            }
            return new OIDCToken(response.getToken());
        } catch (Exception e) {
            Exception normalizedException = ExceptionUtil.normalizeRetryException(e);
            logger.error("failed to get idtoken on assumption for application: {}", normalizedException.getMessage());
            throw normalizedException;
        }
    }

    /**
     * Same flow as the application variant, but the source identity is a single employee id. No
     * sign algorithm is sent.
     */
    @Override
    public OIDCToken getIDTokenOnAssumptionForEmp(RequestConfig reqConfig, String empId, TokenFactor factor, boolean forceRefresh) throws Exception {
        try {
            SecretsOuterClass.GetIDTokenOnAssumptionForEmpRequest.Builder requestBuilder = SecretsOuterClass.GetIDTokenOnAssumptionForEmpRequest.newBuilder()
                    .setEmpId(empId)
                    .setTargetService(factor.getTargetService())
                    .setForceRefresh(forceRefresh);

            SecretsOuterClass.GetIDTokenResponse response = (SecretsOuterClass.GetIDTokenResponse)accessorRetryer.call(
                    () -> blockingStub.withDeadlineAfter(reqConfig.getTimeoutMillis(), TimeUnit.MILLISECONDS).getIDTokenOnAssumptionForEmp(requestBuilder.build())
            );
            if (!response.getError().isEmpty()) {
                throw new RuntimeException(response.getError());
            }
            return new OIDCToken(response.getToken());
        } catch (Exception e) {
            Exception normalizedException = ExceptionUtil.normalizeRetryException(e);
            logger.error("failed to get idtoken on assumption for employee: {}", normalizedException.getMessage());
            throw normalizedException;
        }
    }

    /**
     * Returns the key certificate chain, private key and trusted certificates as byte arrays
     * copied out of the response ByteStrings.
     */
    @Override
    public CaCerts getCerts(RequestConfig reqConfig, String caller, boolean forceRefresh) throws Exception {
        try {
            SecretsOuterClass.GetCertsRequest.Builder requestBuilder = SecretsOuterClass.GetCertsRequest.newBuilder()
                    .setCaller(caller)
                    .setForceRefresh(forceRefresh);

            SecretsOuterClass.GetCertsResponse response = (SecretsOuterClass.GetCertsResponse)accessorRetryer.call(
                    () -> blockingStub.withDeadlineAfter(reqConfig.getTimeoutMillis(), TimeUnit.MILLISECONDS).getCerts(requestBuilder.build())
            );
            if (!response.getError().isEmpty()) {
                throw new RuntimeException(response.getError());
            }
            return new CaCerts(
                    response.getKeyCertChain().toByteArray(),
                    response.getPrivateKey().toByteArray(),
                    response.getTrustedCerts().toByteArray()
            );
        } catch (Exception e) {
            Exception normalizedException = ExceptionUtil.normalizeRetryException(e);
            logger.error("failed to get certs: {}", normalizedException.getMessage());
            throw normalizedException;
        }
    }

    /**
     * Shared path for getIDToken and refreshIDToken. Unlike the other token methods, it sends
     * factor's sign algorithm, mapped by numeric code. It builds the request once and reuses it on
     * every attempt.
     */
    private OIDCToken getIDTokenInternal(RequestConfig reqConfig, TokenFactor factor, boolean forceRefresh) throws Exception {
        SecretsOuterClass.SignAlgorithm alg;
        try {
            alg = SecretsOuterClass.SignAlgorithm.forNumber(factor.getSignAlg().getCode());
        } catch (IllegalArgumentException ignored) {
            throw new IdpException(IdpErrorCode.ILLEGAL_PARAM, String.format("unsupported sign algorithm %s", factor.getSignAlg().getAlg()));
        }

        try {
            // construct grpc request
            SecretsOuterClass.GetIDTokenRequest request = SecretsOuterClass.GetIDTokenRequest.newBuilder()
                    .setSignAlgorithm(alg)
                    .setTargetService(factor.getTargetService())
                    .setForceRefresh(forceRefresh)
                    .build();

            SecretsOuterClass.GetIDTokenResponse response = (SecretsOuterClass.GetIDTokenResponse)accessorRetryer.call(
                    () -> blockingStub.withDeadlineAfter(reqConfig.getTimeoutMillis(), TimeUnit.MILLISECONDS).getIDToken(request)
            );
            if (!response.getError().isEmpty()) {
                throw new RuntimeException(response.getError());
            }
            return new OIDCToken(response.getToken());
        } catch (Exception e) {
            Exception normalizedException = ExceptionUtil.normalizeRetryException(e);
            logger.error("failed to get token with force refresh {}: {}", forceRefresh ? "enabled": "disabled", normalizedException.getMessage());
            throw normalizedException;
        }
    }

    /**
     * Always reports up-to-date without contacting the service; reConn is not consulted.
     */
    @Override
    public IdpHealthResult checkHealth(boolean reConn) {
        return new IdpHealthResult(IdpHealthStatus.IDP_UP_TO_DATE, "up-to-date");
    }

    /**
     * Always throws UNSUPPORTED_METHOD, so interface callers must expect this exception from this
     * accessor.
     */
    @Override
    public void exitPeer() throws Exception {
        throw new IdpException(IdpErrorCode.UNSUPPORTED_METHOD, "exitPeer not supported by trusted provider");
    }

    /**
     * Closes the channel, after which the RPC methods here can no longer reach the service.
     */
    @Override
    public void shutdown() {
        if (channel != null) {
            channel.shutdown();
        }
    }

    /**
     * Used by the constructor and by checkSockFile. The environment variable overrides the default
     * path when set, and a SecurityException while reading it falls back to the default. Only
     * existence is checked, not whether the path is a socket; a missing file throws
     * GRPC_SERVICE_NOT_READY.
     */
    public static File getSockFile() throws IdpException {
        String sockPath = null;
        try {
            String envSockPath =  System.getenv("TRUSTED_PROVIDER_SOCKET_PATH");
            sockPath = envSockPath == null ? defaultSockPath: envSockPath;
        } catch (SecurityException ex) {
            sockPath = defaultSockPath;
        }

        File socketFile = new File(sockPath);
        if (!socketFile.exists()) {
            throw new IdpException(IdpErrorCode.GRPC_SERVICE_NOT_READY, "trusted-provider", String.format("no available unix socket found on %s", sockPath));
        }
        return socketFile;
    }

    /**
     * Boolean probe over getSockFile: true only when the resolved path exists, and any exception
     * yields false.
     */
    public static boolean checkSockFile() {
        try {
            getSockFile();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Removes one trailing -oxs and returns other values unchanged. Both callers pass non-empty
     * strings; a null would throw.
     */
    private static String trimRegionId(String rawRegionId) {
        final String suffix = "-oxs";
        return rawRegionId.endsWith(suffix) ? rawRegionId.substring(0, rawRegionId.length() - suffix.length()): rawRegionId;
    }

}
