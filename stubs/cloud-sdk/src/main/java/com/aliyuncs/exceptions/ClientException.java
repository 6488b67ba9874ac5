// Stand-in for the core SDK's client-side exception (an error code and a message).
package com.aliyuncs.exceptions;

public class ClientException extends Exception {
    private final String errCode;

    public ClientException(String errCode, String errMsg) {
        super(errCode + ": " + errMsg);
        this.errCode = errCode;
    }

    public String getErrCode() {
        return errCode;
    }
}
