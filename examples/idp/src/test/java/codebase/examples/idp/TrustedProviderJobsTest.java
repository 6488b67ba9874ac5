/*
 * Runs the SDK in pod mode against a trusted provider served on the socket from
 * TRUSTED_PROVIDER_SOCKET_PATH, with META as its meta info. Each test starts from the full meta
 * info set in fullMetaInfo. The first test checks that the env, tokens, certs and health all come
 * from the provider and that arguments are ignored. The second blanks meta fields to show the
 * fallback to environment variables, and the failure when one of them is unset.
 */
package codebase.examples.idp;

import codebase.stubs.idpserver.IdpServerStandIn;
import com.aliyun.akless.idprovider.accessor.AccessorProxy;
import com.aliyun.akless.idprovider.enums.IdpHealthStatus;
import com.aliyun.akless.idprovider.errors.IdpException;
import com.aliyun.akless.idprovider.model.EnvConfig;
import com.aliyun.akless.idprovider.model.OIDCToken;
import com.aliyun.akless.idprovider.provider.AklessAssumptionIDTokenProvider;
import com.aliyun.akless.idprovider.provider.AklessCertProvider;
import com.aliyun.akless.idprovider.provider.AklessIDTokenProvider;
import com.aliyun.akless.idprovider.provider.AklessIDTokenProviderFactory;
import com.aliyun.akless.idprovider.provider.IAklessIDTokenProvider;
import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Pod mode: TRUSTED_PROVIDER_SOCKET_PATH names the trusted-provider stand-in's socket, so the SDK
 * takes SecretAccessor and launches no daemon. The pom sets TRUSTED_PROVIDER_REGION=cn-env-oxs,
 * SIGMA_APP_NAME=env-app and SIGMA_APP_STAGE=env-stage, and leaves SIGMA_APP_GROUP unset.
 */
class TrustedProviderJobsTest {

    /**
     * Tests change these fields while the provider runs and expect the next call to see the new
     * values.
     */
    static final IdpServerStandIn.Settings META = new IdpServerStandIn.Settings();
    static IdpServerStandIn provider;

    @BeforeAll
    static void start() throws Exception {
        provider = IdpServerStandIn.startTrustedProvider(Paths.get(System.getenv("TRUSTED_PROVIDER_SOCKET_PATH")), META);
    }

    @AfterAll
    static void stop() {
        provider.stop();
    }

    /**
     * Restores every field the second test blanks, so the two tests can run in either order.
     */
    @BeforeEach
    void fullMetaInfo() {
        META.region = "cn-pod-oxs";
        META.app = "pod-app";
        META.group = "pod-group";
        META.env = "pod-env";
        META.network = "vpc";
    }

    @Test
    void podModeServesEnvTokensAndCertsFromTheProvider() throws Exception {
        // inPod holds because TRUSTED_PROVIDER_SOCKET_PATH is set.
        assertTrue(AccessorProxy.inPod());
        // In pod mode the arguments are ignored and the whole config comes from the provider.
        EnvConfig env = AklessIDTokenProviderFactory.initEnvConfig("ignored-region", "ignored-app", "g", "e");
        // cn-pod-oxs from META comes back as cn-pod. Namespace, cloud type and base domain come
        // back as aone, public and aliyun even though META sets none of them.
        assertEquals("cn-pod/vpc/pod-app/pod-group/pod-env/aone/public/aliyun", String.join("/", env.getRegionId(),
                env.getNetworkType(), env.getAppName(), env.getAppGroup(), env.getAppEnv(), env.getNamespace(),
                env.getCloudType(), env.getBaseDomain()));

        IAklessIDTokenProvider rsa = AklessIDTokenProviderFactory.getRSAProvider();
        OIDCToken token = rsa.getIDToken();
        DecodedJWT jwt = JWT.decode(token.getToken());
        assertEquals("RS256", jwt.getAlgorithm());
        assertEquals("pod-app:pod-env:pod-group", jwt.getSubject());
        // The issuer is built from the shortened region cn-pod.
        assertEquals("https://aliyun-app-idp-cn-pod.oss-cn-pod.aliyuncs.com", jwt.getIssuer());
        assertEquals("HS256", JWT.decode(AklessIDTokenProviderFactory.getHMACProvider().getIDToken().getToken()).getAlgorithm());
        assertNotEquals(token.getToken(), rsa.refreshIDToken().getToken());
        assertEquals("src-app:src-env:src-group", JWT.decode(new AklessAssumptionIDTokenProvider("src-app",
                "src-group", "src-env", "pod-target").getIDToken().getToken()).getSubject());

        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(new AklessCertProvider("pod-caller").getCerts().getKeyCertChain()));
        assertEquals("CN=pod-caller", cert.getSubjectX500Principal().getName());

        AccessorProxy proxy = AccessorProxy.getAccessor();
        assertEquals(IdpHealthStatus.IDP_UP_TO_DATE, proxy.checkHealth(true).getStatus());
        // Pod mode rejects exitPeer as unsupported, while health still reports up to date.
        assertTrue(assertThrows(IdpException.class, proxy::exitPeer).getMessage().startsWith("[UNSUPPORTED_METHOD]"));

        // the provider's error field surfaces as the SDK's error
        IdpException e = assertThrows(IdpException.class, () -> new AklessIDTokenProvider(""));
        assertTrue(e.getMessage().startsWith("[RETRIEVE_TOKEN_FAILED]"));
        assertTrue(e.getMessage().contains("target service is required"));
    }

    @Test
    void blankMetaInfoFallsBackToTheEnvironmentAndFailsNamingAMissingVariable() {
        META.region = "";
        META.app = "";
        META.env = "";
        // With region, app and env blank, these come from TRUSTED_PROVIDER_REGION (cn-env-oxs read
        // as cn-env), SIGMA_APP_NAME and SIGMA_APP_STAGE. The group still comes from META.
        EnvConfig env = AklessIDTokenProviderFactory.initEnvConfig("r", "a");
        assertEquals("cn-env/env-app/pod-group/env-stage", String.join("/", env.getRegionId(), env.getAppName(),
                env.getAppGroup(), env.getAppEnv()));

        // A blank group falls back to SIGMA_APP_GROUP, which the pom leaves unset, so the init
        // fails and names that variable.
        META.group = "";
        IdpException e = assertThrows(IdpException.class, () -> AklessIDTokenProviderFactory.initEnvConfig("r", "a"));
        assertTrue(e.getMessage().startsWith("[INIT_ENV_CONFIG_FAILED]"));
        assertTrue(e.getMessage().contains("SIGMA_APP_GROUP"));
    }
}
