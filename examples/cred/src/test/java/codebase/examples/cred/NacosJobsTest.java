/*
 * Tests the Nacos auth plugin as ServiceLoader finds it. Each test loads a new plugin instance and
 * logs in with Akless* properties naming one credential source. It then checks the identity
 * context built for naming and config requests. No caller tokens are set up in this class.
 */
package codebase.examples.cred;

import static codebase.examples.cred.CloudStandIn.AK_ONLY_ROLE;
import static codebase.examples.cred.CloudStandIn.ROLE;
import static codebase.examples.cred.CloudStandIn.config;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codebase.stubs.cloudservices.CloudServices;
import com.alibaba.nacos.plugin.auth.api.LoginIdentityContext;
import com.alibaba.nacos.plugin.auth.api.RequestResource;
import com.alibaba.nacos.plugin.auth.spi.client.ClientAuthService;
import com.aliyun.akless.credprovider.plugin.common.credprovider.AklessOssCredentialsProvider;
import com.aliyun.akless.credprovider.plugin.common.error.CredProviderException;
import com.aliyun.akless.credprovider.plugin.core.nacos.NacosAuthPluginServiceImpl;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Nacos plugin jobs, loaded as the Nacos client loads it, with the daemon stand-in and no caller tokens. */
class NacosJobsTest {
    static final RequestResource NAMING = new RequestResource("naming", "public", "DEFAULT_GROUP", "demo-service");
    /**
     * The config request uses namespace "dev", which enters the config signature; the naming
     * signature uses group and service instead.
     */
    static final RequestResource CONFIG = new RequestResource("config", "dev", "DEFAULT_GROUP", "demo.properties");
    static CloudServices cloud;

    @BeforeAll
    static void start() throws Exception {
        // Only the services are shared across tests; loadPlugin creates a new plugin instance on
        // each call.
        cloud = CloudStandIn.start();
    }

    @AfterAll
    static void stop() {
        cloud.stop();
    }

    static ClientAuthService loadPlugin() {
        Iterator<ClientAuthService> plugins = ServiceLoader.load(ClientAuthService.class).iterator();
        ClientAuthService plugin = plugins.next();
        assertTrue(plugin instanceof NacosAuthPluginServiceImpl);
        // Exactly one ClientAuthService implementation must be registered, and it must be this
        // plugin class.
        assertFalse(plugins.hasNext());
        return plugin;
    }

    /**
     * Locator arguments come as key/value pairs, so ("AklessSecretName", "demo-app-ak") adds one
     * property. An odd count fails on the missing value.
     */
    static Properties login(String... locator) {
        Properties p = new Properties();
        p.setProperty("AklessRegionId", CloudStandIn.REGION);
        p.setProperty("AklessAppName", "demo-app");
        p.setProperty("AklessAppGroup", "demo-group");
        p.setProperty("AklessAppEnv", "production");
        for (int i = 0; i < locator.length; i += 2) {
            p.setProperty(locator[i], locator[i + 1]);
        }
        return p;
    }

    /**
     * Recomputes the expected signature: HMAC-SHA1 over the UTF-8 data, keyed by the UTF-8 secret,
     * then Base64 encoded.
     */
    static String hmacSha1(String data, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void loginBuildsTheCredentialClientAndContextsCarryTheSignedAccessKey() throws Exception {
        ClientAuthService plugin = loadPlugin();
        // Secret-name login signs with the access key read from KMS, so each expected signature
        // below is recomputed with that key's secret.
        assertTrue(plugin.login(login("AklessSecretName", "demo-app-ak")));

        LoginIdentityContext naming = plugin.getLoginIdentityContext(NAMING);
        assertEquals(Set.of("ak", "data", "signature"), naming.getAllKey());
        assertEquals("LTSN1eFwoqMqwBvw85", naming.getParameter("ak"));
        // The naming data is a run of digits, then the group and service, joined by "@@".
        assertTrue(naming.getParameter("data").matches("\\d+@@DEFAULT_GROUP@@demo-service"));
        assertEquals(hmacSha1(naming.getParameter("data"), "dEm0AppS3cretValue0001"), naming.getParameter("signature"));

        LoginIdentityContext config = plugin.getLoginIdentityContext(CONFIG);
        assertEquals(Set.of("Spas-AccessKey", "Timestamp", "Spas-Signature"), config.getAllKey());
        assertEquals("LTSN1eFwoqMqwBvw85", config.getParameter("Spas-AccessKey"));
        // The config signature covers the namespace, the group and the Timestamp parameter, joined
        // by "+".
        assertEquals(hmacSha1("dev+DEFAULT_GROUP+" + config.getParameter("Timestamp"), "dEm0AppS3cretValue0001"),
                config.getParameter("Spas-Signature"));
    }

    @Test
    void stsCredentialsBringTheirSecurityToken() {
        ClientAuthService plugin = loadPlugin();
        assertTrue(plugin.login(login("AklessRamRoleArn", ROLE)));
        for (RequestResource request : new RequestResource[]{NAMING, CONFIG}) {
            LoginIdentityContext context = plugin.getLoginIdentityContext(request);
            // STS credentials add a non-empty Spas-SecurityToken to both naming and config
            // contexts.
            assertFalse(context.getParameter("Spas-SecurityToken").isEmpty());
        }
        assertTrue(plugin.getLoginIdentityContext(NAMING).getParameter("ak").startsWith("STS."));
    }

    @Test
    void pluginRefusesWhatItCannotServe() throws Exception {
        ClientAuthService none = loadPlugin();
        // Login without any credential locator returns false, and later contexts come back empty
        // rather than failing.
        assertFalse(none.login(login()));
        assertTrue(none.getLoginIdentityContext(NAMING).getAllKey().isEmpty());

        // No caller ID token, so the failed exchange has no fallback and the client cannot be built.
        ClientAuthService unbuilt = loadPlugin();
        // The same config that succeeded in the jobs test fails here. Login reports false instead
        // of throwing and leaves empty contexts, while the provider constructor throws.
        assertFalse(unbuilt.login(login("AklessRamRoleArn", AK_ONLY_ROLE, "AklessSecretName", "demo-app-ak")));
        assertTrue(unbuilt.getLoginIdentityContext(CONFIG).getAllKey().isEmpty());
        CredProviderException e = assertThrows(CredProviderException.class,
                () -> new AklessOssCredentialsProvider(config(AK_ONLY_ROLE, "demo-app-ak")));
        assertTrue(e.getMessage().contains("NoPermission"));

        ClientAuthService plugin = loadPlugin();
        assertTrue(plugin.login(login("AklessCredentialArn", "acs:kms:cn-hangzhou:1234567890123456:secret/demo-pop-ak")));
        assertEquals("LTAI5tDemoPopKey02", plugin.getLoginIdentityContext(NAMING).getParameter("ak"));
        // A lock request gets no context even after a successful login. An access key from a
        // credential ARN adds no security token to the config context.
        assertTrue(plugin.getLoginIdentityContext(new RequestResource("lock", "public", null, "l")).getAllKey().isEmpty());
        assertNull(plugin.getLoginIdentityContext(CONFIG).getParameter("Spas-SecurityToken"));
    }
}
