/*
 * Client for a local identity-provider service reached over gRPC on a Unix domain socket: it finds
 * the socket file, opens one channel, and makes blocking calls for environment config, OIDC
 * tokens, certificates, health checks and server exit. Service calls go through a shared retryer
 * that repeats only UNAVAILABLE and DEADLINE_EXCEEDED failures until a total time limit, and each
 * attempt gets its own deadline. The env config returned by initEnvConfig is cached and attached
 * to later token and cert requests. A server error whose message contains MismatchParam can drop
 * that cache. Tokens from getIDToken and refreshIDToken are cached per factor and are the fallback
 * when getIDToken fails.
 */
package com.aliyun.akless.idprovider.accessor;

import com.aliyun.akless.idprovider.accessor.config.RequestConfig;
import com.aliyun.akless.idprovider.enums.IdpHealthResult;
import com.aliyun.akless.idprovider.enums.IdpHealthStatus;
import com.aliyun.akless.idprovider.enums.TokenCredType;
import com.aliyun.akless.idprovider.errors.IdpErrorCode;
import com.aliyun.akless.idprovider.errors.IdpException;
import com.aliyun.akless.idprovider.model.CaCerts;
import com.aliyun.akless.idprovider.model.EnvConfig;
import com.aliyun.akless.idprovider.model.OIDCToken;
import com.aliyun.akless.idprovider.model.TokenFactor;
import com.aliyun.akless.idprovider.proto.idprovider.ControllerServiceGrpc;
import com.aliyun.akless.idprovider.proto.idprovider.IdpServiceGrpc;
import com.aliyun.akless.idprovider.proto.idprovider.Idprovider;
import com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0;
import com.aliyun.akless.idprovider.shaded.com.github.rholder.retry.Retryer;
import com.aliyun.akless.idprovider.shaded.com.github.rholder.retry.RetryerBuilder;
import com.aliyun.akless.idprovider.shaded.com.github.rholder.retry.StopStrategies;
import com.aliyun.akless.idprovider.shaded.com.github.rholder.retry.WaitStrategies;
import com.aliyun.akless.idprovider.shaded.io.grpc.ConnectivityState;
import com.aliyun.akless.idprovider.shaded.io.grpc.Status;
import com.aliyun.akless.idprovider.shaded.io.grpc.StatusRuntimeException;
import com.aliyun.akless.idprovider.utils.ExceptionUtil;
import com.aliyun.akless.idprovider.utils.FileUtil;
import com.aliyun.akless.idprovider.utils.JwtUtil;
import com.aliyun.akless.idprovider.utils.ProcUtil;
import com.aliyun.akless.idprovider.utils.config.Config;

