/*
 * Holds process-wide timeouts and intervals in milliseconds, plus fixed default names, set once by
 * the static initializer according to the OS name. Linux gets shorter init, service-access,
 * certificate and first-credential timeouts; other systems get longer ones. The remaining values
 * are the same on both.
 */
package com.aliyun.akless.idprovider.utils.config;

public class Config {

    /**
     * These fields are not final, so the values assigned below can be replaced at runtime.
     */
    public static long CHECK_HEALTH_INTERVAL_MILLIS;
    public static long GRPC_CONN_TIMEOUT_MILLIS;
    public static long INIT_ENV_TIMEOUT_MILLIS;
    public static long GRPC_SVC_ACCESS_TIMEOUT_MILLIS;
    public static long GRPC_CERTS_ACCESS_TIMEOUT_MILLIS;
    public static long GRPC_EXIT_TIMEOUT_MILLIS;
    public static long GRPC_FIRST_GET_CREDENTIAL_TIMEOUT_MILLIS;

    public static long DAEMON_LOCK_TIMEOUT_MILLIS;
    public static long TOKEN_EXPIRE_GAP_MILLIS;

    public static final String DEFAULT_ENV_NAMESPACE = "aone";
    public static final String DEFAULT_CLOUD_TYPE = "public";
    public static final String DEFAULT_BASE_DOMAIN = "aliyun";

    static {
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("linux")) {
            CHECK_HEALTH_INTERVAL_MILLIS = 5 * 1000;
            GRPC_CONN_TIMEOUT_MILLIS = 3 * 1000;
            INIT_ENV_TIMEOUT_MILLIS = 5 * 1000;
            GRPC_SVC_ACCESS_TIMEOUT_MILLIS = 3 * 1000;
            GRPC_CERTS_ACCESS_TIMEOUT_MILLIS = 5 * 1000;
            GRPC_EXIT_TIMEOUT_MILLIS = 10 * 1000;
            GRPC_FIRST_GET_CREDENTIAL_TIMEOUT_MILLIS = 10 * 1000;

            DAEMON_LOCK_TIMEOUT_MILLIS = 30 * 1000;
            // 10 * 60 * 1000 is 600000 ms, which is ten minutes.
            TOKEN_EXPIRE_GAP_MILLIS = 10 * 60 * 1000;
        } else {
            // non linux, such as 'windows'
            CHECK_HEALTH_INTERVAL_MILLIS = 5 * 1000;
            GRPC_CONN_TIMEOUT_MILLIS = 3 * 1000;
            // For example, init takes 15000 ms here against 5000 on Linux, and the first
            // credential fetch takes 60000 against 10000.
            INIT_ENV_TIMEOUT_MILLIS = 15 * 1000;
            GRPC_SVC_ACCESS_TIMEOUT_MILLIS = 15 * 1000;
            GRPC_CERTS_ACCESS_TIMEOUT_MILLIS = 15 * 1000;
            GRPC_EXIT_TIMEOUT_MILLIS = 10 * 1000;
            GRPC_FIRST_GET_CREDENTIAL_TIMEOUT_MILLIS = 60 * 1000;

            DAEMON_LOCK_TIMEOUT_MILLIS = 30 * 1000;
            TOKEN_EXPIRE_GAP_MILLIS = 10 * 60 * 1000;
        }
    }
}
