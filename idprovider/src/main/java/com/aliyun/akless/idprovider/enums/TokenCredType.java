package com.aliyun.akless.idprovider.enums;

/**
 * Type of the source credential an ID token is asked for on behalf of. The code is the number of
 * the proto enums SourceCredentialType.
 */
public enum TokenCredType {
    /**
     * Only code 0 exists; a new type needs its matching proto number.
     */
    ID_TOKEN(0, "id_token");

    private final int code;
    private final String type;

    TokenCredType(int code, String type) {
        this.code = code;
        this.type = type;
    }

    public int getCode() {
        return code;
    }

    public String getType() {
        return type;
    }
}
