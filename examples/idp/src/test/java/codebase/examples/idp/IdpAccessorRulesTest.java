/*
 * Tests IdpAccessor directly against an IdpServerStandIn started in-process on the bin dir's
 * socket. The tests cover which channel the accessor picks and how its token cache chooses between
 * primary and backup tokens and hides an outage. They also cover how a MismatchParam error drops
 * the env config, which gRPC codes are retried, and how a server offering only the v0 controller
 * is handled. All tests share one server and the mutable SETTINGS. Any test that stops the server
 * or changes the TTL therefore restores it in a finally block.
 */
package codebase.examples.idp;

import codebase.stubs.idpserver.IdpServerStandIn;
import com.aliyun.akless.idprovider.accessor.IdpAccessor;
import com.aliyun.akless.idprovider.accessor.NettyNativeChannel;
import com.aliyun.akless.idprovider.accessor.config.RequestConfig;
import com.aliyun.akless.idprovider.enums.IdpHealthStatus;
import com.aliyun.akless.idprovider.enums.TokenSignAlg;
import com.aliyun.akless.idprovider.model.OIDCToken;
import com.aliyun.akless.idprovider.model.TokenFactor;
import com.aliyun.akless.idprovider.proto.idproviderv0.ControllerServiceGrpc;
import com.aliyun.akless.idprovider.proto.idproviderv0.IdproviderV0;
import com.aliyun.akless.idprovider.shaded.io.grpc.Server;
import com.aliyun.akless.idprovider.shaded.io.grpc.Status;
import com.aliyun.akless.idprovider.shaded.io.grpc.StatusRuntimeException;
import com.aliyun.akless.idprovider.shaded.io.grpc.netty.NettyServerBuilder;
import com.aliyun.akless.idprovider.shaded.io.grpc.stub.StreamObserver;
import com.aliyun.akless.idprovider.shaded.io.netty.channel.epoll.EpollEventLoopGroup;
import com.aliyun.akless.idprovider.shaded.io.netty.channel.epoll.EpollServerDomainSocketChannel;
import com.aliyun.akless.idprovider.shaded.io.netty.channel.unix.DomainSocketAddress;
import com.auth0.jwt.JWT;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules IdpAccessor rests on, against an in-process idp-server stand-in on
 * APP_IDP_BIN_DIR/.akless_idp.sock. The pom runs this JVM without junixsocket, so every accessor
 * here takes the Netty epoll channel.
 */
class IdpAccessorRulesTest {

    /**
     * Paths.get throws on null, so a missing APP_IDP_BIN_DIR fails class initialisation.
     */
    static final Path BIN = Paths.get(System.getenv("APP_IDP_BIN_DIR"));
    /**
     * Tests assign these fields while the server runs and expect the next token issued to follow
     * them.
     */
    static final IdpServerStandIn.Settings SETTINGS = new IdpServerStandIn.Settings();
    /**
     * Every request here gets 3000 ms, the same 3 s the retry test measures against.
     */
    static final RequestConfig REQUEST = new RequestConfig(3000);
    static IdpServerStandIn server;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(BIN);
        SETTINGS.region = "cn-rules";
        SETTINGS.network = "vpc";
        server = IdpServerStandIn.startIdpServer(BIN, SETTINGS, () -> { });
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * initEnvConfig also sets the server's env, so the accessor built last decides what the server
     * holds. Only the app name varies between calls.
     */
    static IdpAccessor accessor(String app) throws Exception {
        IdpAccessor accessor = new IdpAccessor();
        accessor.initEnvConfig(REQUEST, "cn-rules", "aone", app, "g", "e", "");
        return accessor;
    }

    /**
     * Counts whole seconds until exp, truncated toward zero, so a fresh hour-long token reads 3599
     * or 3600.
     */
    static long secondsLeft(OIDCToken token) {
        return (JWT.decode(token.getToken()).getExpiresAt().getTime() - System.currentTimeMillis()) / 1000;
    }

    @Test
    void nettyChannelWhenJunixsocketIsMissing() throws Exception {
        // This proves junixsocket is absent, which is the premise of the check below. Without it,
        // the check would not be testing the fallback.
        assertThrows(ClassNotFoundException.class, () -> Class.forName("org.newsclub.net.unix.AFUNIXSocketAddress"));
        IdpAccessor accessor = accessor("netty-app");
        // Reads the private channel field by reflection, so renaming that field breaks this test.
        Field channel = IdpAccessor.class.getDeclaredField("channel");
        channel.setAccessible(true);
        assertInstanceOf(NettyNativeChannel.class, channel.get(accessor));
        // The subject is app:env:group, so netty-app, g and e give netty-app:e:g.
        assertEquals("netty-app:e:g", JWT.decode(accessor.getIDToken(REQUEST,
                new TokenFactor(TokenSignAlg.SIGN_ALG_HMAC, "t")).getToken()).getSubject());
    }

    @Test
    void primaryTokenUntilTheExpiryGapThenBackupAndTheCacheHidesFailures() throws Exception {
        IdpAccessor accessor = accessor("cache-app");
        // far and near are cached apart, so near is fetched afresh at the shorter TTL.
        TokenFactor far = new TokenFactor(TokenSignAlg.SIGN_ALG_RSA, "far");
        TokenFactor near = new TokenFactor(TokenSignAlg.SIGN_ALG_RSA, "near");
        try {
            SETTINGS.tokenTtlSeconds = 3600;
            OIDCToken primary = accessor.getIDToken(REQUEST, far);
            assertTrue(secondsLeft(primary) > 3500 && secondsLeft(primary) <= 3600);
            // a primary living 5 min is inside the 10 min gap: the backup (twice as long) is served
            SETTINGS.tokenTtlSeconds = 300;
            // Worked numbers: the primary lives 300 s and the backup 600 s, so more than 500 s
            // left can only come from the backup.
            assertTrue(secondsLeft(accessor.getIDToken(REQUEST, near)) > 500);

            // With the server down, getIDToken still returns the cached far primary, while
            // refreshIDToken has to reach the server and throws.
            server.stop();
            assertEquals(primary.getToken(), accessor.getIDToken(REQUEST, far).getToken());
            assertThrows(Exception.class, () -> accessor.refreshIDToken(REQUEST, far));
        } finally {
            // The TTL is restored before the restart so later tests get hour-long tokens. This
            // runs even after a failed assertion.
            SETTINGS.tokenTtlSeconds = 3600;
            server = IdpServerStandIn.startIdpServer(BIN, SETTINGS, () -> { });
        }
    }

