/*
 * Pairs a CredProviderCode's name with a message built from the code's text, plus any detail or
 * cause. getCode and getMsg return these two parts separately.
 */
package com.aliyun.akless.credprovider.plugin.common.error;

/**
 * A code and a message; getMessage() is "code: message", the message ending with the cause's
 * message when there is one.
 */
public class CredProviderException extends Exception {
    private final String code;
    private final String msg;

    public CredProviderException(CredProviderCode code) {
        this(code, code.getMessage(), null);
    }

    public CredProviderException(CredProviderCode code, String detail) {
        this(code, code.getMessage() + ": " + detail, null);
    }

    private CredProviderException(CredProviderCode code, String msg, Throwable cause) {
        // The exception text puts the code first, so getMessage() gives "ErrEnvInit: failed to
        // initialize the akless environment", while getMsg() leaves the prefix off.
        super(code.getCode() + ": " + msg, cause);
        this.code = code.getCode();
        this.msg = msg;
    }

    public static CredProviderException buildCredProviderException(CredProviderCode code, Throwable cause) {
        if (cause == null) {
            return new CredProviderException(code);
        }
        // The cause's message is added after a colon, and the cause is kept so its stack trace
        // prints with this one.
        return new CredProviderException(code, code.getMessage() + ": " + cause.getMessage(), cause);
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
