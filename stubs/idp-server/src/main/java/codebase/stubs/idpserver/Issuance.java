// Stand-in for the idp-server's token and certificate rules, shared by its idp-server and trusted-provider modes.
package codebase.stubs.idpserver;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Issues tokens for an application identity and keeps them until they expire or a caller forces a
 * refresh; keeps one key and certificate per caller the same way. Bad input throws
 * IllegalArgumentException with the reason.
 */
class Issuance {

    /** An application identity; its token subject is {@code app:env:group}. */
    static final class Identity {
        final String region;
        final String namespace;
        final String app;
        final String group;
        final String env;

        Identity(String region, String namespace, String app, String group, String env) {
            this.region = region;
            this.namespace = namespace;
            this.app = app;
            this.group = group;
            this.env = env;
        }

        String subject() {
            return app + ":" + env + ":" + group;
        }

        boolean sameAs(Identity other) {
            return toString().equals(other.toString());
        }

        @Override
        public String toString() {
            return String.format("region=%s namespace=%s app=%s group=%s env=%s", region, namespace, app, group, env);
        }
    }

    private final TokenIssuer issuer;
    private final IdpServerStandIn.Settings settings;
    private final Map<String, TokenIssuer.Pair> tokens = new ConcurrentHashMap<>();
    private final Map<String, TokenIssuer.Certs> certs = new ConcurrentHashMap<>();

    Issuance(TokenIssuer issuer, IdpServerStandIn.Settings settings) {
        this.issuer = issuer;
        this.settings = settings;
    }

    TokenIssuer.Pair token(boolean hmac, String target, Identity who, boolean force) {
        require(target, "target service");
        return cached(force, hmac, who.region, who.subject(), target, "namespace", who.namespace);
    }

    /** A token for the target in the name of the subject of a source ID token this server signed. */
    TokenIssuer.Pair onBehalf(boolean idToken, String credential, String target, Identity who, boolean force) {
        if (!idToken) {
            throw new IllegalArgumentException("unknown source credential type");
        }
        require(credential, "source credential");
        require(target, "target service");
        DecodedJWT source;
        try {
            source = issuer.verify(credential);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("invalid source credential: " + e.getMessage());
        }
        return cached(force, false, who.region, source.getSubject(), target, "act", who.subject());
    }

    /** A token for the target in the name of the source application, acted by the caller. */
    TokenIssuer.Pair assumption(Identity source, String target, Identity who, boolean force) {
        require(source.app, "source app name");
        require(target, "target service");
        return cached(force, false, who.region, source.subject(), target, "namespace", source.namespace,
                "act", who.subject());
    }

    /** A token for the target in the name of an employee, acted by the caller. */
    TokenIssuer.Pair employee(String empId, String target, Identity who, boolean force) {
        require(empId, "emp id");
        require(target, "target service");
        return cached(force, false, who.region, "emp:" + empId, target, "act", who.subject());
    }

    TokenIssuer.Certs certs(String caller, boolean force) throws Exception {
        require(caller, "caller");
        TokenIssuer.Certs current = certs.get(caller);
        if (current == null || force) {
            current = issuer.certsFor(caller);
            certs.put(caller, current);
        }
        return current;
    }

    private TokenIssuer.Pair cached(boolean force, boolean hmac, String region, String subject, String audience,
                                    String... claims) {
        String key = String.join("|", hmac ? "HS256" : "RS256", region, subject, audience, String.join("|", claims));
        TokenIssuer.Pair current = tokens.get(key);
        if (current == null || force || JWT.decode(current.primary).getExpiresAtAsInstant().isBefore(Instant.now())) {
            current = issuer.issue(hmac, region, subject, audience, settings.tokenTtlSeconds, claims);
            tokens.put(key, current);
        }
        return current;
    }

    static void require(String value, String name) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
    }
}
