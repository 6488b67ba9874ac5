// Stand-in for the idp-server daemon and the in-pod trusted-provider: one gRPC server on a Unix socket.
package codebase.stubs.idpserver;

import com.aliyun.akless.idprovider.shaded.io.grpc.BindableService;
import com.aliyun.akless.idprovider.shaded.io.grpc.Server;
import com.aliyun.akless.idprovider.shaded.io.grpc.netty.NettyServerBuilder;
import com.aliyun.akless.idprovider.shaded.io.netty.channel.epoll.EpollEventLoopGroup;
import com.aliyun.akless.idprovider.shaded.io.netty.channel.epoll.EpollServerDomainSocketChannel;
import com.aliyun.akless.idprovider.shaded.io.netty.channel.unix.DomainSocketAddress;
import com.aliyun.akless.idprovider.shaded.io.netty.util.concurrent.DefaultThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * Serves idprovider.IdpService and idprovider.ControllerService on {@code <dir>/.akless_idp.sock}
 * ({@code --dir DIR}), or secrets.Secrets on the socket named by TRUSTED_PROVIDER_SOCKET_PATH
 * ({@code --trusted}), with the shaded grpc-netty server over epoll domain sockets.
 * <p>Options: {@code -p PID} (exit once that process is gone), {@code --version V} (default 0.6.2),
 * {@code --region R} (idp-server: region when a caller
 * gives none, default cn-hangzhou), {@code --network N} (default vpc); trusted-provider meta info:
 * {@code --region --app --group --env --network}, empty when not given.
 */
public class IdpServerStandIn {

    private static final Logger logger = LoggerFactory.getLogger(IdpServerStandIn.class);

    public static final String SOCK_NAME = ".akless_idp.sock";

    /** What the stand-in answers with; read on every request, so a test may change it while it runs. */
    public static class Settings {
        public volatile String version = "0.6.2";
        public volatile long tokenTtlSeconds = 3600;
        public volatile String region = "";
        public volatile String network = "";
        public volatile String app = "";
        public volatile String group = "";
        public volatile String env = "";
        public volatile String cloudType = "public";
        public volatile String baseDomain = "aliyun";
    }

    private final Path socket;
    private final Server server;
    private final EpollEventLoopGroup boss;
    private final EpollEventLoopGroup workers;

    private IdpServerStandIn(Path socket, BindableService... services) throws Exception {
        this.socket = socket;
        Files.deleteIfExists(socket);
        DefaultThreadFactory threads = new DefaultThreadFactory("idp-standin", true);
        boss = new EpollEventLoopGroup(1, threads);
        workers = new EpollEventLoopGroup(2, threads);
        NettyServerBuilder builder = NettyServerBuilder.forAddress(new DomainSocketAddress(socket.toFile()))
                .channelType(EpollServerDomainSocketChannel.class)
                .bossEventLoopGroup(boss)
                .workerEventLoopGroup(workers);
        for (BindableService service : services) {
            builder.addService(service);
        }
        server = builder.build().start();
        logger.info("stand-in listening on {}", socket);
    }

    /** The idp-server on {@code <dir>/.akless_idp.sock}; ExitServer runs onExit after answering. */
    public static IdpServerStandIn startIdpServer(Path dir, Settings settings, Runnable onExit) throws Exception {
        IdpServices services = new IdpServices(new TokenIssuer(), settings, onExit);
        return new IdpServerStandIn(dir.resolve(SOCK_NAME), services.idp(), services.controller());
    }

    /** The trusted-provider on the given socket path, answering with the meta info of settings. */
    public static IdpServerStandIn startTrustedProvider(Path socket, Settings settings) throws Exception {
        Files.createDirectories(socket.toAbsolutePath().getParent());
        return new IdpServerStandIn(socket, new TrustedProviderService(new TokenIssuer(), settings));
    }

    public Path getSocket() {
        return socket;
    }

    /** Stops serving and removes the socket. */
    public void stop() {
        server.shutdown();
        try {
            if (!server.awaitTermination(2, TimeUnit.SECONDS)) {
                server.shutdownNow();
            }
            Files.deleteIfExists(socket);
        } catch (Exception e) {
            logger.warn("failed to stop cleanly: {}", e.toString());
        }
        boss.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        workers.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        logger.info("stand-in on {} stopped", socket);
    }

    public static void main(String[] args) throws Exception {
        Settings settings = new Settings();
        String dir = null;
        boolean trusted = false;
        long watchPid = -1;
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i]) {
                case "--trusted": trusted = true; continue;
                case "--dir": dir = value; break;
                case "-p": watchPid = Long.parseLong(value); break;
                case "--version": settings.version = value; break;
                case "--region": settings.region = value; break;
                case "--network": settings.network = value; break;
                case "--app": settings.app = value; break;
                case "--group": settings.group = value; break;
                case "--env": settings.env = value; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
            i++;
        }
        IdpServerStandIn[] running = new IdpServerStandIn[1];
        Runnable exit = () -> {
            try {
                running[0].stop();
            } finally {
                System.exit(0);
            }
        };
        if (trusted) {
            String sock = System.getenv("TRUSTED_PROVIDER_SOCKET_PATH");
            if (sock == null || sock.isEmpty()) {
                throw new IllegalStateException("TRUSTED_PROVIDER_SOCKET_PATH is not set");
            }
            running[0] = startTrustedProvider(Paths.get(sock), settings);
        } else {
            if (dir == null) {
                throw new IllegalArgumentException("--dir or --trusted is required");
            }
            if (settings.region.isEmpty()) {
                settings.region = "cn-hangzhou";
            }
            if (settings.network.isEmpty()) {
                settings.network = "vpc";
            }
            logger.info("idp-server stand-in {} starting, IDP_REINIT={}", settings.version, System.getenv("IDP_REINIT"));
            running[0] = startIdpServer(Paths.get(dir), settings, () -> new Thread(exit).start());
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                Files.deleteIfExists(running[0].getSocket());
            } catch (Exception ignored) {
            }
        }));
        if (watchPid > 0) {
            long pid = watchPid;
            ProcessHandle.of(pid).map(ProcessHandle::onExit).ifPresentOrElse(
                    gone -> gone.thenRun(() -> {
                        logger.info("process {} is gone, exiting", pid);
                        exit.run();
                    }),
                    () -> {
                        logger.info("process {} is gone, exiting", pid);
                        exit.run();
                    });
        }
        running[0].server.awaitTermination();
    }
}
