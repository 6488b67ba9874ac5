// Stand-in for the idp-server daemon's gRPC services idprovider.IdpService and idprovider.ControllerService.
package codebase.stubs.idpserver;

import com.aliyun.akless.idprovider.proto.idprovider.ControllerServiceGrpc;
import com.aliyun.akless.idprovider.proto.idprovider.IdpServiceGrpc;
import com.aliyun.akless.idprovider.proto.idprovider.Idprovider;
import com.aliyun.akless.idprovider.shaded.com.google.protobuf.ByteString;
import com.aliyun.akless.idprovider.shaded.io.grpc.Status;
import com.aliyun.akless.idprovider.shaded.io.grpc.stub.StreamObserver;
import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the one environment the daemon serves: InitEnvConfig sets it; a request whose EnvConfig
 * differs is refused with MismatchParam, and a request carrying one while none is set (after a
 * restart) sets it. Bad input answers INVALID_ARGUMENT with the reason.
 */
class IdpServices {

    private static final Logger logger = LoggerFactory.getLogger(IdpServices.class);
    private static final Pattern ISSUER = Pattern.compile("https://aliyun-app-idp-(.+?)\\.");

    private final Issuance issuance;
    private final IdpServerStandIn.Settings settings;
    private final Runnable onExit;
    private volatile Issuance.Identity current;

    IdpServices(TokenIssuer issuer, IdpServerStandIn.Settings settings, Runnable onExit) {
        this.issuance = new Issuance(issuer, settings);
        this.settings = settings;
        this.onExit = onExit;
    }

    interface Call<T> {
        T run() throws Exception;
    }

    private static <T> void answer(StreamObserver<T> observer, String what, Call<T> call) {
        try {
            T response = call.run();
            observer.onNext(response);
            observer.onCompleted();
        } catch (IllegalArgumentException e) {
            logger.info("{} refused: {}", what, e.getMessage());
            observer.onError(Status.INVALID_ARGUMENT.withDescription(e.getMessage()).asRuntimeException());
        } catch (IllegalStateException e) {
            observer.onError(Status.FAILED_PRECONDITION.withDescription(e.getMessage()).asRuntimeException());
        } catch (Exception e) {
            logger.warn("{} failed", what, e);
            observer.onError(Status.INTERNAL.withDescription(e.toString()).asRuntimeException());
        }
    }

