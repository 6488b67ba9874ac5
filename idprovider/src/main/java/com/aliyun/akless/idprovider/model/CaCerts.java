package com.aliyun.akless.idprovider.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The caller's key and certificate chain and the certificates it trusts, as the server sends them.
 */
@Getter
@AllArgsConstructor
public class CaCerts {
    /**
     * Lombok stores and returns these arrays as given, without a copy.
     */
    private final byte[] keyCertChain;
    private final byte[] privateKey;
    private final byte[] trustedCerts;
}
