/*
 * Builds a plaintext gRPC channel over a Unix domain socket using Netty's native transports,
 * preferring epoll and falling back to kqueue. The event loop group created for the chosen
 * transport is kept in elg, so shutdown can release its threads before delegating to the parent
 * class.
 */
package com.aliyun.akless.idprovider.accessor;

import com.aliyun.akless.idprovider.errors.IdpErrorCode;
import com.aliyun.akless.idprovider.errors.IdpException;
import com.aliyun.akless.idprovider.shaded.io.grpc.ManagedChannel;
import com.aliyun.akless.idprovider.shaded.io.grpc.netty.NettyChannelBuilder;
import com.aliyun.akless.idprovider.shaded.io.netty.channel.MultithreadEventLoopGroup;
import com.aliyun.akless.idprovider.shaded.io.netty.channel.epoll.Epoll;
import com.aliyun.akless.idprovider.shaded.io.netty.channel.epoll.EpollDomainSocketChannel;
import com.aliyun.akless.idprovider.shaded.io.netty.channel.epoll.EpollEventLoopGroup;
import com.aliyun.akless.idprovider.shaded.io.netty.channel.kqueue.KQueue;
import com.aliyun.akless.idprovider.shaded.io.netty.channel.kqueue.KQueueDomainSocketChannel;
import com.aliyun.akless.idprovider.shaded.io.netty.channel.kqueue.KQueueEventLoopGroup;
import com.aliyun.akless.idprovider.shaded.io.netty.channel.unix.DomainSocketAddress;
import com.aliyun.akless.idprovider.shaded.io.netty.util.concurrent.DefaultThreadFactory;

import java.io.File;

public class NettyNativeChannel extends UdsChannel {

    private MultithreadEventLoopGroup elg;

    public NettyNativeChannel(String serviceName, File sockFile) throws Exception {
        super(serviceName, sockFile);
    }

    @Override
    protected ManagedChannel buildChannel(String serviceName, File sockFile) throws IdpException {
        DomainSocketAddress address = new DomainSocketAddress(sockFile);
        NettyChannelBuilder builder = NettyChannelBuilder.forAddress(address).usePlaintext();
        DefaultThreadFactory tf = new DefaultThreadFactory("akless-idp-accessor", true);
        // Epoll is available on Linux and KQueue on macOS and BSD. Each transport needs its own
        // channel class and event loop group, paired as in these branches. The daemon thread
        // factory keeps these threads from blocking JVM exit.
        if (Epoll.isAvailable()) {
            this.elg = new EpollEventLoopGroup(tf);
            return builder.channelType(EpollDomainSocketChannel.class).eventLoopGroup(elg).build();
        } else if (KQueue.isAvailable()) {
            this.elg = new KQueueEventLoopGroup(tf);
            return builder.channelType(KQueueDomainSocketChannel.class).eventLoopGroup(elg).build();
        } else {
            // Neither native transport loaded, so the message gives the service name and then both
            // reasons, epoll first and kqueue second.
            throw new IdpException(IdpErrorCode.UNSUPPORTED_PLATFORM, String.format("[%s] (1) %s; (2) %s", serviceName, Epoll.unavailabilityCause().getMessage(), KQueue.unavailabilityCause().getMessage()));
        }
    }

    @Override
    public void shutdown() {
        // elg is null if buildChannel threw or never ran. shutdownGracefully returns without
        // waiting for the threads to stop.
        if (this.elg != null) {
            this.elg.shutdownGracefully();
        }
        super.shutdown();
    }
}
