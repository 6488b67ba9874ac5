package com.aliyun.akless.idprovider.errors;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Unchecked error of the ID provider. The message names the code and carries the arguments
 * verbatim, in order, e.g. "[RETRIEVE_TOKEN_FAILED] failed to retrieve id token: SIGN_ALG_RSA,
 * aliyun-oidc-sts, connection refused".
 */
public class IdpException extends RuntimeException {

    private final IdpErrorCode errorCode;

    public IdpException(IdpErrorCode errorCode, Object... args) {
        super(buildMessage(errorCode, args));
        this.errorCode = errorCode;
    }

    /**
     * Whether an error is fatal depends on the code alone, never on the arguments.
     */
    public boolean isFatal() {
        return errorCode.isFatal();
    }

    private static String buildMessage(IdpErrorCode errorCode, Object... args) {
        String message = String.format("[%s] %s", errorCode.name(), errorCode.getDescription());
        // With null or no arguments the message is only the bracketed code and the description,
        // with no trailing colon.
        if (args == null || args.length == 0) {
            return message;
        }
        // String.valueOf prints a null argument as "null".
        return message + ": " + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", "));
    }
}