    @Test
    void mismatchParamClearsTheCachedEnvConfig() throws Exception {
        IdpAccessor first = accessor("app-one");
        // This re-inits the server as app-two, so the env config held by first no longer matches
        // it.
        accessor("app-two");
        TokenFactor factor = new TokenFactor(TokenSignAlg.SIGN_ALG_RSA, "mismatch");

        Exception e = assertThrows(Exception.class, () -> first.getIDToken(REQUEST, factor));
        assertTrue(e.getMessage().contains("MismatchParam"));
        // sent without the dropped env config, the request takes the daemon's
        assertEquals("app-two:e:g", JWT.decode(first.getIDToken(REQUEST, factor).getToken()).getSubject());
    }

    @Test
    void onlyUnavailableAndDeadlineExceededAreRetried() throws Exception {
        IdpAccessor accessor = accessor("retry-app");
        TokenFactor factor = new TokenFactor(TokenSignAlg.SIGN_ALG_RSA, "retry");

        long start = System.currentTimeMillis();
        // An empty emp id gets a status that is not retried, so it fails as an ExecutionException
        // well inside one second.
        Exception invalid = assertThrows(Exception.class,
                () -> accessor.getIDTokenOnAssumptionForEmp(REQUEST, "", factor, false));
        assertInstanceOf(ExecutionException.class, invalid);
        assertTrue(System.currentTimeMillis() - start < 1000);

        start = System.currentTimeMillis();
        // Even with RequestConfig(0), the call takes at least 3000 ms. This shows
        // DEADLINE_EXCEEDED is retried until a 3 s budget is spent.
        Exception deadline = assertThrows(Exception.class,
                () -> accessor.getIDTokenOnAssumptionForEmp(new RequestConfig(0), "1001", factor, false));
        assertEquals(Status.Code.DEADLINE_EXCEEDED, ((StatusRuntimeException) deadline.getCause()).getStatus().getCode());
        assertTrue(System.currentTimeMillis() - start >= 3000, "retried until the 3 s budget is spent");

        // With no server listening, the connection fails with UNAVAILABLE, which is retried for
        // the same 3 s.
        server.stop();
        try {
            start = System.currentTimeMillis();
            Exception unavailable = assertThrows(Exception.class,
                    () -> accessor.getIDTokenOnAssumptionForEmp(REQUEST, "1001", factor, false));
            assertEquals(Status.Code.UNAVAILABLE, ((StatusRuntimeException) unavailable.getCause()).getStatus().getCode());
            assertTrue(System.currentTimeMillis() - start >= 3000);
        } finally {
            server = IdpServerStandIn.startIdpServer(BIN, SETTINGS, () -> { });
        }
    }

    @Test
    void olderServerIsOutOfDateAndExitsThroughTheV0Request() throws Exception {
        // The regular server is stopped first so the older one can bind the same socket path.
        server.stop();
        // exitServer runs on the server's thread while the test thread reads the list.
        List<String> exits = new CopyOnWriteArrayList<>();
        // A one-element array lets the service reach its own server, which is only assigned after
        // start returns.
        Server[] older = new Server[1];
        EpollEventLoopGroup loop = new EpollEventLoopGroup(1);
        try {
            // an older idp-server: only the v0 ControllerService, so the new methods are UNIMPLEMENTED
            older[0] = NettyServerBuilder.forAddress(new DomainSocketAddress(BIN.resolve(IdpServerStandIn.SOCK_NAME).toFile()))
                    .channelType(EpollServerDomainSocketChannel.class).bossEventLoopGroup(loop).workerEventLoopGroup(loop)
                    .addService(new ControllerServiceGrpc.ControllerServiceImplBase() {
                        @Override
                        public void exitServer(IdproviderV0.ExitServerRequest request,
                                               StreamObserver<IdproviderV0.ExitServerResponse> observer) {
                            exits.add(request.getIdentifier());
                            observer.onNext(IdproviderV0.ExitServerResponse.getDefaultInstance());
                            observer.onCompleted();
                            // Shutting down after the reply mirrors a real exit.
                            older[0].shutdown();
                        }
                    }).build().start();
            IdpAccessor accessor = new IdpAccessor();
            // checkHealth reads UNIMPLEMENTED on the new methods as IDP_OUT_OF_DATE rather than
            // failing.
            assertEquals(IdpHealthStatus.IDP_OUT_OF_DATE, accessor.checkHealth(false).getStatus());
            accessor.exitPeer();
            // exitPeer falls back to the v0 ExitServer call, which is recorded exactly once with
            // the id-provider-sdk identifier.
            assertEquals(List.of("id-provider-sdk"), exits);
        } finally {
            // shutdownNow covers a run that never reached exitServer. The regular server is then
            // restarted for the tests that follow.
            older[0].shutdownNow();
            loop.shutdownGracefully();
            server = IdpServerStandIn.startIdpServer(BIN, SETTINGS, () -> { });
        }
    }
}
