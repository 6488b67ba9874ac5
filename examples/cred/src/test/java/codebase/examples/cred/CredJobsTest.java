/*
 * Tests the credential providers against the CloudStandIn services. The services start once, and
 * the JVM-wide environment is initialised once with tokens from CredExample.callerToken. Each test
 * then checks the credentials it gets and the exact STS and KMS calls recorded after its mark.
 * Tests share that single environment and one call log, so each reads only the calls made since
 * its own mark.
 */
package codebase.examples.cred;

import static codebase.examples.cred.CloudStandIn.AK_ONLY_ROLE;
import static codebase.examples.cred.CloudStandIn.ROLE;
import static codebase.examples.cred.CloudStandIn.callsSince;
import static codebase.examples.cred.CloudStandIn.config;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codebase.stubs.cloudservices.CloudServices;
import com.aliyun.akless.credprovider.plugin.common.cred.AklessCredentials;
import com.aliyun.akless.credprovider.plugin.common.credprovider.AklessOpensearchCredentialsProvider;
import com.aliyun.akless.credprovider.plugin.common.credprovider.AklessOssCredentialsProvider;
import com.aliyun.akless.credprovider.plugin.common.credprovider.AklessOtsCredentialsProvider;
import com.aliyun.akless.credprovider.plugin.common.credprovider.AklessSlsCredentialsProvider;
import com.aliyun.akless.credprovider.plugin.common.credprovider.InnerKmsCredentialsProvider;
import com.aliyun.akless.credprovider.plugin.common.credprovider.RawSecretCredentialsProvider;
import com.aliyun.akless.credprovider.plugin.common.enums.NetworkEnvMode;
import com.aliyun.akless.credprovider.plugin.common.environment.AklessEnv;
import com.aliyun.akless.credprovider.plugin.common.error.CredProviderException;
import com.aliyun.akless.credprovider.plugin.core.CredentialProviderConfig;
import com.aliyun.akless.credprovider.plugin.core.credmgr.IDTokenAKCredentialManager;
import com.aliyuncs.auth.BasicSessionCredentials;
import com.aliyuncs.exceptions.ClientException;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The credential jobs with the idp-server daemon stand-in, initialised with the caller's own tokens. */
class CredJobsTest {
    /**
     * Call-log entries read "host action status errorCode". These are the VPC hosts that the
     * providers are expected to try first.
     */
    static final String STS_VPC = "sts-vpc.cn-hangzhou.aliyuncs.com";
    static final String KMS_VPC = "innerkms-cn-hangzhou-vpc.aliyun-inc.com";
    static CloudServices cloud;
    /**
     * Size of the call log when the current test began. callsSince drops everything before it, so
     * each test sees only its own calls.
     */
    int mark;

    @BeforeAll
    static void init() throws Exception {
        cloud = CloudStandIn.start();
        CredentialProviderConfig c = config(null, null);
        // The environment is global to the JVM, so it is initialised here once for all tests. The
        // test of a second initEnv depends on this first one having set the values.
        AklessEnv.initEnv(c.getRegionId(), c.getAppName(), c.getAppGroup(), c.getAppEnv(),
                CredExample.callerToken(c, "bootstrap"), CredExample.callerToken(c, "aliyun-oidc-sts"));
    }

    @AfterAll
    static void stop() {
        cloud.stop();
    }

    @BeforeEach
    void markCalls() {
        // Clearing the faults keeps a failing host injected by one test from leaking into the
        // next.
        cloud.clearFaults();
        mark = cloud.calls().size();
    }

    @Test
    void initEnvSetsTheEnvironmentOnceAndReportsSuccess() throws Exception {
        assertTrue(AklessEnv.isAklessEnvInited());
        assertEquals(NetworkEnvMode.VPC_MODE, AklessEnv.getNetworkEnv());
        // The success event is written by a background sender, so the test polls for it instead of
        // reading the log once.
        JsonObject event = CloudStandIn.awaitEvent(cloud, "CpInitSuccess");
        assertEquals("id-client-cn-hangzhou", event.get("project").getAsString());
        assertEquals("credprovider-eventlogger", event.get("logstore").getAsString());
        assertEquals("VPC_MODE", event.get("NetEnv").getAsString());
        assertEquals("demo-app", event.get("AppName").getAsString());
        assertTrue(event.get("StartupTime").getAsLong() >= 0);

        // A second initEnv with another region and app is ignored, and the first values stay.
        AklessEnv.initEnv("cn-shanghai", "other-app", "", "", "", null);
        assertEquals("cn-hangzhou", AklessEnv.getRegionId());
        assertEquals("demo-app", AklessEnv.getAppName());
    }

