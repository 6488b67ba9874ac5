/*
 * Builds a plaintext gRPC channel on the OkHttp transport whose sockets come from a junixsocket
 * factory fixed to the given socket file. This lets the OkHttp client, which otherwise expects
 * TCP, reach the service over a Unix domain socket.
 */
package com.aliyun.akless.idprovider.accessor;

import com.aliyun.akless.idprovider.shaded.io.grpc.ManagedChannel;
import com.aliyun.akless.idprovider.shaded.io.grpc.okhttp.OkHttpChannelBuilder;

import java.io.File;
import java.net.Socket;
import java.net.SocketAddress;

import org.newsclub.net.unix.AFSocketAddress;
import org.newsclub.net.unix.AFSocketFactory;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class OkHttpChannel extends UdsChannel {

    public OkHttpChannel(String serviceName, File sockFile) throws Exception {
        super(serviceName, sockFile);
    }

    @Override
    protected ManagedChannel buildChannel(String serviceName, File sockFile) throws Exception {
        SocketAddress addr = AFUNIXSocketAddress.of(sockFile);
        AFSocketFactory<AFSocketAddress> socketFactory = new AFSocketFactory.FixedAddressSocketFactory(addr);
        // open and close one socket to make sure the factory works before building the channel
        Socket sock = socketFactory.createSocket();
        if (sock != null) {
            sock.close();
        }
        // The host and port only satisfy the builder; sockets come from the factory, which is
        // bound to the socket file's address.
        return OkHttpChannelBuilder.forAddress("localhost", 0).usePlaintext().socketFactory(socketFactory).build();
    }
}
