/*
 * Each instance gets its message from one of the two factories, because the constructor is
 * private.
 */
package com.aliyun.migration.api.exception;

import lombok.Getter;

/**
 * An unchecked failure of a migration step, carrying its error code.
 */
@Getter
public class BwmException extends RuntimeException {

    private final BwmServiceErrorCode errorCode;

    private BwmException(BwmServiceErrorCode errorCode, String message) {
        // For example, asBwmException(NODE_CONVERT_FAILED) gives the message "NODE_CONVERT_FAILED:
        // node convert failed".
        super(errorCode.name() + ": " + message);
        this.errorCode = errorCode;
    }

    public static BwmException asBwmException(BwmServiceErrorCode errorCode) {
        return new BwmException(errorCode, errorCode.getDescription());
    }

    public static BwmException asBwmException(BwmServiceErrorCode errorCode, String message) {
        return new BwmException(errorCode, message);
    }
}