    private Idprovider.InitEnvConfigResponse init(Idprovider.EnvConfig env) {
        String region = env.getRegionId();
        String app = env.getAppName();
        String group = env.getAppGroup();
        String appEnv = env.getAppEnv();
        String bootstrap = env.getBootstrapToken();
        if (!bootstrap.isEmpty()) {
            DecodedJWT token = JWT.decode(bootstrap);
            String[] sub = String.valueOf(token.getSubject()).split(":");
            Matcher issuer = ISSUER.matcher(String.valueOf(token.getIssuer()));
            if (sub.length != 3 || !issuer.find()) {
                throw new IllegalArgumentException("invalid bootstrap token");
            }
            if (!app.isEmpty() && !app.equals(sub[0])) {
                throw new IllegalArgumentException("MismatchParam: app name " + app + " differs from bootstrap token's " + sub[0]);
            }
            app = sub[0];
            appEnv = appEnv.isEmpty() ? sub[1] : appEnv;
            group = group.isEmpty() ? sub[2] : group;
            region = region.isEmpty() ? issuer.group(1) : region;
        }
        Issuance.require(app, "app name");
        region = region.isEmpty() ? settings.region : region;
        String namespace = env.getNamespace().isEmpty() ? "aone" : env.getNamespace();
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "localhost";
        }
        Idprovider.InitEnvConfigResponse response = Idprovider.InitEnvConfigResponse.newBuilder()
                .setRegionId(region).setNetworkType(settings.network).setAppName(app).setAppGroup(group)
                .setAppEnv(appEnv).setInstanceId(host).setNamespace(namespace).setBootstrapToken(bootstrap)
                .setCloudType(settings.cloudType).setBaseDomain(settings.baseDomain).build();
        current = new Issuance.Identity(region, namespace, app, group, appEnv);
        logger.info("env config set: {}", current);
        return response;
    }

    /** The identity a request is served for, checking the EnvConfig it carries against the server's. */
    private Issuance.Identity who(boolean hasEnv, Idprovider.EnvConfig env) {
        if (!hasEnv) {
            if (current == null) {
                throw new IllegalStateException("env config not initialized");
            }
            return current;
        }
        Issuance.Identity requested = new Issuance.Identity(env.getRegionId(), env.getNamespace(), env.getAppName(),
                env.getAppGroup(), env.getAppEnv());
        if (current == null) {
            init(env);
            return current;
        }
        if (!current.sameAs(requested)) {
            throw new IllegalArgumentException("MismatchParam: request env config (" + requested
                    + ") differs from the server's (" + current + ")");
        }
        return current;
    }

    private static Idprovider.TokenResponse tokens(TokenIssuer.Pair pair) {
        return Idprovider.TokenResponse.newBuilder().setPrimaryToken(pair.primary).setBackupToken(pair.backup).build();
    }

    private static boolean hmac(Idprovider.SignAlg alg) {
        if (alg == Idprovider.SignAlg.UNRECOGNIZED) {
            throw new IllegalArgumentException("unknown sign algorithm");
        }
        return alg == Idprovider.SignAlg.HMAC;
    }

    IdpServiceGrpc.IdpServiceImplBase idp() {
        return new IdpServiceGrpc.IdpServiceImplBase() {
            @Override
            public void initEnvConfig(Idprovider.InitEnvConfigRequest request,
                                      StreamObserver<Idprovider.InitEnvConfigResponse> observer) {
                answer(observer, "InitEnvConfig", () -> init(request.getEnvConfig()));
            }

            @Override
            public void getIDToken(Idprovider.GetIDTokenRequest request,
                                   StreamObserver<Idprovider.TokenResponse> observer) {
                answer(observer, "GetIDToken", () -> tokens(issuance.token(hmac(request.getSignAlg()),
                        request.getTargetService(), who(request.hasEnvConfig(), request.getEnvConfig()), false)));
            }

            @Override
            public void refreshIDToken(Idprovider.RefreshIDTokenRequest request,
                                       StreamObserver<Idprovider.TokenResponse> observer) {
                answer(observer, "RefreshIDToken", () -> tokens(issuance.token(hmac(request.getSignAlg()),
                        request.getTargetService(), who(request.hasEnvConfig(), request.getEnvConfig()), true)));
            }

            @Override
            public void getIDTokenOnBehalf(Idprovider.GetIDTokenOnBehalfRequest request,
                                           StreamObserver<Idprovider.TokenResponse> observer) {
                answer(observer, "GetIDTokenOnBehalf", () -> tokens(issuance.onBehalf(
                        request.getSourceCredentialType() == Idprovider.SourceCredentialType.ID_TOKEN,
                        request.getSourceCredential(), request.getTargetService(),
                        who(request.hasEnvConfig(), request.getEnvConfig()), request.getForceRefresh())));
            }

            @Override
            public void getIDTokenOnAssumption(Idprovider.GetIDTokenOnAssumptionRequest request,
                                               StreamObserver<Idprovider.TokenResponse> observer) {
                answer(observer, "GetIDTokenOnAssumption", () -> {
                    Issuance.Identity caller = who(request.hasEnvConfig(), request.getEnvConfig());
                    Issuance.Identity source = new Issuance.Identity(caller.region, request.getSourceNamespace(),
                            request.getSourceAppName(), request.getSourceAppGroup(), request.getSourceAppEnv());
                    return tokens(issuance.assumption(source, request.getTargetService(), caller,
                            request.getForceRefresh()));
                });
            }

            @Override
            public void getIDTokenOnAssumptionForEmp(Idprovider.GetIDTokenOnAssumptionForEmpRequest request,
                                                     StreamObserver<Idprovider.TokenResponse> observer) {
                answer(observer, "GetIDTokenOnAssumptionForEmp", () -> tokens(issuance.employee(request.getEmpId(),
                        request.getTargetService(), who(request.hasEnvConfig(), request.getEnvConfig()),
                        request.getForceRefresh())));
            }

            @Override
            public void getCerts(Idprovider.GetCertsRequest request, StreamObserver<Idprovider.CertsResponse> observer) {
                answer(observer, "GetCerts", () -> {
                    who(request.hasEnvConfig(), request.getEnvConfig());
                    TokenIssuer.Certs certs = issuance.certs(request.getCaller(), request.getForceRefresh());
                    return Idprovider.CertsResponse.newBuilder()
                            .setKeyCertChain(ByteString.copyFrom(certs.keyCertChain, StandardCharsets.US_ASCII))
                            .setPrivateKey(ByteString.copyFrom(certs.privateKey, StandardCharsets.US_ASCII))
                            .setTrustedCerts(ByteString.copyFrom(certs.trustedCerts, StandardCharsets.US_ASCII))
                            .build();
                });
            }
        };
    }

    ControllerServiceGrpc.ControllerServiceImplBase controller() {
        return new ControllerServiceGrpc.ControllerServiceImplBase() {
            @Override
            public void checkHealth(Idprovider.CheckHealthRequest request,
                                    StreamObserver<Idprovider.CheckHealthResponse> observer) {
                answer(observer, "CheckHealth", () -> Idprovider.CheckHealthResponse.newBuilder()
                        .setVersionStat(olderThan(settings.version, request.getVersion())
                                ? Idprovider.VersionStat.OUT_OF_DATE : Idprovider.VersionStat.UP_TO_DATE)
                        .setGitTag("v" + settings.version)
                        .build());
            }

            @Override
            public void exitServer(Idprovider.ExitServerRequest request,
                                   StreamObserver<Idprovider.ExitServerResponse> observer) {
                logger.info("asked to exit by {} (pid {}, {})", request.getIdentifier(), request.getSourcePid(),
                        request.getSourceLang());
                answer(observer, "ExitServer", () -> Idprovider.ExitServerResponse.getDefaultInstance());
                onExit.run();
            }
        };
    }

    /** Whether dotted version a is lower than b, comparing numbers part by part. */
    static boolean olderThan(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0;
            int q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return p < q;
            }
        }
        return false;
    }

    private static int number(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
