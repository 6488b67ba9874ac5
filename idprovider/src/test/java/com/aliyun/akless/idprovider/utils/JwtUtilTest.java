/*
 * Checks that JwtUtil.parseEnvConfigFromToken takes the region from the token's issuer and takes
 * app name, environment and group from an "app:env:group" subject. It also checks that the call
 * throws on a foreign issuer, a subject with too few parts, or an app name that differs.
 */
package com.aliyun.akless.idprovider.utils;

import com.aliyun.akless.idprovider.model.EnvConfig;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JwtUtilTest {
    private static final String ISSUER = "https://aliyun-app-idp-cn-hangzhou.oss-cn-hangzhou.aliyuncs.com";

    /**
     * Builds a token with key id "kid-1", signed with a throwaway HMAC key.
     */
    private static String token(String issuer, String subject) {
        return JWT.create().withKeyId("kid-1").withIssuer(issuer).withSubject(subject)
            .sign(Algorithm.HMAC256("test-secret"));
    }

    @Test
    void bootstrapTokenGivesRegionAndAppFromIssuerAndSubject() {
        // Parsing "shop:prod:shop-host" gives name "shop", environment "prod" and group
        // "shop-host", in that order.
        EnvConfig config = JwtUtil.parseEnvConfigFromToken(token(ISSUER, "shop:prod:shop-host"), "shop");

        assertEquals("cn-hangzhou", config.getRegionId());
        assertEquals("shop", config.getAppName());
        assertEquals("prod", config.getAppEnv());
        assertEquals("shop-host", config.getAppGroup());
        // an empty app name is not compared
        assertEquals("shop", JwtUtil.parseEnvConfigFromToken(token(ISSUER, "shop:prod:shop-host"), "").getAppName());
    }

    @Test
    void bootstrapTokenIsRejectedForForeignIssuerBadSubjectOrOtherApp() {
        assertThrows(RuntimeException.class,
            () -> JwtUtil.parseEnvConfigFromToken(token("https://idp.example.com", "shop:prod:shop-host"), "shop"));
        // "shop:prod" has only two parts, so there is no group.
        assertThrows(RuntimeException.class,
            () -> JwtUtil.parseEnvConfigFromToken(token(ISSUER, "shop:prod"), "shop"));
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> JwtUtil.parseEnvConfigFromToken(token(ISSUER, "shop:prod:shop-host"), "cart"));
        // The message quotes the given app name.
        assertEquals("input app name cart is not consistent with the one extracted from bootstrap token", e.getMessage());
    }
}
