/*
 * Decodes JWTs with JWT.decode, which parses without verifying a signature, and rejects any token
 * lacking a kid header. It reads the expiry and builds an EnvConfig from the issuer and subject
 * claims.
 */
package com.aliyun.akless.idprovider.utils;

import com.aliyun.akless.idprovider.model.EnvConfig;
import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JwtUtil {
    public static Date getTokenExpirationDate(String jwt) throws JWTDecodeException {
        return decodeJwt(jwt).getExpiresAt();
    }

    /**
     * Any decode failure, including a missing kid, counts as expired, and so does a token with no
     * exp claim.
     */
    public static boolean checkJwtExpired(String jwt) {
        Date expiresAt;
        try {
            expiresAt = getTokenExpirationDate(jwt);
        } catch (Exception e) {
            return true;
        }

        return expiresAt == null || expiresAt.before(new Date());  // no expiry or already expired
    }

    public static EnvConfig parseEnvConfigFromToken(String token, String appName) {
        DecodedJWT decodedJWT = decodeJwt(token);
        String iss = decodedJWT.getIssuer();

        // Group 1 is the text after the fixed prefix up to the first dot; for an issuer of the
        // prefix followed by "abc.example.com", group 1 is "abc".
        Pattern pattern = Pattern.compile("https://aliyun-app-idp-(.+?)\\.(.+)");
        Matcher matcher = pattern.matcher(iss);
        if (!matcher.find() || matcher.groupCount() != 2) {
            throw new RuntimeException("invalid token issuer: " + iss);
        }

        String sub = decodedJWT.getSubject();
        // The subject must have exactly three colon-separated parts; "app:x:y" gives app name
        // "app", and EnvConfig receives parts [0], [2], [1] in that order.
        String[] appMeta = sub.split(":");
        if (appMeta.length != 3) {
            throw new RuntimeException("invalid token subject: " + sub);
        }

        // An empty appName skips the consistency check, so the token's app name stands.
        if (!appName.isEmpty() && !appMeta[0].equals(appName)) {
            throw new RuntimeException(String.format("input app name %s is not consistent with the one extracted from bootstrap token", appName));
        }

        return new EnvConfig(matcher.group(1), "", appMeta[0], appMeta[2], appMeta[1], "");
    }

    private static DecodedJWT decodeJwt(String jwt) {
        DecodedJWT decodedJWT = JWT.decode(jwt);

        // A kid header that is absent or explicitly null makes the token fail the same way a
        // malformed one does.
        Claim kidClaim = decodedJWT.getHeaderClaim("kid");
        if (kidClaim.isMissing() || kidClaim.isNull()) {
            throw new JWTDecodeException("kid not found in headers");
        }

        return decodedJWT;
    }
}
