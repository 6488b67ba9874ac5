/*
 * Checks whether a host accepts TCP connections on a port, trying once with a 1-second connect
 * timeout and then once with a 2-second one.
 */
package com.aliyun.akless.idprovider.utils;

import java.net.InetSocketAddress;
import java.net.Socket;

public class NetUtil {
    public static boolean checkUrlReachable(String url, int port) {
        // An empty host or a non-positive port fails without any connection attempt.
        if (StringUtil.isEmpty(url) || port <= 0) {
            return false;
        }
        return checkOpenPort(url, port, 1000) || checkOpenPort(url, port, 2000);
    }

    private static boolean checkOpenPort(String domain, int port, int timeout) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(domain, port), timeout);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
