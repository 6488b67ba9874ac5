package codebase.examples.cred;

import static codebase.examples.cred.CloudStandIn.REGION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codebase.stubs.cloudservices.CloudServices;
import com.aliyun.akless.credprovider.plugin.common.cred.AklessCredentials;
import com.aliyun.akless.credprovider.plugin.common.enums.NetworkEnvMode;
import com.aliyun.akless.credprovider.plugin.common.environment.AklessEnv;
import com.aliyun.akless.credprovider.plugin.common.error.CredProviderException;
import com.aliyun.akless.credprovider.plugin.core.credmgr.CredentialManager;
import com.aliyun.akless.credprovider.plugin.core.credmgr.IDTokenCredentialManager;
import com.aliyun.akless.credprovider.plugin.core.credmgr.IDTokenStsCredentialManager;
import com.aliyun.akless.idprovider.errors.IdpException;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on; this JVM has no idp-server daemon, so initEnv fails. */
class CredRulesTest {
    static final String ROLE = "acs:ram::1234567890123456:role/r";

    @Test
    void initEnvFailureFallsBackLocallyReportsAndRethrows() throws Exception {
        CloudServices cloud = CloudStandIn.start();
        try {
            IdpException e = assertThrows(IdpException.class,
                    () -> AklessEnv.initEnv(REGION, "demo-app", "demo-group", "production", "", null));
            assertTrue(e.getMessage().contains("GRPC_SERVICE_NOT_READY"));
            assertFalse(AklessEnv.isAklessEnvInited());
            assertEquals(NetworkEnvMode.VPC_MODE, AklessEnv.getNetworkEnv());
            assertTrue(cloud.calls().containsAll(List.of("metadata PUT /latest/api/token 200",
                    "metadata GET /latest/meta-data/instance-id 200")));
            JsonObject event = CloudStandIn.awaitEvent(cloud, "IdpInitFailure");
            assertEquals("id-client-cn-hangzhou", event.get("project").getAsString());
            assertEquals(e.getMessage(), event.get("ErrorMessage").getAsString());
            assertEquals(IdpException.class.getName(), event.get("ErrorType").getAsString());
            assertThrows(IdpException.class, () -> AklessEnv.initEnv(REGION, "demo-app", "demo-group", "production", "", null));
        } finally {
            cloud.stop();
        }
    }

    @Test
    void issuerGivesTheOidcProviderArnInTheRolesAccount() throws Exception {
        String prefix = "acs:ram::1234567890123456:oidc-provider/zeus_oidc_provider-";
        assertEquals(prefix + "center-cn-shanghai", IDTokenStsCredentialManager.oidcProviderArn(
                "https://aliyun-app-idp-center-cn-shanghai.oss-cn-shanghai.aliyuncs.com", ROLE));
        assertEquals(prefix + "cn-hangzhou", IDTokenStsCredentialManager.oidcProviderArn(
                "https://aliyun-app-idp-cn-hangzhou.oss-cn-hangzhou.aliyuncs.com", ROLE));
        assertEquals(prefix + "pre-cn-hangzhou", IDTokenStsCredentialManager.oidcProviderArn(
                "https://app-idp-pre-cn-hangzhou.oss-cn-hangzhou.aliyuncs.com", ROLE));
        assertEquals(prefix + "cn-x", IDTokenStsCredentialManager.oidcProviderArn(
                "https://aliyun-app-idp-cn-x.oss-cn-x.corp-inner-private.com", ROLE));
        assertEquals("ErrUnknownIssuer", assertThrows(CredProviderException.class, () -> IDTokenStsCredentialManager
                .oidcProviderArn("https://issuer.example.com", ROLE)).getCode());
        assertEquals("ErrInvalidRoleArn", assertThrows(CredProviderException.class, () -> IDTokenStsCredentialManager
                .oidcProviderArn("https://aliyun-app-idp-cn-x.oss-cn-x.aliyuncs.com", "role/r")).getCode());
    }

    @Test
    void networkModeGivesTheEndpointsPrimaryFirst() {
        assertEquals(List.of("sts-vpc.cn-hangzhou.aliyuncs.com", "sts.cn-hangzhou.aliyuncs.com"),
                IDTokenCredentialManager.stsEndpoints(NetworkEnvMode.VPC_MODE, REGION, ""));
        assertEquals(List.of("sts-inner.cn-hangzhou.aliyuncs.com"), IDTokenCredentialManager.stsEndpoints(NetworkEnvMode.OXS_MODE, REGION, ""));
        assertEquals(List.of("sts-share.cn-hangzhou.aliyuncs.com", "sts-share.cn-shanghai.aliyuncs.com"),
                IDTokenCredentialManager.stsEndpoints(NetworkEnvMode.DAILY_MODE, "ap-southeast-1", ""));
        assertEquals(List.of("sts-vpc.cn-x.corpcs.com"), IDTokenCredentialManager.stsEndpoints(NetworkEnvMode.IDPT_VPC, "cn-x", "corp"));
        assertEquals(List.of("innerkms-cn-hangzhou-vpc.aliyun-inc.com", "innerkms-cn-hangzhou-vpc-backup.aliyun-inc.com"),
                IDTokenCredentialManager.kmsEndpoints(NetworkEnvMode.VPC_MODE, REGION, ""));
        assertEquals(List.of("innerkms-cn-zhangjiakou.aliyun-inc.com", "innerkms-cn-hangzhou.aliyun-inc.com"),
                IDTokenCredentialManager.kmsEndpoints(NetworkEnvMode.OXS_MODE, "cn-zhangjiakou", ""));
        assertEquals(List.of("innerkms-ap-southeast-1.aliyun-inc.com", "innerkms-eu-central-1.aliyun-inc.com"),
                IDTokenCredentialManager.kmsEndpoints(NetworkEnvMode.OXS_MODE, "cn-hongkong", ""));
        assertEquals(List.of("innerkms-cn-hangzhou-share.aliyun-inc.com", "innerkms-cn-zhangjiakou-share.aliyun-inc.com"),
                IDTokenCredentialManager.kmsEndpoints(NetworkEnvMode.OFFICE_MODE, REGION, ""));
    }

    static class Counting extends CredentialManager {
        int fetches;
        String expiration;
        Exception failure;

        @Override
        protected AklessCredentials fetchCredentials() throws Exception {
            fetches++;
            if (failure != null) {
                throw failure;
            }
            return new AklessCredentials("id", "secret", "token", expiration);
        }
    }

    @Test
    void credentialsAreFetchedAgainOnlyPastTheRefreshThreshold() {
        Counting fresh = new Counting();
        fresh.expiration = java.time.Instant.now().plusSeconds(28800).toString();
        AklessCredentials first = fresh.getCredentials();
        assertSame(first, fresh.getCredentials());
        assertEquals(1, fresh.fetches);

        Counting stale = new Counting();
        stale.expiration = "2020-01-01T00:00:00Z";
        stale.getCredentials();
        stale.getCredentials();
        assertEquals(2, stale.fetches);

        stale.failure = new IllegalStateException("sts down");
        assertNull(stale.getCredentials());
        assertSame(stale.failure, stale.getLastError());
    }
}
