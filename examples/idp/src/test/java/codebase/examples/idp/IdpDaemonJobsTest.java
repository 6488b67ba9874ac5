/*
 * Runs the public providers end to end against a real daemon process. The monitor replaces an
 * out-of-date daemon through the launcher, and the env overloads are answered by the daemon.
 * Killed or exited daemons are relaunched, and tokens and per-caller certs come back with the
 * expected claims. The tests share one daemon and the process-wide AccessorProxy, so their order
 * matters. Test 1 starts the monitor. Test 2 sets cn-shanghai, job-app, job-group and job-env,
 * which test 4's claims expect. Tests 3 and 8 end the daemon and wait for the monitor to bring up
 * another.
 */
package codebase.examples.idp;

import com.aliyun.akless.idprovider.accessor.AccessorProxy;
import com.aliyun.akless.idprovider.accessor.OkHttpChannel;
import com.aliyun.akless.idprovider.daemon.IdpDaemonMonitor;
import com.aliyun.akless.idprovider.enums.IdpHealthStatus;
import com.aliyun.akless.idprovider.enums.TokenCredType;
import com.aliyun.akless.idprovider.enums.TokenSignAlg;
import com.aliyun.akless.idprovider.errors.IdpException;
import com.aliyun.akless.idprovider.model.CaCerts;
import com.aliyun.akless.idprovider.model.EnvConfig;
import com.aliyun.akless.idprovider.model.OIDCToken;
import com.aliyun.akless.idprovider.provider.AklessAssumptionIDTokenProvider;
import com.aliyun.akless.idprovider.provider.AklessCertProvider;
import com.aliyun.akless.idprovider.provider.AklessIDTokenProvider;
import com.aliyun.akless.idprovider.provider.AklessIDTokenProviderFactory;
import com.aliyun.akless.idprovider.provider.IAklessIDTokenProvider;
import com.aliyun.akless.idprovider.utils.config.Config;
import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs of a caller on a machine: the SDK launches the idp-server stand-in through
 * UnixDaemonLauncher (APP_IDP_BIN_DIR and IDP_STANDIN_CLASSPATH come from the pom) and talks to it
 * over junixsocket/OkHttp. The tests share one daemon, so they run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IdpDaemonJobsTest {

    static final Path BIN = Paths.get(System.getenv("APP_IDP_BIN_DIR"));
    /**
     * The daemon creates this socket, and its appearance is how test 1 knows the old daemon is
     * listening.
     */
    static final Path SOCK = BIN.resolve(".akless_idp.sock");

    @BeforeAll
    static void setUp() throws Exception {
        Files.createDirectories(BIN);
        // A socket left over from an earlier run would let the first await pass before the old
        // daemon was up.
        Files.deleteIfExists(SOCK);
        // 17 failed checks in a row wake the monitor: 100 ms apart instead of 5 s
        Config.CHECK_HEALTH_INTERVAL_MILLIS = 100;
    }

    /**
     * Matches processes whose command line holds both the class name and this BIN path, so daemons
     * for other bin dirs are ignored. A process whose command line cannot be read counts as no
     * match.
     */
    static List<ProcessHandle> standIns() {
        return ProcessHandle.allProcesses().filter(p -> p.info().commandLine()
                .map(c -> c.contains("IdpServerStandIn") && c.contains(BIN.toString())).orElse(false))
                .collect(Collectors.toList());
    }

    /**
     * Polls every 100 ms, at most 300 times, which is 30 s. It checks once more after the loop so
     * the failure reflects the final state.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "condition not met in 30 s");
    }

    static DecodedJWT claims(OIDCToken token) {
        return JWT.decode(token.getToken());
    }

    @Test
    @Order(1)
    void monitorStartReplacesOutdatedDaemonThroughLauncher() throws Exception {
        // Starts a 0.5.0 daemon by hand, passing this JVM's pid with -p and logging to
        // old-version.log in BIN. This gives the monitor a running but out-of-date server to
        // replace.
        Process old = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getenv("IDP_STANDIN_CLASSPATH"), "codebase.stubs.idpserver.IdpServerStandIn",
                "--dir", BIN.toString(), "--version", "0.5.0", "-p", String.valueOf(ProcessHandle.current().pid()))
                .redirectErrorStream(true).redirectOutput(BIN.resolve("old-version.log").toFile()).start();
        await(() -> Files.exists(SOCK));

        // Starting the monitor triggers the version check and the replacement; the old process
        // must exit within 10 s.
        IdpDaemonMonitor.keepMonitorAlive();

        assertTrue(old.waitFor(10, TimeUnit.SECONDS), "the out-of-date daemon was asked to exit");
        assertEquals(IdpHealthStatus.IDP_UP_TO_DATE, AccessorProxy.getAccessor().checkHealth(true).getStatus());
        // Only the launched daemon should remain. The permission and file checks pin down what the
        // launcher leaves in BIN.
        assertEquals(1, standIns().size());
        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(BIN.resolve("idp-server"))));
        assertTrue(Files.exists(BIN.resolve(".akless_idp.start")) && Files.exists(BIN.resolve(".akless_idp.proc")));
    }

    @Test
    @Order(2)
    void initEnvConfigOverloadsAnswerTheDaemonsEnv() {
        // The one-argument overload takes the region and namespace from the daemon.
        EnvConfig env = AklessIDTokenProviderFactory.initEnvConfig("job-app");
        assertEquals("cn-hangzhou", env.getRegionId());
        assertEquals("aone", env.getNamespace());

        // The four-argument overload keeps the region, app, group and env it is given; only the
        // network comes from the daemon.
        env = AklessIDTokenProviderFactory.initEnvConfig("cn-shanghai", "job-app", "job-group", "job-env");
        assertEquals("vpc", env.getNetworkType());
        assertEquals("cn-shanghai/job-app/job-group/job-env", String.join("/", env.getRegionId(),
                env.getAppName(), env.getAppGroup(), env.getAppEnv()));

        // a token of this app is a valid bootstrap token: JwtUtil checks it, the daemon reads it
        String bootstrap = AklessIDTokenProviderFactory.getRSAProvider().getIDToken().getToken();
        // Empty region, group and env are filled with the values of the app the token was issued
        // for, as set by the previous call. The token is kept on the config.
        env = AklessIDTokenProviderFactory.initEnvConfig("", "job-app", "", "", bootstrap);
        assertEquals("cn-shanghai/job-group/job-env", String.join("/", env.getRegionId(), env.getAppGroup(),
                env.getAppEnv()));
        assertEquals(bootstrap, env.getBootstrapToken());

        // A bootstrap token for job-app does not fit other-app, and the error names the app that
        // was asked for.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> AklessIDTokenProviderFactory.initEnvConfig("cn-shanghai", "other-app", "g", "e", bootstrap));
        assertTrue(e.getMessage().contains("other-app"));
    }

    @Test
    @Order(3)
    void monitorRestartsKilledDaemon() throws Exception {
        // Waiting on onExit makes sure the old pid is gone before polling for a new one.
        ProcessHandle first = standIns().get(0);
        first.destroy();
        first.onExit().get(10, TimeUnit.SECONDS);

        // Passes once a daemon with a new pid reports up to date. At the 100 ms interval, the 17
        // failed checks take about 1.7 s.
        await(() -> standIns().stream().anyMatch(p -> p.pid() != first.pid())
                && AccessorProxy.getAccessor().checkHealth(false).getStatus() == IdpHealthStatus.IDP_UP_TO_DATE);
    }

    @Test
    @Order(4)
    void idTokensFromTheDaemon() {
        IAklessIDTokenProvider rsa = AklessIDTokenProviderFactory.getRSAProvider();
        OIDCToken token = rsa.getIDToken();
        DecodedJWT jwt = claims(token);
        assertEquals("RS256", jwt.getAlgorithm());
        // The issuer carries the region set in test 2, and the subject is app:env:group.
        assertEquals("https://aliyun-app-idp-cn-shanghai.oss-cn-shanghai.aliyuncs.com", jwt.getIssuer());
        assertEquals("job-app:job-env:job-group", jwt.getSubject());
        assertEquals(List.of("aliyun-oidc-sts"), jwt.getAudience());
        // A second getIDToken returns the cached token unchanged.
        assertEquals(token.getToken(), rsa.getIDToken().getToken());
        assertEquals("HS256", claims(AklessIDTokenProviderFactory.getHMACProvider().getIDToken()).getAlgorithm());

        // Refresh fetches a new token and replaces the cached one, so the getIDToken that follows
        // returns it.
        OIDCToken refreshed = rsa.refreshIDToken();
        assertNotEquals(token.getToken(), refreshed.getToken());
        assertEquals(refreshed.getToken(), rsa.getIDToken().getToken());

        // The on-behalf token keeps the source app's subject but takes job-target as its audience.
        IAklessIDTokenProvider target = new AklessIDTokenProvider("job-target", TokenSignAlg.SIGN_ALG_RSA);
        DecodedJWT onBehalf = claims(target.getIDTokenOnBehalf(TokenCredType.ID_TOKEN, refreshed.getToken()));
        assertEquals("job-app:job-env:job-group", onBehalf.getSubject());
        assertEquals(List.of("job-target"), onBehalf.getAudience());
        // The assumed token's subject is the source app, and this app's identity is carried in
        // act.
        DecodedJWT assumed = claims(target.getIDTokenOnAssumption("aone", "src-app", "src-group", "src-env"));
        assertEquals("src-app:src-env:src-group", assumed.getSubject());
        assertEquals("job-app:job-env:job-group", assumed.getClaim("act").asString());
        // Emp tokens get the subject emp:<id>, so 1001 gives emp:1001.
        assertEquals("emp:1001", claims(target.getIDTokenOnAssumptionForEmp("1001")).getSubject());

        // Failures come back as IdpException with a bracketed code, followed by the server's
        // message.
        IdpException e = assertThrows(IdpException.class, () -> target.getIDTokenOnAssumptionForEmp(""));
        assertTrue(e.getMessage().startsWith("[GET_TOKEN_ON_ASSUMPTION_FOR_EMP_FAILED]"));
        assertTrue(e.getMessage().contains("emp id is required"));
        // x.y.z has the shape of a JWT but is not a valid source credential.
        assertTrue(assertThrows(IdpException.class, () -> target.getIDTokenOnBehalf(TokenCredType.ID_TOKEN, "x.y.z"))
                .getMessage().contains("invalid source credential"));
    }

    @Test
    @Order(5)
    void assumptionProvider() {
        // The arguments are source app, group and env, then the target.
        AklessAssumptionIDTokenProvider provider =
                new AklessAssumptionIDTokenProvider("src-app", "src-group", "src-env", "assumed-target");
        OIDCToken token = provider.getIDToken();
        assertEquals("src-app:src-env:src-group", claims(token).getSubject());
        assertEquals(List.of("assumed-target"), claims(token).getAudience());
        assertNotEquals(token.getToken(), provider.refreshIDToken().getToken());

        // This provider supports only getIDToken and refreshIDToken; each of the other three calls
        // is rejected as unsupported.
        for (Runnable unsupported : List.<Runnable>of(
                () -> provider.getIDTokenOnBehalf(TokenCredType.ID_TOKEN, token.getToken()),
                () -> provider.getIDTokenOnAssumption("aone", "a", "g", "e"),
                () -> provider.getIDTokenOnAssumptionForEmp("1001"))) {
            assertTrue(assertThrows(IdpException.class, unsupported::run).getMessage().startsWith("[UNSUPPORTED_METHOD]"));
        }
    }

    @Test
    @Order(6)
    void certsPerCaller() throws Exception {
        AklessCertProvider provider = new AklessCertProvider("job-caller");
        CaCerts certs = provider.getCerts();
        // getCerts caches, so a second call returns the same object.
        assertSame(certs, provider.getCerts());
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certs.getKeyCertChain()));
        assertEquals("CN=job-caller", cert.getSubjectX500Principal().getName());

        // refreshCerts issues a certificate with a new serial and replaces the cached object.
        CaCerts refreshed = provider.refreshCerts();
        X509Certificate renewed = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(refreshed.getKeyCertChain()));
        assertNotEquals(cert.getSerialNumber(), renewed.getSerialNumber());
        assertSame(refreshed, provider.getCerts());
    }

    @Test
    @Order(7)
    void junixsocketChannelIsTakenFirst() throws Exception {
        // Reads the private internalAccessor and channel fields by reflection, so renaming either
        // breaks this test. With junixsocket present, OkHttpChannel is chosen.
        Field accessor = AccessorProxy.class.getDeclaredField("internalAccessor");
        accessor.setAccessible(true);
        Object idpAccessor = accessor.get(AccessorProxy.getAccessor());
        Field channel = idpAccessor.getClass().getDeclaredField("channel");
        channel.setAccessible(true);
        assertInstanceOf(OkHttpChannel.class, channel.get(idpAccessor));
    }

    @Test
    @Order(8)
    void exitPeerStopsTheDaemonAndTheMonitorLaunchesAnother() throws Exception {
        AccessorProxy proxy = AccessorProxy.getAccessor();
        // Health is checked first so that a daemon is known to be running before its handle is
        // taken.
        assertEquals(IdpHealthStatus.IDP_UP_TO_DATE, proxy.checkHealth(true).getStatus());
        ProcessHandle daemon = standIns().get(0);
        // The daemon has 10 s to exit, and the wait that follows needs a new pid that reports up
        // to date.
        proxy.exitPeer();
        daemon.onExit().get(10, TimeUnit.SECONDS);

        await(() -> standIns().stream().anyMatch(p -> p.pid() != daemon.pid())
                && proxy.checkHealth(false).getStatus() == IdpHealthStatus.IDP_UP_TO_DATE);
    }
}
