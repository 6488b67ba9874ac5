package com.aliyun.akless.idprovider.model;

import com.aliyun.akless.idprovider.enums.TokenSignAlg;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * What an ID token is asked for: the signing algorithm and the target service. Equal factors share
 * one cached token.
 */
@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class TokenFactor {
    /**
     * Both fields take part in equals and hashCode. An RSA and an HMAC request for the same
     * service are two keys.
     */
    private final TokenSignAlg signAlg;
    private final String targetService;
}
