// Stand-in for the in-pod trusted-provider's gRPC service secrets.Secrets.
package codebase.stubs.idpserver;

import com.aliyun.akless.idprovider.proto.secrets.SecretsGrpc;
import com.aliyun.akless.idprovider.proto.secrets.SecretsOuterClass;
import com.aliyun.akless.idprovider.shaded.com.google.protobuf.ByteString;
import com.aliyun.akless.idprovider.shaded.io.grpc.stub.StreamObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.charset.StandardCharsets;

/**
 * Answers with the application meta info of its settings and issues tokens and certs for that
 * application; failures go into the answer's {@code error} field.
 */
class TrustedProviderService extends SecretsGrpc.SecretsImplBase {

    private static final Logger logger = LoggerFactory.getLogger(TrustedProviderService.class);

    private final Issuance issuance;
    private final IdpServerStandIn.Settings settings;

    TrustedProviderService(TokenIssuer issuer, IdpServerStandIn.Settings settings) {
        this.issuance = new Issuance(issuer, settings);
        this.settings = settings;
    }

    interface TokenCall {
        TokenIssuer.Pair run(Issuance.Identity who);
    }

    /** The pod's own identity, which must be complete to sign for it. */
    private Issuance.Identity self() {
        Issuance.Identity who = new Issuance.Identity(settings.region.replaceAll("-oxs$", ""), "aone", settings.app,
                settings.group, settings.env);
        if (who.region.isEmpty() || who.app.isEmpty() || who.group.isEmpty() || who.env.isEmpty()) {
            throw new IllegalArgumentException("app meta info incomplete: " + who);
        }
        return who;
    }

    private void token(StreamObserver<SecretsOuterClass.GetIDTokenResponse> observer, String what, TokenCall call) {
        SecretsOuterClass.GetIDTokenResponse.Builder response = SecretsOuterClass.GetIDTokenResponse.newBuilder();
        try {
            response.setToken(call.run(self()).primary);
        } catch (IllegalArgumentException e) {
            logger.info("{} refused: {}", what, e.getMessage());
            response.setError(e.getMessage());
        }
        observer.onNext(response.build());
        observer.onCompleted();
    }

    @Override
    public void version(SecretsOuterClass.VersionRequest request,
                        StreamObserver<SecretsOuterClass.VersionResponse> observer) {
        observer.onNext(SecretsOuterClass.VersionResponse.newBuilder().setVersion(settings.version).build());
        observer.onCompleted();
    }

    @Override
    public void getAppMetaInfo(SecretsOuterClass.GetAppMetaInfoRequest request,
                               StreamObserver<SecretsOuterClass.GetAppMetaInfoResponse> observer) {
        observer.onNext(SecretsOuterClass.GetAppMetaInfoResponse.newBuilder()
                .setRegion(settings.region).setName(settings.app).setGroup(settings.group).setEnv(settings.env)
                .setNetwork(settings.network).setCloudType(settings.cloudType).setBaseDomain(settings.baseDomain)
                .build());
        observer.onCompleted();
    }

    @Override
    public void getIDToken(SecretsOuterClass.GetIDTokenRequest request,
                           StreamObserver<SecretsOuterClass.GetIDTokenResponse> observer) {
        token(observer, "GetIDToken", who -> {
            if (request.getSignAlgorithm() == SecretsOuterClass.SignAlgorithm.UNRECOGNIZED) {
                throw new IllegalArgumentException("unknown sign algorithm");
            }
            return issuance.token(request.getSignAlgorithm() == SecretsOuterClass.SignAlgorithm.HMAC,
                    request.getTargetService(), who, request.getForceRefresh());
        });
    }

    @Override
    public void getIDTokenOnBehalf(SecretsOuterClass.GetIDTokenOnBehalfRequest request,
                                   StreamObserver<SecretsOuterClass.GetIDTokenResponse> observer) {
        token(observer, "GetIDTokenOnBehalf", who -> issuance.onBehalf(
                request.getSourceCredentialType() == SecretsOuterClass.SourceCredentialType.ID_TOKEN,
                request.getSourceCredential(), request.getTargetService(), who, request.getForceRefresh()));
    }

    @Override
    public void getIDTokenOnAssumption(SecretsOuterClass.GetIDTokenOnAssumptionRequest request,
                                       StreamObserver<SecretsOuterClass.GetIDTokenResponse> observer) {
        token(observer, "GetIDTokenOnAssumption", who -> issuance.assumption(new Issuance.Identity(who.region,
                        request.getSourceNamespace(), request.getSourceAppName(), request.getSourceAppGroup(),
                        request.getSourceAppEnv()), request.getTargetService(), who, request.getForceRefresh()));
    }

    @Override
    public void getIDTokenOnAssumptionForEmp(SecretsOuterClass.GetIDTokenOnAssumptionForEmpRequest request,
                                             StreamObserver<SecretsOuterClass.GetIDTokenResponse> observer) {
        token(observer, "GetIDTokenOnAssumptionForEmp", who -> issuance.employee(request.getEmpId(),
                request.getTargetService(), who, request.getForceRefresh()));
    }

    @Override
    public void getCerts(SecretsOuterClass.GetCertsRequest request,
                         StreamObserver<SecretsOuterClass.GetCertsResponse> observer) {
        SecretsOuterClass.GetCertsResponse.Builder response = SecretsOuterClass.GetCertsResponse.newBuilder();
        try {
            TokenIssuer.Certs certs = issuance.certs(request.getCaller(), request.getForceRefresh());
            response.setKeyCertChain(ByteString.copyFrom(certs.keyCertChain, StandardCharsets.US_ASCII))
                    .setPrivateKey(ByteString.copyFrom(certs.privateKey, StandardCharsets.US_ASCII))
                    .setTrustedCerts(ByteString.copyFrom(certs.trustedCerts, StandardCharsets.US_ASCII));
        } catch (Exception e) {
            response.setError(e.getMessage());
        }
        observer.onNext(response.build());
        observer.onCompleted();
    }
}
