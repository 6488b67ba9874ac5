/*
 * Talks to the instance metadata service. hasMetaServiceAccess only checks that the host accepts a
 * TCP connection; fetchInstanceId first PUTs for a session token, then GETs the instance id with
 * that token. Both go through url(), so setting AKLESS_CP_META_ENDPOINT redirects every request.
 */
package com.aliyun.akless.credprovider.plugin.common.metaservice;

import com.aliyun.akless.credprovider.plugin.common.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

/**
 * The instance metadata service, in token mode. Its host (with an optional port) comes from the
 * environment variable AKLESS_CP_META_ENDPOINT, else Constants.META_ENDPOINT.
 */
public class MetaService {
    private static final String TOKEN_TTL_HEADER = "X-aliyun-ecs-metadata-token-ttl-seconds";
    private static final String TOKEN_HEADER = "X-aliyun-ecs-metadata-token";
    /**
     * The token is requested with a lifetime of 21600 seconds, but fetchInstanceId uses it once,
     * right away.
     */
    private static final String TOKEN_TTL_SECONDS = "21600";

    public static boolean hasMetaServiceAccess() {
        try (Socket socket = new Socket()) {
            URL url = new URL(url(Constants.META_APITOKEN_URL));
            // InetSocketAddress needs a number, so a URL with no port falls back to its scheme's
            // default, for example 80 for http.
            socket.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort()),
                    Constants.SERVER_CONNECTION_TIMEOUT);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String fetchInstanceId() throws IOException {
        String token = request("PUT", url(Constants.META_APITOKEN_URL), TOKEN_TTL_HEADER, TOKEN_TTL_SECONDS);
        return request("GET", url(Constants.META_INSTANCEID_URL), TOKEN_HEADER, token);
    }

    private static String url(String constantUrl) {
        String host = System.getenv("AKLESS_CP_META_ENDPOINT");
        // Only the Constants.META_ENDPOINT text inside the constant URL is replaced, so the
        // override may carry a port, such as "host:8080", and keeps the original path.
        return StringUtils.isBlank(host) ? constantUrl : constantUrl.replace(Constants.META_ENDPOINT, host);
    }

    private static String request(String method, String url, String header, String value) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(Constants.SERVER_CONNECTION_TIMEOUT);
        conn.setReadTimeout(Constants.SERVER_RW_TIMEOUT);
        conn.setRequestMethod(method);
        conn.setRequestProperty(header, value);
        int status = conn.getResponseCode();
        // Any status other than 200 becomes an IOException naming the method, status and URL. The
        // body is read only on success and is trimmed of surrounding whitespace.
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("metadata service answered " + status + " to " + method + " " + url);
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }
}
