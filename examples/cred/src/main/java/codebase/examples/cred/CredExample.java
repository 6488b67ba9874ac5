/*
 * Command-line walk through credential retrieval. Options are read into a map and copied into one
 * CredentialProviderConfig. AklessEnv.initEnv must succeed before any provider is built, since a
 * failure ends the run. With a role ARN or a secret name, the four service providers and the
 * factory's credential client are each asked for credentials. A credential ARN and a raw-secret
 * ARN each get their own new config. callerToken is also used by the tests to initialise the
 * environment.
 */
package codebase.examples.cred;

import com.aliyun.akless.credprovider.plugin.common.cred.AklessCredentials;
import com.aliyun.akless.credprovider.plugin.common.credprovider.AklessOpensearchCredentialsProvider;
import com.aliyun.akless.credprovider.plugin.common.credprovider.AklessOssCredentialsProvider;
import com.aliyun.akless.credprovider.plugin.common.credprovider.AklessOtsCredentialsProvider;
import com.aliyun.akless.credprovider.plugin.common.credprovider.AklessSlsCredentialsProvider;
import com.aliyun.akless.credprovider.plugin.common.credprovider.InnerKmsCredentialsProvider;
import com.aliyun.akless.credprovider.plugin.common.credprovider.RawSecretCredentialsProvider;
import com.aliyun.akless.credprovider.plugin.common.environment.AklessEnv;
import com.aliyun.akless.credprovider.plugin.core.AklessCredProviderFactory;
import com.aliyun.akless.credprovider.plugin.core.CredentialProviderConfig;
import com.aliyuncs.auth.BasicSessionCredentials;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A cloud client's part: initialises the environment, builds each credential provider from the
 * arguments and prints what each client would receive (key id, a masked secret, whether a token
 * is there, expiry where the client's type carries one).
 * <pre>
 * --region R --app A --group G --env E [--bootstrap-token T --id-token T | --caller-tokens]
 * [--role-arn ARN] [--secret-name NAME] [--credential-arn ARN] [--raw-secret-arn ARN]
 * </pre>
 * --caller-tokens makes a bootstrap token and an ID token for the app, as a platform would hand
 * them to it (HS256 with a random key).
 */
public class CredExample {

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            // Every option except --caller-tokens takes the next argument as its value, so "--app
            // A --caller-tokens" yields {--app=A, --caller-tokens=""}. A repeated option keeps its
            // last value.
            opt.put(args[i], "--caller-tokens".equals(args[i]) ? "" : args[++i]);
        }
        CredentialProviderConfig config = new CredentialProviderConfig();
        // Region, app, group and env default to empty strings rather than null, while the token
        // and locator options stay null when absent.
        config.setRegionId(opt.getOrDefault("--region", ""));
        config.setAppName(opt.getOrDefault("--app", ""));
        config.setAppGroup(opt.getOrDefault("--group", ""));
        config.setAppEnv(opt.getOrDefault("--env", ""));
        config.setBootstrapToken(opt.get("--bootstrap-token"));
        config.setIdToken(opt.get("--id-token"));
        // Generated tokens replace any given with --bootstrap-token or --id-token. They are built
        // after region, app, group and env are set, because callerToken reads those into the
        // issuer and subject.
        if (opt.containsKey("--caller-tokens")) {
            config.setBootstrapToken(callerToken(config, "bootstrap"));
            config.setIdToken(callerToken(config, "aliyun-oidc-sts"));
        }
        config.setRamRoleArn(opt.get("--role-arn"));
        config.setSecretName(opt.get("--secret-name"));

        long start = System.currentTimeMillis();
        try {
            // A missing bootstrap token is passed as an empty string, while a missing ID token
            // stays null.
            AklessEnv.initEnv(config.getRegionId(), config.getAppName(), config.getAppGroup(), config.getAppEnv(),
                    config.getBootstrapToken() == null ? "" : config.getBootstrapToken(), config.getIdToken());
        } catch (Exception e) {
            System.out.println("initEnv failed: " + e.getMessage());
            // The network mode is printed even after a failure; the rules test shows initEnv has
            // already worked it out before throwing.
            System.out.println("  network mode worked out locally: " + AklessEnv.getNetworkEnv());
            return;
        }
        System.out.println("initEnv done in " + (System.currentTimeMillis() - start) + " ms: " + AklessEnv.AklessEnvString);

        // All providers here share one config. When both a role ARN and a secret name are given,
        // the header names only the role.
        if (config.getRamRoleArn() != null || config.getSecretName() != null) {
            System.out.println("providers for " + (config.getRamRoleArn() != null ? "role " + config.getRamRoleArn()
                    + (config.getIdToken() != null ? " (caller ID token given)" : "") : "secret " + config.getSecretName()));
            // A single catch covers all five clients, so one failing provider skips those after
            // it.
            try {
                com.aliyun.oss.common.auth.Credentials oss = new AklessOssCredentialsProvider(config).getCredentials();
                print("OSS", oss.getAccessKeyId(), oss.getSecretAccessKey(), oss.getSecurityToken(), null);
                com.aliyun.openservices.log.common.auth.Credentials sls = new AklessSlsCredentialsProvider(config).getCredentials();
                print("SLS", sls.getAccessKeyId(), sls.getAccessKeySecret(), sls.getSecurityToken(), null);
                com.alicloud.openservices.tablestore.core.auth.ServiceCredentials ots = new AklessOtsCredentialsProvider(config).getCredentials();
                print("Tablestore", ots.getAccessKeyId(), ots.getAccessKeySecret(), ots.getSecurityToken(), null);
                com.aliyun.opensearch.auth.credential.Credentials os = new AklessOpensearchCredentialsProvider(config).getCredentials();
                print("OpenSearch", os.getAccessKeyId(), os.getAccessKeySecret(), os.getSecurityToken(), null);
                AklessCredentials client = AklessCredProviderFactory.getCredentialClient(config).getCredential();
                print("CredentialClient", client.getAccessKeyId(), client.getAccessKeySecret(), client.getSessionToken(), client.getExpiration());
            } catch (Exception e) {
                System.out.println("  provider failed: " + e.getMessage());
            }
        }
        if (opt.containsKey("--credential-arn")) {
            // This config holds only the ARN, so region, app and role settings do not reach this
            // provider; the raw-secret branch below does the same.
            CredentialProviderConfig pop = new CredentialProviderConfig();
            pop.setCredentialArn(opt.get("--credential-arn"));
            try {
                BasicSessionCredentials c = new InnerKmsCredentialsProvider(pop).getCredentials();
                if (c == null) {
                    System.out.println("  InnerKms: no credentials");
                } else {
                    print("InnerKms (POP client)", c.getAccessKeyId(), c.getAccessKeySecret(), c.getSessionToken(),
                            c instanceof AklessCredentials ? ((AklessCredentials) c).getExpiration() : null);
                }
            } catch (Exception e) {
                System.out.println("  InnerKms provider failed: " + e.getMessage());
            }
        }
        if (opt.containsKey("--raw-secret-arn")) {
            CredentialProviderConfig raw = new CredentialProviderConfig();
            raw.setCredentialArn(opt.get("--raw-secret-arn"));
            // Unlike the branches above, this call has no catch, so a failure here ends main with
            // the exception.
            AklessCredentials c = new RawSecretCredentialsProvider(raw).getCredentials();
            System.out.println(c == null ? "  RawSecret: no secret" : String.format("  %-22s type=%s rawSecret=%s",
                    "RawSecret", c.getType(), mask(c.getRawSecret())));
        }
    }

    /**
     * Prints one aligned line per client. The secret is masked, the token is reported only as
     * present with its length, and the expiry is appended when non-null.
     */
    private static void print(String client, String keyId, String secret, String token, String expiry) {
        System.out.printf("  %-22s keyId=%s secret=%s token=%s%s%n", client, keyId, mask(secret),
                token == null || token.isEmpty() ? "no" : "yes (" + token.length() + " chars)", expiry == null ? "" : " expiry=" + expiry);
    }

    private static String mask(String s) {
        // Keeps at most the first three characters: a 10-character secret prints as its first
        // three followed by "...(10 chars)", a 2-character one shows both characters, and null
        // prints "null".
        return s == null ? "null" : s.substring(0, Math.min(3, s.length())) + "...(" + s.length() + " chars)";
    }

    /**
     * Builds a JWT for the configured app, signed with HMAC-SHA256 under a fresh 32-byte random
     * key that is not kept. The issuer puts the region in twice, the subject is app:env:group, and
     * 3600_000 ms gives an expiry one hour after creation.
     */
    static String callerToken(CredentialProviderConfig c, String audience) {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return JWT.create().withKeyId("caller").withAudience(audience)
                .withIssuer(String.format("https://aliyun-app-idp-%s.oss-%s.aliyuncs.com", c.getRegionId(), c.getRegionId()))
                .withSubject(c.getAppName() + ":" + c.getAppEnv() + ":" + c.getAppGroup())
                .withExpiresAt(new Date(System.currentTimeMillis() + 3600_000L)).sign(Algorithm.HMAC256(key));
    }
}
