package com.aliyun.akless.idprovider.enums;

/**
 * Signing algorithm of an ID token. The code is the number of the proto enums
 * Idprovider.SignAlg and SecretsOuterClass.SignAlgorithm.
 */
public enum TokenSignAlg {
    /**
     * Codes are explicit, so reordering the constants keeps 0 for RSA and 1 for HMAC.
     */
    SIGN_ALG_RSA(0, "rsa"),
    SIGN_ALG_HMAC(1, "hmac");

    private final int code;
    private final String alg;

    TokenSignAlg(int code, String alg) {
        this.code = code;
        this.alg = alg;
    }

    public int getCode() {
        return code;
    }

    public String getAlg() {
        return alg;
    }
}