import java.io.File;
import java.net.SocketException;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdpAccessor implements IAccessor {
    private static final Logger logger = LoggerFactory.getLogger(IdpAccessor.class);
    /**
     * Retries a call only when it throws a StatusRuntimeException with UNAVAILABLE or
     * DEADLINE_EXCEEDED. Any other exception ends the call at once, and the retryer wraps it in an
     * ExecutionException. Attempts stop once GRPC_SVC_ACCESS_TIMEOUT_MILLIS has passed since the
     * first one, and the retryer then throws a RetryException. The pause between attempts grows
     * exponentially from a 100 ms multiplier and is capped at that same limit.
     */
    private static final Retryer<Object> svcAccessorRetryer = RetryerBuilder.newBuilder()
        .retryIfException(th -> th instanceof StatusRuntimeException &&
            (((StatusRuntimeException) th).getStatus().getCode().equals(Status.Code.UNAVAILABLE)
                || ((StatusRuntimeException) th).getStatus().getCode().equals(Status.Code.DEADLINE_EXCEEDED)))
        .withStopStrategy(StopStrategies.stopAfterDelay(Config.GRPC_SVC_ACCESS_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS))
        .withWaitStrategy(WaitStrategies.exponentialWait(100, Config.GRPC_SVC_ACCESS_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS))
        .build();
    /**
     * Polls the channel state every 100 ms for as long as it is READY, so a call returns once the
     * connection has left READY. exitPeer uses it after the exit request to wait for the server to
     * drop the connection. If the state is still READY after GRPC_EXIT_TIMEOUT_MILLIS, the retryer
     * gives up with a RetryException.
     */
    private static final Retryer<ConnectivityState> channelStateChecker = RetryerBuilder.<ConnectivityState>newBuilder()
        .retryIfResult(result -> result == ConnectivityState.READY)
        .withStopStrategy(StopStrategies.stopAfterDelay(Config.GRPC_EXIT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS))
        .withWaitStrategy(WaitStrategies.fixedWait(100, TimeUnit.MILLISECONDS))
        .build();

    /**
     * Resolved once in the constructor. checkHealth tests it again on each call, since the file
     * can disappear while the accessor is alive.
     */
    private final File socketFile;
    private final UdsChannel channel;
    /**
     * Stub for env config, tokens and certs. The controller stubs below handle health and exit,
     * and all three share one channel.
     */
    private final IdpServiceGrpc.IdpServiceBlockingStub blockingServiceStub;
    private final ControllerServiceGrpc.ControllerServiceBlockingStub blockingCtrlStub;
    /**
     * Used only by exitPeer, as a fallback when the server rejects the current exit method as
     * UNIMPLEMENTED.
     */
    private final com.aliyun.akless.idprovider.proto.idproviderv0.ControllerServiceGrpc.ControllerServiceBlockingStub blockingCtrlStubV0;

    /**
     * Last env config returned by the server. It is read when building token and cert requests and
     * cleared after MismatchParam errors.
     */
    private final CacheEnvConfig cacheEnvConfig = new CacheEnvConfig();
    /**
     * Per-factor cache of the primary and backup tokens from getIDToken and refreshIDToken; the
     * other token methods bypass it.
     */
    private final CacheToken cacheToken = new CacheToken();

    private static final String defaultSockName = ".akless_idp.sock";
    /**
     * Sent in CheckHealth requests and quoted in the out-of-date message.
     */
    private static final String idpServerVersion = "0.6.2";

    /**
     * If the socket is absent, getSockFile throws GRPC_SERVICE_NOT_READY before any channel is
     * built.
     */
    public IdpAccessor() throws Exception {
        this.socketFile = getSockFile();

        UdsChannel udsChannel;
        try {
            // The OkHttp-based channel is tried first. If its classes are missing at runtime or
            // the socket cannot be opened, the Netty native channel is used instead, and an
            // exception from that fallback propagates unwrapped. Any other failure of the first
            // attempt becomes CREATE_GRPC_CHANNEL_FAILED.
            udsChannel = new OkHttpChannel("idp-server", this.socketFile);
        } catch (NoClassDefFoundError | SocketException e) {
            logger.warn("failed to create grpc channel against idp server via junixsocket: {}", e.getMessage());
            udsChannel = new NettyNativeChannel("idp-server", this.socketFile);
        } catch (Exception e) {
            logger.warn("failed to create grpc channel: {}", e.getMessage());
            throw new IdpException(IdpErrorCode.CREATE_GRPC_CHANNEL_FAILED, e.getMessage());
        }
        this.channel = udsChannel;

        this.blockingServiceStub = IdpServiceGrpc.newBlockingStub(this.channel.getChannel());
        this.blockingCtrlStub = ControllerServiceGrpc.newBlockingStub(this.channel.getChannel());
        this.blockingCtrlStubV0 = com.aliyun.akless.idprovider.proto.idproviderv0.
            ControllerServiceGrpc.newBlockingStub(this.channel.getChannel());

        logger.info("succeed to create idp accessor with unix socket path {}", this.socketFile.getAbsolutePath());
    }

    /**
     * Returns the cached config as it stands after the call: on success this is the server's
     * answer, and on failure it is the config cached by an earlier success. The failure propagates
     * only when nothing is cached. The server may fill fields the caller never sends, such as
     * instance id, cloud type and base domain.
     */
    @Override
    public EnvConfig initEnvConfig(RequestConfig reqConfig, String regionId, String namespace, String appName,
                                   String appGroup, String appEnv, String bootstrapToken) throws Exception {
        try {
            Idprovider.InitEnvConfigRequest request = Idprovider.InitEnvConfigRequest.newBuilder()
                .setEnvConfig(Idprovider.EnvConfig.newBuilder()
                    .setRegionId(regionId)
                    .setNamespace(namespace)
                    .setAppName(appName)
                    .setAppGroup(appGroup)
                    .setAppEnv(appEnv)
                    .setBootstrapToken(bootstrapToken)
                    .build())
                .build();
            // The deadline is set inside the lambda, so each retry attempt gets a fresh reqConfig
            // timeout while the retryer's own limit bounds the total time.
            Idprovider.InitEnvConfigResponse response = (Idprovider.InitEnvConfigResponse)
                svcAccessorRetryer.call(() -> this.blockingServiceStub.withDeadlineAfter(
                    reqConfig.getTimeoutMillis(), TimeUnit.MILLISECONDS).initEnvConfig(request));
            // Replaces any earlier entry. This is the only place the env config cache is filled.
            this.cacheEnvConfig.update(new EnvConfig(
                response.getRegionId(),
                response.getNetworkType(),
                response.getAppName(),
                response.getAppGroup(),
                response.getAppEnv(),
                response.getInstanceId(),
                response.getNamespace(),
                response.getBootstrapToken(),
                response.getCloudType(),
                response.getBaseDomain()
            ));
            // Example: the caller passes r1 and the server detects r2. A warning is logged, and r2
            // is still the value cached and returned. With network type office the comparison is
            // skipped.
            if (!"office".equals(response.getNetworkType()) && !regionId.equals(response.getRegionId())) {
                logger.warn("input region-id {} was not consistent with what detected from current environment {}",
                    regionId, response.getRegionId());
            }
        } catch (Exception ex) {
            Exception exception = ExceptionUtil.normalizeRetryException(ex);
            // The first successful init leaves a fallback for later transient failures. Before
            // that, or after a MismatchParam clear, there is nothing to fall back on, so the error
            // is thrown.
            if (this.cacheEnvConfig.get() == null) {
                logger.error("failed to init env config: {}", exception.getMessage());
                throw exception;
            } else {
                logger.warn("failed to init env config: {}, use cached config instead", exception.getMessage());
            }
        }

        return this.cacheEnvConfig.get();
    }

    /**
     * Prefers a fresh server answer and otherwise the cached token for the factor. The value read
     * back from the cache may be the backup token if the primary is near expiry.
     */
    @Override
    public OIDCToken getIDToken(RequestConfig reqConfig, TokenFactor factor) throws Exception {
        Idprovider.SignAlg alg;
        try {
            // Maps the SDK algorithm to the protobuf enum by numeric code. An
            // IllegalArgumentException here becomes ILLEGAL_PARAM before any request is sent.
            alg = Idprovider.SignAlg.forNumber(factor.getSignAlg().getCode());
        } catch (IllegalArgumentException e) {
            throw new IdpException(IdpErrorCode.ILLEGAL_PARAM, String.format("unsupported sign algorithm %s",
                factor.getSignAlg().getAlg()));
        }

        try {
            Idprovider.GetIDTokenRequest.Builder requestBuilder = Idprovider.GetIDTokenRequest.newBuilder()
                .setSignAlg(alg)
                .setTargetService(factor.getTargetService());

            // Read once into a local, so a concurrent clear cannot change this request halfway. If
            // no init has succeeded, or MismatchParam cleared the cache, the request carries no
            // env config at all. Instance id, cloud type and base domain are not copied into it.
            EnvConfig envConfig = this.cacheEnvConfig.get();
            if (envConfig != null) {
                requestBuilder.setEnvConfig(
                    Idprovider.EnvConfig.newBuilder()
                        .setRegionId(envConfig.getRegionId())
                        .setNamespace(envConfig.getNamespace())
                        .setAppName(envConfig.getAppName())
                        .setAppGroup(envConfig.getAppGroup())
                        .setAppEnv(envConfig.getAppEnv())
                        .setBootstrapToken(envConfig.getBootstrapToken())
                        .setNetworkType(envConfig.getNetworkType())
                        .build()
                );
            }

            Idprovider.TokenResponse response = (Idprovider.TokenResponse)
                svcAccessorRetryer.call(() -> this.blockingServiceStub.withDeadlineAfter(reqConfig.getTimeoutMillis(),
                    TimeUnit.MILLISECONDS).getIDToken(requestBuilder.build()));
            // Stored before returning. The return below reads back from the cache rather than from
            // response, so the backup-token rule applies to fresh tokens too.
            this.cacheToken.update(factor, response);
        } catch (Exception ex) {
            Exception exception = ExceptionUtil.normalizeRetryException(ex);
            // A cached token for the same factor hides the failure. Without one, the error is
            // thrown, and a MismatchParam message also drops the cached env config. Later requests
            // then go out without env config until initEnvConfig succeeds again.
            if (this.cacheToken.get(factor) == null) {
                logger.error("failed to get token: {}", exception.getMessage());
                if (exception.getMessage().contains("MismatchParam")) {
                    this.cacheEnvConfig.clearEnvConfig();
                }
                throw exception;
            } else {
                logger.warn("failed to get token: {}, use cached token instead", exception.getMessage());
            }
        }

        return this.cacheToken.get(factor);
    }

    /**
     * Unlike getIDToken, any failure propagates even when a cached token exists. The old entry
     * stays in place for later getIDToken fallbacks, and a success overwrites it.
     */
    @Override
    public OIDCToken refreshIDToken(RequestConfig reqConfig, TokenFactor factor) throws Exception {
        Idprovider.SignAlg alg;
        try {
            alg = Idprovider.SignAlg.forNumber(factor.getSignAlg().getCode());
        } catch (IllegalArgumentException e) {
            throw new IdpException(IdpErrorCode.ILLEGAL_PARAM, String.format("unsupported sign algorithm %s",
                factor.getSignAlg().getAlg()));
        }

        try {
            Idprovider.RefreshIDTokenRequest.Builder requestBuilder = Idprovider.RefreshIDTokenRequest.newBuilder()
                .setSignAlg(alg)
                .setTargetService(factor.getTargetService());

            EnvConfig envConfig = this.cacheEnvConfig.get();
            if (envConfig != null) {
                requestBuilder.setEnvConfig(
                    Idprovider.EnvConfig.newBuilder()
                        .setRegionId(envConfig.getRegionId())
                        .setNamespace(envConfig.getNamespace())
                        .setAppName(envConfig.getAppName())
                        .setAppGroup(envConfig.getAppGroup())
                        .setAppEnv(envConfig.getAppEnv())
                        .setBootstrapToken(envConfig.getBootstrapToken())
                        .setNetworkType(envConfig.getNetworkType())
                        .build()
                );
            }

            Idprovider.TokenResponse response = (Idprovider.TokenResponse)
                svcAccessorRetryer.call(() -> this.blockingServiceStub.withDeadlineAfter(reqConfig.getTimeoutMillis(),
                    TimeUnit.MILLISECONDS).refreshIDToken(requestBuilder.build()));
            this.cacheToken.update(factor, response);

            return this.cacheToken.get(factor);
        } catch (Exception ex) {
            Exception exception = ExceptionUtil.normalizeRetryException(ex);
            // Env config is dropped on MismatchParam only when no token is cached for the factor.
            // With a cached token, the config is kept.
            if (this.cacheToken.get(factor) == null && exception.getMessage().contains("MismatchParam")) {
                this.cacheEnvConfig.clearEnvConfig();
            }
            logger.error("failed to refresh token: {}", exception.getMessage());
            throw exception;
        }
    }

    /**
     * Exchanges a caller-supplied credential for a token. Nothing is cached, only the primary
     * token of the response is returned, and the factor contributes just its target service.
     */
    @Override
    public OIDCToken getIDTokenOnBehalf(RequestConfig reqConfig, TokenCredType sourceCredentialType,
            String sourceCredential, TokenFactor factor, boolean forceRefresh) throws Exception {
        Idprovider.SourceCredentialType credType;
        try {
            // Same numeric mapping as for sign algorithms, giving ILLEGAL_PARAM for codes the enum
            // rejects.
            credType = Idprovider.SourceCredentialType.forNumber(sourceCredentialType.getCode());
        } catch (IllegalArgumentException e) {
            throw new IdpException(IdpErrorCode.ILLEGAL_PARAM, String.format("unsupported credential type %s",
                    sourceCredentialType.getType()));
        }

        try {
            Idprovider.GetIDTokenOnBehalfRequest.Builder requestBuilder = Idprovider.GetIDTokenOnBehalfRequest.newBuilder()
                    .setSourceCredentialType(credType)
                    .setSourceCredential(sourceCredential)
                    .setTargetService(factor.getTargetService())
                    .setForceRefresh(forceRefresh);

            EnvConfig envConfig = this.cacheEnvConfig.get();
            if (envConfig != null) {
                requestBuilder.setEnvConfig(
                    Idprovider.EnvConfig.newBuilder()
                        .setRegionId(envConfig.getRegionId())
                        .setNamespace(envConfig.getNamespace())
                        .setAppName(envConfig.getAppName())
                        .setAppGroup(envConfig.getAppGroup())
                        .setAppEnv(envConfig.getAppEnv())
                        .setBootstrapToken(envConfig.getBootstrapToken())
                        .setNetworkType(envConfig.getNetworkType())
                        .build()
                );
            }

            Idprovider.TokenResponse response = (Idprovider.TokenResponse)
                svcAccessorRetryer.call(() -> this.blockingServiceStub.withDeadlineAfter(reqConfig.getTimeoutMillis(),
                    TimeUnit.MILLISECONDS).getIDTokenOnBehalf(requestBuilder.build()));
            return new OIDCToken(response.getPrimaryToken());
        } catch (Exception ex) {
            Exception exception = ExceptionUtil.normalizeRetryException(ex);
            // Unlike getIDToken and refreshIDToken, MismatchParam clears the env config whether or
            // not a token is cached, and every failure is rethrown.
            if (exception.getMessage().contains("MismatchParam")) {
                this.cacheEnvConfig.clearEnvConfig();
            }
            logger.error("failed to get idtoken on behalf: {}", exception.getMessage());
            throw exception;
        }
    }

    /**
     * Requests a token under another application's identity, given by namespace, name, group and
     * env. Like getIDTokenOnBehalf, it is uncached, returns only the primary token, and clears env
     * config on MismatchParam.
     */
    @Override
    public OIDCToken getIDTokenOnAssumptionForApp(RequestConfig reqConfig, String sourceNamespace,
                                                  String sourceAppName, String sourceAppGroup,
                                                  String sourceAppEnv, TokenFactor factor,
                                                  boolean forceRefresh) throws Exception {
        try {
            Idprovider.GetIDTokenOnAssumptionRequest.Builder requestBuilder = Idprovider.GetIDTokenOnAssumptionRequest.newBuilder()
                    .setSourceNamespace(sourceNamespace)
                    .setSourceAppName(sourceAppName)
                .setSourceAppGroup(sourceAppGroup)
                .setSourceAppEnv(sourceAppEnv)
                    .setTargetService(factor.getTargetService())
                    .setForceRefresh(forceRefresh);

            EnvConfig envConfig = this.cacheEnvConfig.get();
            if (envConfig != null) {
                requestBuilder.setEnvConfig(
                    Idprovider.EnvConfig.newBuilder()
                        .setRegionId(envConfig.getRegionId())
                        .setNamespace(envConfig.getNamespace())
                        .setAppName(envConfig.getAppName())
                        .setAppGroup(envConfig.getAppGroup())
                        .setAppEnv(envConfig.getAppEnv())
                        .setBootstrapToken(envConfig.getBootstrapToken())
                        .setNetworkType(envConfig.getNetworkType())
                        .build()
                );
            }

            Idprovider.TokenResponse response = (Idprovider.TokenResponse)
                svcAccessorRetryer.call(() -> this.blockingServiceStub.withDeadlineAfter(reqConfig.getTimeoutMillis(),
                    TimeUnit.MILLISECONDS).getIDTokenOnAssumption(requestBuilder.build()));
            return new OIDCToken(response.getPrimaryToken());
        } catch (Exception ex) {
            Exception exception = ExceptionUtil.normalizeRetryException(ex);
            if (exception.getMessage().contains("MismatchParam")) {
                this.cacheEnvConfig.clearEnvConfig();
            }
            logger.error("failed to get idtoken on assumption for application: {}", exception.getMessage());
            throw exception;
        }
    }

    /**
     * Employee variant of the assumption request, keyed by empId alone. It is uncached and returns
     * the primary token only.
     */
    @Override
    public OIDCToken getIDTokenOnAssumptionForEmp(RequestConfig reqConfig, String empId, TokenFactor factor,
                                                  boolean forceRefresh) throws Exception {
        try {
            Idprovider.GetIDTokenOnAssumptionForEmpRequest.Builder requestBuilder = Idprovider.GetIDTokenOnAssumptionForEmpRequest.newBuilder()
                    .setEmpId(empId)
                    .setTargetService(factor.getTargetService())
                    .setForceRefresh(forceRefresh);

            EnvConfig envConfig = this.cacheEnvConfig.get();
            if (envConfig != null) {
                requestBuilder.setEnvConfig(
                    Idprovider.EnvConfig.newBuilder()
                        .setRegionId(envConfig.getRegionId())
                        .setNamespace(envConfig.getNamespace())
                        .setAppName(envConfig.getAppName())
                        .setAppGroup(envConfig.getAppGroup())
                        .setAppEnv(envConfig.getAppEnv())
                        .setBootstrapToken(envConfig.getBootstrapToken())
                        .setNetworkType(envConfig.getNetworkType())
                        .build()
                );
            }

            Idprovider.TokenResponse response = (Idprovider.TokenResponse)
                svcAccessorRetryer.call(() -> this.blockingServiceStub.withDeadlineAfter(reqConfig.getTimeoutMillis(),
                    TimeUnit.MILLISECONDS).getIDTokenOnAssumptionForEmp(requestBuilder.build()));
            return new OIDCToken(response.getPrimaryToken());
        } catch (Exception ex) {
            Exception exception = ExceptionUtil.normalizeRetryException(ex);
            if (exception.getMessage().contains("MismatchParam")) {
                this.cacheEnvConfig.clearEnvConfig();
            }
            logger.error("failed to get idtoken on assumption for employee: {}", exception.getMessage());
            throw exception;
        }
    }

    /**
     * The returned byte arrays are, in order, the key cert chain, the private key and the trusted
     * certs, copied out of the protobuf ByteStrings. Nothing is cached here, so forceRefresh is
     * only forwarded in the request.
     */
    @Override
    public CaCerts getCerts(RequestConfig reqConfig, String caller, boolean forceRefresh) throws Exception {
        try {
            Idprovider.GetCertsRequest.Builder requestBuilder = Idprovider.GetCertsRequest.newBuilder()
                    .setCaller(caller)
                    .setForceRefresh(forceRefresh);

            EnvConfig envConfig = this.cacheEnvConfig.get();
            if (envConfig != null) {
                requestBuilder.setEnvConfig(
                    Idprovider.EnvConfig.newBuilder()
                        .setRegionId(envConfig.getRegionId())
                        .setNamespace(envConfig.getNamespace())
                        .setAppName(envConfig.getAppName())
                        .setAppGroup(envConfig.getAppGroup())
                        .setAppEnv(envConfig.getAppEnv())
                        .setBootstrapToken(envConfig.getBootstrapToken())
                        .setNetworkType(envConfig.getNetworkType())
                        .build()
                );
            }

            Idprovider.CertsResponse response = (Idprovider.CertsResponse)
                svcAccessorRetryer.call(() -> this.blockingServiceStub.withDeadlineAfter(reqConfig.getTimeoutMillis(),
                    TimeUnit.MILLISECONDS).getCerts(requestBuilder.build()));
            return new CaCerts(response.getKeyCertChain().toByteArray(), response.getPrivateKey().toByteArray(),
                    response.getTrustedCerts().toByteArray());
        } catch (Exception ex) {
            Exception exception = ExceptionUtil.normalizeRetryException(ex);
            // Same failure handling as getIDTokenOnBehalf: clear the env config on MismatchParam,
            // log, rethrow.
            if (exception.getMessage().contains("MismatchParam")) {
                this.cacheEnvConfig.clearEnvConfig();
            }
            logger.error("failed to get certs: {}", exception.getMessage());
            throw exception;
        }
    }

    /**
     * Failures along the RPC path are turned into a health result instead of being thrown. A
     * missing socket file reports IDP_UNAVAILABLE without touching the channel.
     */
    @Override
    public IdpHealthResult checkHealth(boolean reConn) {
        if (this.socketFile == null || !FileUtil.checkSockExisted(socketFile)) {
            return new IdpHealthResult(IdpHealthStatus.IDP_UNAVAILABLE, "socket file not found");
        }

        try {
            if (reConn) {
                // With reConn set, the channel wrapper's connection check runs first, and its
                // failures are reported through the catch below.
                this.channel.checkConnState("idp-server");
            }

            Idprovider.CheckHealthRequest request = Idprovider.CheckHealthRequest.newBuilder()
                .setVersion(idpServerVersion).build();
            // Uses the fixed GRPC_SVC_ACCESS_TIMEOUT_MILLIS per attempt, since no RequestConfig is
            // passed to this method.
            Idprovider.CheckHealthResponse response = (Idprovider.CheckHealthResponse)
                svcAccessorRetryer.call(() -> this.blockingCtrlStub.withDeadlineAfter(
                    Config.GRPC_SVC_ACCESS_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS).checkHealth(request));

            // Any version status other than UP_TO_DATE is reported as out of date.
            return response.getVersionStat() == Idprovider.VersionStat.UP_TO_DATE ?
                new IdpHealthResult(IdpHealthStatus.IDP_UP_TO_DATE,
                    String.format("idp-server of version %s being up-to-date", response.getGitTag())) :
                new IdpHealthResult(IdpHealthStatus.IDP_OUT_OF_DATE,
                    String.format("idp-server of version %s being out-of-date compared with sdk version %s",
                    response.getGitTag(), idpServerVersion));
        } catch (Exception ex) {
            Exception exception = ExceptionUtil.normalizeRetryException(ex);
            logger.warn("check health failure: {}", exception.getMessage());
            // A server without the CheckHealth method is treated as out of date, not unavailable.
            // The retryer hands that error on as the cause of an ExecutionException.
            if (ex.getCause() instanceof StatusRuntimeException && ((StatusRuntimeException) ex.getCause())
                    .getStatus().getCode().equals(Status.Code.UNIMPLEMENTED)) {
                return new IdpHealthResult(IdpHealthStatus.IDP_OUT_OF_DATE, "method not implemented");
            }
            // Every other failure, including retry exhaustion on UNAVAILABLE or DEADLINE_EXCEEDED,
            // reports the server as unavailable with the normalized message.
            return new IdpHealthResult(IdpHealthStatus.IDP_UNAVAILABLE, exception.getMessage());
        }
    }

    /**
     * Asks the server to exit, then waits for the channel to leave READY. A RetryException skips
     * the v0 path; it comes from exhausted attempts or from a channel still READY at the exit
     * timeout. The generic handler logs it and rethrows it.
     */
    @Override
    public void exitPeer() throws Exception {
        try {
            // The identifier, this process id and the language tag identify the requesting SDK
            // process.
            Idprovider.ExitServerRequest request = Idprovider.ExitServerRequest.newBuilder()
                .setIdentifier("id-provider-sdk")
                .setSourcePid(ProcUtil.getPid())
                .setSourceLang("java")
                .build();
            svcAccessorRetryer.call(() -> this.blockingCtrlStub.withDeadlineAfter(
                Config.GRPC_SVC_ACCESS_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS).exitServer(request));
            // In gRPC, getState(false) reads the state without asking the channel to connect, so
            // polling does not reopen a connection the server has just closed.
            channelStateChecker.call(() -> this.channel.channel.getState(false));
        } catch (ExecutionException e) {
            // The retryer hands the gRPC error on as the cause. Only UNIMPLEMENTED leads to the v0
            // exit request, which has no source language field. Other errors propagate unchanged.
            if (!(e.getCause() instanceof StatusRuntimeException) || !((StatusRuntimeException) e.getCause())
                    .getStatus().getCode().equals(Status.Code.UNIMPLEMENTED)) {
                throw e;
            }

            // old version method compatible
            IdproviderV0.ExitServerRequest request = IdproviderV0.ExitServerRequest.newBuilder()
                    .setIdentifier("id-provider-sdk")
                    .setSourcePid(ProcUtil.getPid())
                    .build();
            // Sent once, without the retryer. Exceptions from this call or the wait below are
            // thrown from inside a catch clause, so the generic handler below neither logs nor
            // normalizes them.
            this.blockingCtrlStubV0.withDeadlineAfter(
                Config.GRPC_SVC_ACCESS_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS).exitServer(request);
            channelStateChecker.call(() -> this.channel.channel.getState(false));
        } catch (Exception ex) {
            Exception exception = ExceptionUtil.normalizeRetryException(ex);
            logger.error("failed to exit peer: {}", exception.getMessage());
            throw exception;
        }
    }

    /**
     * All three stubs share the channel that this delegates to.
     */
    @Override
    public void shutdown() {
        if (this.channel != null) {
            this.channel.shutdown();
        }
    }

    /**
     * Resolves .akless_idp.sock inside the directory from FileUtil.getAndMakeBinDir and throws
     * GRPC_SERVICE_NOT_READY if no socket exists there. Being static, it works without an
     * accessor, as checkSockFile shows.
     */
    public static File getSockFile() throws IdpException {
        String sockPath = Paths.get(FileUtil.getAndMakeBinDir(), defaultSockName).toString();
        File socketFile = new File(sockPath);

        if (!FileUtil.checkSockExisted(socketFile)) {
            throw new IdpException(IdpErrorCode.GRPC_SERVICE_NOT_READY, "idp-server",
                    String.format("no available unix socket found on %s", sockPath));
        }

        return socketFile;
    }

    /**
     * Returns true exactly when getSockFile succeeds. Any exception, including one from resolving
     * the directory, yields false.
     */
    public static boolean checkSockFile() {
        try {
            getSockFile();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * True only when AKLESS_IDP_ACCESS_LEVEL is exactly staging. An unset variable gives null,
     * which the literal-first equals handles. It is read again each time a token is cached.
     */
    private boolean isStagingToken() {
        String accessLevel = System.getenv("AKLESS_IDP_ACCESS_LEVEL");
        if ("staging".equals(accessLevel)) {
            return true;
        }
        return false;
    }

    /**
     * Keyed by TokenFactor, so hits depend on that class's equals and hashCode. The concurrent map
     * needs no extra lock, and a later update for the same factor replaces the earlier entry.
     */
    private class CacheToken {
        private ConcurrentMap<TokenFactor, RawOIDCToken> rawTokenMap = new ConcurrentHashMap<>();

        public OIDCToken get(TokenFactor factor) {
            RawOIDCToken rawToken = this.rawTokenMap.get(factor);
            if (rawToken == null) {
                return null;
            }

            // The gap is already subtracted. Example: a primary expiring at 12:00:00 with the 60 s
            // staging gap gives 11:59:00. From then on the backup is returned if the server sent
            // one; otherwise the primary is still returned, even after it has truly expired. An
            // absent backup arrives as the protobuf default, an empty string.
            if (rawToken.primaryTokenExpiration < new Date().getTime()) {
                if (!rawToken.getBackupToken().isEmpty()) {
                    logger.info("turn to use backup token while it's close to the expiration of primary token");
                    return new OIDCToken(rawToken.getBackupToken());
                }
            }

            return new OIDCToken(rawToken.getPrimaryToken());
        }

        /**
         * A null factor or response is ignored; ConcurrentHashMap would reject a null key anyway.
         */
        public void update(TokenFactor factor, Idprovider.TokenResponse resp) {
            if (factor == null || resp == null) {
                return;
            }
            this.rawTokenMap.put(factor, new RawOIDCToken(resp.getPrimaryToken(), resp.getBackupToken()));
        }
    }

    /**
     * Non-static inner class, so its constructor can call the outer isStagingToken. The staging
     * check happens once per token, when it is cached.
     */
    private class RawOIDCToken {
        String primaryToken;
        String backupToken;
        long primaryTokenExpiration;

        public RawOIDCToken(String primaryToken, String backupToken) {
            this.primaryToken = primaryToken;
            this.backupToken = backupToken;

            try {
                // The gap is how long before the JWT expiry the primary counts as expired: 60 000
                // ms in staging, otherwise Config.TOKEN_EXPIRE_GAP_MILLIS.
                long gap = isStagingToken() ? 60 * 1000 : Config.TOKEN_EXPIRE_GAP_MILLIS;
                this.primaryTokenExpiration = JwtUtil.getTokenExpirationDate(primaryToken).getTime() - gap;
            } catch (Exception ignored) {
                // If the expiry cannot be read, 0 makes the primary count as expired at once, so
                // get prefers the backup whenever one is present.
                this.primaryTokenExpiration = 0L;
            }
        }

        public String getPrimaryToken() {
            return primaryToken;
        }

        public String getBackupToken() {
            return backupToken;
        }

        public long getPrimaryTokenExpiration() {
            return primaryTokenExpiration;
        }

        public void setPrimaryToken(String primaryToken) {
            this.primaryToken = primaryToken;
        }

        public void setBackupToken(String backupToken) {
            this.backupToken = backupToken;
        }

        public void setPrimaryTokenExpiration(long primaryTokenExpiration) {
            this.primaryTokenExpiration = primaryTokenExpiration;
        }
    }

    /**
     * Guards one shared config with a read-write lock, so concurrent requests can read it together
     * while updates and clears are exclusive.
     */
    private class CacheEnvConfig {
        private EnvConfig envConfig = null;
        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

        public EnvConfig get() {
            try {
                this.lock.readLock().lock();
                return this.envConfig;
            } finally {
                this.lock.readLock().unlock();
            }
        }

        /**
         * A null argument is ignored, so clearEnvConfig is the only way back to null.
         */
        public void update(EnvConfig envConfig) {
            if (envConfig == null) {
                return;
            }

            try {
                this.lock.writeLock().lock();
                this.envConfig = envConfig;
            } finally {
                this.lock.writeLock().unlock();
            }
        }

        /**
         * Called after MismatchParam errors. Until initEnvConfig succeeds again, requests go out
         * without env config, and initEnvConfig failures have no cache to fall back on.
         */
        public void clearEnvConfig() {
            try {
                this.lock.writeLock().lock();
                this.envConfig = null;
            } finally {
                this.lock.writeLock().unlock();
            }
        }
    }
}
