// Stand-in for STS: AssumeRoleWithOIDC (checked against the token's issuer and audience) and AssumeRole (signed with a known access key).
package codebase.stubs.cloudservices;

import codebase.stubs.cloudservices.CloudServices.Reply;
import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Roles and the ways each may be assumed ("oidc", "ak") come from the data file; access keys are
 * the secrets whose value is an AccessKeyId/AccessKeySecret object.
 */
class Sts {
    private static final Pattern ROLE_ARN = Pattern.compile("acs:ram::(\\d+):role/([\\w.@-]+)");
    private static final Pattern SESSION_NAME = Pattern.compile("[\\w.@-]{2,64}");
    private static final String AUDIENCE = "aliyun-oidc-sts";

    private final Map<String, Set<String>> roles;
    private final Map<String, String> accessKeys = new HashMap<>();

    Sts(Map<String, Set<String>> roles, Map<String, String> secrets) {
        this.roles = roles;
        for (String value : secrets.values()) {
            try {
                JsonObject ak = JsonParser.parseString(value).getAsJsonObject();
                accessKeys.put(ak.get("AccessKeyId").getAsString(), ak.get("AccessKeySecret").getAsString());
            } catch (Exception ignored) {
                // not an access key secret
            }
        }
    }

    Reply handle(String method, Map<String, String> q) {
        String action = q.get("Action");
        if (!"AssumeRoleWithOIDC".equals(action) && !"AssumeRole".equals(action)) {
            return Reply.error(404, "InvalidAction.NotFound", "Specified api is not found: " + action);
        }
        String roleArn = q.get("RoleArn");
        String session = q.get("RoleSessionName");
        if (roleArn == null || session == null) {
            return Reply.error(400, "MissingParameter", "RoleArn and RoleSessionName are mandatory for this action.");
        }
        Matcher role = ROLE_ARN.matcher(roleArn);
        if (!role.matches()) {
            return Reply.error(400, "InvalidParameter.RoleArn", "The parameter RoleArn is wrongly formed: " + roleArn);
        }
        long duration;
        try {
            duration = Long.parseLong(q.getOrDefault("DurationSeconds", "3600"));
        } catch (NumberFormatException e) {
            duration = -1;
        }
        if (duration < 900 || duration > 43200) {
            return Reply.error(400, "InvalidParameter.DurationSeconds", "DurationSeconds must be within 900 and 43200.");
        }
        if (!SESSION_NAME.matcher(session).matches()) {
            return Reply.error(400, "InvalidParameter.RoleSessionName", "The parameter RoleSessionName is wrongly formed.");
        }
        Reply denied = "AssumeRole".equals(action) ? checkSignature(method, q) : checkOidc(q, role.group(1));
        if (denied != null) {
            return denied;
        }
        if (!roles.containsKey(roleArn)) {
            return Reply.error(404, "EntityNotExist.Role", "The role not exists: " + roleArn);
        }
        String way = "AssumeRole".equals(action) ? "ak" : "oidc";
        if (!roles.get(roleArn).contains(way)) {
            return Reply.error(403, "NoPermission", "The role " + roleArn + " may not be assumed with " + way);
        }
        JsonObject credentials = new JsonObject();
        credentials.addProperty("AccessKeyId", "STS." + CloudServices.random(18));
        credentials.addProperty("AccessKeySecret", CloudServices.random(30));
        credentials.addProperty("SecurityToken", CloudServices.random(96));
        credentials.addProperty("Expiration", ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(duration)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")));
        JsonObject body = new JsonObject();
        body.addProperty("RequestId", CloudServices.requestId());
        body.add("Credentials", credentials);
        return new Reply(200, body.toString(), null);
    }

    /** The provider ARN must name the role's account and the provider of the token's issuer. */
    private Reply checkOidc(Map<String, String> q, String account) {
        String token = q.get("OIDCToken");
        String providerArn = q.get("OIDCProviderArn");
        if (token == null || providerArn == null) {
            return Reply.error(400, "MissingParameter", "OIDCToken and OIDCProviderArn are mandatory for this action.");
        }
        DecodedJWT jwt;
        try {
            // Only decodes the token and never checks its signature, unlike STS, which verifies it
            // against the OIDC provider's keys.
            jwt = JWT.decode(token);
        } catch (Exception e) {
            return Reply.error(400, "InvalidParameter.OIDCToken", "The OIDC token is not a JWT.");
        }
        if (jwt.getExpiresAt() == null || jwt.getExpiresAt().before(new Date())) {
            return Reply.error(400, "AuthenticationFail.OIDCToken.Expired", "The OIDC token has expired.");
        }
        if (jwt.getAudience() == null || !jwt.getAudience().contains(AUDIENCE)) {
            return Reply.error(400, "AuthenticationFail.OIDCToken.Audience", "The OIDC token is not for " + AUDIENCE);
        }
        // STS looks up a registered OIDC provider; here the provider comes from the issuer's host
        // instead: a host "app-idp-demo.oss-…" gives provider "demo", which needs the ARN
        // "acs:ram::<account>:oidc-provider/zeus_oidc_provider-demo".
        String host = jwt.getIssuer() == null ? "" : String.valueOf(URI.create(jwt.getIssuer()).getHost());
        String label = host.contains(".oss-") ? host.substring(0, host.indexOf(".oss-")) : "";
        String provider = label.startsWith("aliyun-app-idp-") ? label.substring("aliyun-app-idp-".length())
                : label.startsWith("app-idp-") ? label.substring("app-idp-".length()) : null;
        if (provider == null || !providerArn.equals("acs:ram::" + account + ":oidc-provider/zeus_oidc_provider-" + provider)) {
            return Reply.error(404, "EntityNotExist.OIDCProvider",
                    "The OIDC provider " + providerArn + " does not exist for issuer " + jwt.getIssuer());
        }
        return null;
    }

    private Reply checkSignature(String method, Map<String, String> q) {
        String secret = accessKeys.get(q.get("AccessKeyId"));
        if (secret == null) {
            return Reply.error(404, "InvalidAccessKeyId.NotFound", "Specified access key is not found.");
        }
        // Only the signature is checked here; STS also rejects requests whose Timestamp is stale
        // or whose SignatureNonce has been used before.
        if (!"HMAC-SHA1".equals(q.get("SignatureMethod")) || q.get("Signature") == null) {
            return Reply.error(400, "IncompleteSignature", "The request signature does not conform to the standard.");
        }
        if (!sign(method, q, secret).equals(q.get("Signature"))) {
            return Reply.error(400, "SignatureDoesNotMatch", "The request signature does not match.");
        }
        return null;
    }

    /** RPC style: HMAC-SHA1 with "secret&" over METHOD&%2F&encoded(sorted, encoded parameters). */
    static String sign(String method, Map<String, String> params, String secret) {
        StringBuilder canonical = new StringBuilder();
        new TreeMap<>(params).forEach((k, v) -> {
            if (!"Signature".equals(k)) {
                canonical.append(canonical.length() == 0 ? "" : "&").append(encode(k)).append('=').append(encode(v));
            }
        });
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((secret + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String toSign = method + "&" + encode("/") + "&" + encode(canonical.toString());
            return Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
