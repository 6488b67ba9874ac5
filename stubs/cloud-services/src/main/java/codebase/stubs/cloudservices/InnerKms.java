// Stand-in for Inner KMS: GetSecretValue from the data file's secrets, for callers holding an ID token meant for inner-kms.
package codebase.stubs.cloudservices;

import codebase.stubs.cloudservices.CloudServices.Reply;
import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.Map;

class InnerKms {
    private static final String AUDIENCE = "inner-kms";
    private final Map<String, String> secrets;

    InnerKms(Map<String, String> secrets) {
        this.secrets = secrets;
    }

    /** The ID token comes as "Authorization: Bearer <token>". */
    Reply handle(Map<String, String> q, String authorization) throws Exception {
        if (!"GetSecretValue".equals(q.get("Action"))) {
            return Reply.error(404, "InvalidAction.NotFound", "Specified api is not found: " + q.get("Action"));
        }
        DecodedJWT jwt;
        try {
            jwt = JWT.decode(authorization.substring("Bearer ".length()));
        } catch (Exception e) {
            return Reply.error(401, "InvalidToken", "A bearer ID token is required.");
        }
        if (jwt.getExpiresAt() == null || jwt.getExpiresAt().before(new Date())) {
            return Reply.error(401, "InvalidToken", "The ID token has expired.");
        }
        if (jwt.getAudience() == null || !jwt.getAudience().contains(AUDIENCE)) {
            return Reply.error(403, "Forbidden", "The ID token is not for " + AUDIENCE);
        }
        String name = q.get("SecretName");
        if (name == null || name.isBlank()) {
            return Reply.error(400, "InvalidParameter", "SecretName is mandatory.");
        }
        String value = secrets.get(name);
        if (value == null) {
            return Reply.error(404, "Forbidden.ResourceNotFound", "The secret " + name + " is not found.");
        }
        JsonObject body = new JsonObject();
        body.addProperty("RequestId", CloudServices.requestId());
        body.addProperty("SecretName", name);
        body.addProperty("SecretData", value);
        return new Reply(200, body.toString(), null);
    }
}
