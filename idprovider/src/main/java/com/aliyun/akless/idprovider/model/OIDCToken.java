package com.aliyun.akless.idprovider.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An OIDC ID token (a JWT).
 */
@Getter
@AllArgsConstructor
public class OIDCToken {
    /**
     * Only the encoded token text is kept here. No claims are decoded.
     */
    private final String token;
}
