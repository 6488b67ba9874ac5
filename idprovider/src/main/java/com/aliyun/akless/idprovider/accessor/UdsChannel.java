/*
 * Base for gRPC channels over a Unix domain socket: a subclass supplies buildChannel, and the
 * constructor then blocks until the channel reports READY. If building or the readiness wait
 * fails, the partly built channel is shut down and the original exception is rethrown, so no open
 * channel is left behind.
 */
package com.aliyun.akless.idprovider.accessor;

import com.aliyun.akless.idprovider.errors.IdpErrorCode;
import com.aliyun.akless.idprovider.errors.IdpException;
import com.aliyun.akless.idprovider.shaded.com.github.rholder.retry.RetryException;
import com.aliyun.akless.idprovider.shaded.com.github.rholder.retry.Retryer;
import com.aliyun.akless.idprovider.shaded.com.github.rholder.retry.RetryerBuilder;
import com.aliyun.akless.idprovider.shaded.com.github.rholder.retry.StopStrategies;
import com.aliyun.akless.idprovider.shaded.com.github.rholder.retry.WaitStrategies;
import com.aliyun.akless.idprovider.shaded.io.grpc.ConnectivityState;
import com.aliyun.akless.idprovider.shaded.io.grpc.ManagedChannel;
import com.aliyun.akless.idprovider.utils.ExceptionUtil;
import com.aliyun.akless.idprovider.utils.config.Config;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public abstract class UdsChannel {

    protected ManagedChannel channel;

    /**
     * Polls every 100 ms while the state is anything but READY, and gives up after
     * GRPC_CONN_TIMEOUT_MILLIS with a RetryException.
     */
    private static final Retryer<ConnectivityState> connRetryer = RetryerBuilder.<ConnectivityState>newBuilder()
            .retryIfResult(state -> !ConnectivityState.READY.equals(state))
            .withStopStrategy(StopStrategies.stopAfterDelay(Config.GRPC_CONN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS))
            .withWaitStrategy(WaitStrategies.fixedWait(100, TimeUnit.MILLISECONDS))
            .build();

    /**
     * buildChannel runs inside this constructor, before subclass field initializers execute, so
     * implementations must rely only on their parameters.
     */
    protected UdsChannel(String serviceName, File sockFile) throws Exception {
        try {
            channel = buildChannel(serviceName, sockFile);
            checkConnState(serviceName);
        } catch (Exception e) {
            shutdown();
            throw e;
        }
    }

    protected abstract ManagedChannel buildChannel(String serviceName, File sockFile) throws Exception;

    protected void checkConnState(String serviceName) {
        try {
            // Clears any reconnect backoff so the first poll can connect at once; getState(true)
            // asks an idle channel to start connecting.
            this.channel.resetConnectBackoff();
            connRetryer.call(() -> this.channel.getState(true));
        } catch (ExecutionException | RetryException e) {
            throw new IdpException(IdpErrorCode.GRPC_SERVICE_NOT_READY, serviceName, ExceptionUtil.normalizeRetryException(e).getMessage());
        }
    }

    public void shutdown() {
        if (this.channel != null) {
            this.channel.shutdown();
        }
    }

    public ManagedChannel getChannel() {
        return channel;
    }
}
