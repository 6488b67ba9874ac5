package com.aliyun.akless.credprovider.plugin.common.utils;

import com.aliyun.akless.credprovider.plugin.common.Constants;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP reachability of an HTTPS endpoint.
 */
public class NetAccessUtils {
    private static final int HTTPS_PORT = 443;

    /** True when a connection to the host's port 443 opens within the connection timeout. */
    public static boolean checkAccessibility(String host) {
        try (Socket socket = new Socket()) {
            // Only a TCP connect to port 443 is tried, with no TLS handshake. Any failure,
            // including an unknown host or a timeout, reads as unreachable.
            socket.connect(new InetSocketAddress(host, HTTPS_PORT), Constants.SERVER_CONNECTION_TIMEOUT);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