    @Test
    void roleArnProvidersExchangeIdTokensAtSts() throws Exception {
        CredentialProviderConfig config = config(ROLE, null);
        com.aliyun.oss.common.auth.Credentials oss = new AklessOssCredentialsProvider(config).getCredentials();
        com.aliyun.openservices.log.common.auth.Credentials sls = new AklessSlsCredentialsProvider(config).getCredentials();
        com.alicloud.openservices.tablestore.core.auth.ServiceCredentials ots = new AklessOtsCredentialsProvider(config).getCredentials();
        com.aliyun.opensearch.auth.credential.Credentials os = new AklessOpensearchCredentialsProvider(config).getCredentials();
        // Each of the four clients must hold STS credentials: a key id starting with "STS." and a
        // non-empty security token.
        for (String[] c : new String[][]{{oss.getAccessKeyId(), oss.getSecurityToken()}, {sls.getAccessKeyId(), sls.getSecurityToken()},
                {ots.getAccessKeyId(), ots.getSecurityToken()}, {os.getAccessKeyId(), os.getSecurityToken()}}) {
            assertTrue(c[0].startsWith("STS."));
            assertFalse(c[1].isEmpty());
        }
        assertTrue(oss.useSecurityToken());
        // Four providers cause four separate AssumeRoleWithOIDC calls to the VPC STS host, so each
        // provider instance performs its own exchange.
        assertEquals(List.of(STS_VPC + " AssumeRoleWithOIDC 200 null", STS_VPC + " AssumeRoleWithOIDC 200 null",
                STS_VPC + " AssumeRoleWithOIDC 200 null", STS_VPC + " AssumeRoleWithOIDC 200 null"), callsSince(cloud, mark));
    }

    @Test
    void failedExchangeFallsBackToAnAccessKeySignedAssumeRole() throws Exception {
        // This role refuses the ID-token exchange, and a secret name is also given. The provider
        // therefore reads the access key from KMS and signs a plain AssumeRole with it.
        com.aliyun.oss.common.auth.Credentials oss = new AklessOssCredentialsProvider(config(AK_ONLY_ROLE, "demo-app-ak")).getCredentials();
        assertTrue(oss.getAccessKeyId().startsWith("STS."));
        List<String> calls = callsSince(cloud, mark);
        assertTrue(calls.contains(STS_VPC + " AssumeRoleWithOIDC 403 NoPermission"));
        // Only the last two calls are fixed in order. The refused exchange must appear somewhere
        // before them.
        assertEquals(List.of(KMS_VPC + " GetSecretValue 200 null", STS_VPC + " AssumeRole 200 null"),
                calls.subList(calls.size() - 2, calls.size()));
    }

