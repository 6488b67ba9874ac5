/*
 * Pairs each ID provider failure with a readable description and a fatal flag. Only
 * UNSUPPORTED_PLATFORM and GENERATE_IDP_TEMP_DIR_FAILED are built with the flag set. Every other
 * constant goes through the one-argument constructor, which passes false.
 */
package com.aliyun.akless.idprovider.errors;

/**
 * Error codes of the ID provider. A fatal code marks a failure that a later restart of the daemon
 * cannot mend, so the monitor does not start.
 */
public enum IdpErrorCode {
    UNSUPPORTED_METHOD("unsupported method"),
    UNSUPPORTED_PLATFORM("unsupported platform", true),
    ILLEGAL_PARAM("illegal parameter"),
    GENERATE_IDP_TEMP_DIR_FAILED("failed to generate idp bin dir", true),
    /**
     * This code is not fatal, so a failed launch does not by itself stop the monitor from
     * starting.
     */
    LAUNCH_IDP_SERVER_FAILED("failed to launch idp server"),
    DAEMONIZE_IDP_SERVER_FAILED("failed to daemonize idp server"),
    SPAWN_UDS_LISTENER_FAILED("idp server failed to spawn unix socket listener"),
    SPAWN_UDS_WATCHER_FAILED("idp server failed to spawn unix socket watcher"),
    IDP_SERVER_OUT_OF_DATE("idp server out of date"),
    IDP_SERVER_NOT_EXECUTABLE("idp server not executable"),
    EXIT_PEER_SERVER_FAILED("failed to exit peer server"),
    CREATE_GRPC_CHANNEL_FAILED("failed to create grpc channel"),
    CREATE_GRPC_ACCESSOR_FAILED("failed to create grpc accessor"),
    GRPC_SERVICE_NOT_READY("grpc service not ready"),
    GRPC_SERVICE_UNRESPONSIVE("grpc service unresponsive"),
    INIT_ENV_CONFIG_FAILED("failed to init env config"),
    RETRIEVE_TOKEN_FAILED("failed to retrieve id token"),
    REFRESH_TOKEN_FAILED("failed to refresh id token"),
    GET_TOKEN_ON_BEHALF_FAILED("failed to get id token on behalf"),
    GET_TOKEN_ON_ASSUMPTION_FOR_APP_FAILED("failed to get id token on assumption for application"),
    GET_TOKEN_ON_ASSUMPTION_FOR_EMP_FAILED("failed to get id token on assumption for employee"),
    RETRIEVE_CACERTS_FAILED("failed to retrieve certs"),
    REFRESH_CACERTS_FAILED("failed to refresh certs");

    private final String description;
    private final boolean fatal;

    /**
     * Delegates with fatal set to false, so a new constant given only a description is non-fatal
     * by default.
     */
    IdpErrorCode(String description) {
        this(description, false);
    }

    IdpErrorCode(String description, boolean fatal) {
        this.description = description;
        this.fatal = fatal;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Read to decide whether the monitor may start; it returns false for every code except the two
     * built with true.
     */
    public boolean isFatal() {
        return fatal;
    }
}