    @Test
    void secretNameAndCredentialArnReadAccessKeysFromInnerKmsOnFirstUse() throws Exception {
        CredentialProviderConfig config = config(null, "demo-app-ak");
        AklessOssCredentialsProvider ossProvider = new AklessOssCredentialsProvider(config);
        // Building the provider makes no calls; the KMS read happens on the first getCredentials.
        assertEquals(List.of(), callsSince(cloud, mark));
        com.aliyun.oss.common.auth.Credentials oss = ossProvider.getCredentials();
        assertEquals("LTSN1eFwoqMqwBvw85", oss.getAccessKeyId());
        assertEquals("dEm0AppS3cretValue0001", oss.getSecretAccessKey());
        // An access key read from a secret is used without a security token.
        assertFalse(oss.useSecurityToken());
        assertEquals("LTSN1eFwoqMqwBvw85", new AklessSlsCredentialsProvider(config).getCredentials().getAccessKeyId());
        assertEquals("LTSN1eFwoqMqwBvw85", new AklessOtsCredentialsProvider(config).getCredentials().getAccessKeyId());
        assertEquals("LTSN1eFwoqMqwBvw85", new AklessOpensearchCredentialsProvider(config).getCredentials().getAccessKeyId());

        CredentialProviderConfig pop = new CredentialProviderConfig();
        pop.setCredentialArn("acs:kms:cn-hangzhou:1234567890123456:secret/demo-pop-ak");
        BasicSessionCredentials popKey = new InnerKmsCredentialsProvider(pop).getCredentials();
        assertEquals("LTXN1dUshfEmdJjo79", popKey.getAccessKeyId());
        // The credential-ARN provider returns an empty string, not null, as the session token of a
        // plain access key.
        assertEquals("", popKey.getSessionToken());
        // Every call in this test is a successful KMS read, and there is no STS call because no
        // role is configured.
        assertTrue(callsSince(cloud, mark).stream().allMatch(c -> c.equals(KMS_VPC + " GetSecretValue 200 null")));
    }

    @Test
    void rawSecretProviderReadsTheSecretAgainOnEachCall() throws Exception {
        CredentialProviderConfig config = new CredentialProviderConfig();
        config.setCredentialArn("acs:kms:cn-hangzhou:1234567890123456:secret/demo-db-password");
        RawSecretCredentialsProvider provider = new RawSecretCredentialsProvider(config);
        AklessCredentials secret = provider.getCredentials();
        assertEquals("db-p4ssw0rd-from-kms", secret.getRawSecret());
        assertEquals("raw_secret", secret.getType());
        // The second read returns the same value but costs a second KMS call, as the asserted call
        // list shows.
        assertEquals("db-p4ssw0rd-from-kms", provider.getCredentials().getRawSecret());
        assertEquals(List.of(KMS_VPC + " GetSecretValue 200 null", KMS_VPC + " GetSecretValue 200 null"), callsSince(cloud, mark));
    }

    @Test
    void outCodesStopRetryingWhileOtherErrorsMoveToTheBackupEndpoint() throws Exception {
        // Every call to the VPC STS host now fails with 503. The provider must try the public STS
        // host next and succeed there.
        cloud.failHost(STS_VPC, 503, "ServiceUnavailable");
        assertTrue(new AklessSlsCredentialsProvider(config(ROLE, null)).getCredentials().getAccessKeyId().startsWith("STS."));
        assertEquals(List.of(STS_VPC + " AssumeRoleWithOIDC 503 ServiceUnavailable",
                "sts.cn-hangzhou.aliyuncs.com AssumeRoleWithOIDC 200 null"), callsSince(cloud, mark));

        cloud.clearFaults();
        mark = cloud.calls().size();
        // An unknown role ends retrying, and the exception comes from the constructor. Before it
        // is thrown there is one refused exchange, one successful KMS read and one failed
        // AssumeRole, and the public host is never tried.
        CredProviderException e = assertThrows(CredProviderException.class,
                () -> new AklessOssCredentialsProvider(config("acs:ram::1234567890123456:role/no-such-role", "demo-app-ak")));
        assertEquals("ErrCredentialGen", e.getCode());
        assertTrue(e.getMessage().contains("EntityNotExist.Role"));
        assertEquals(List.of(STS_VPC + " AssumeRoleWithOIDC 404 EntityNotExist.Role", KMS_VPC + " GetSecretValue 200 null",
                STS_VPC + " AssumeRole 404 EntityNotExist.Role"), callsSince(cloud, mark));

        mark = cloud.calls().size();
        // The manager reports a missing secret by returning null and keeping the KMS error for
        // getLastError, instead of throwing.
        IDTokenAKCredentialManager missing = new IDTokenAKCredentialManager("no-such-secret");
        assertNull(missing.getCredentials());
        assertEquals("Forbidden.ResourceNotFound", ((ClientException) missing.getLastError()).getErrCode());
        assertEquals(List.of(KMS_VPC + " GetSecretValue 404 Forbidden.ResourceNotFound"), callsSince(cloud, mark));
    }
}
