/*
 * Runs each SDK job once, in order, and prints what it gets back. It first sets the environment
 * from the four arguments. It then decodes and prints an RSA token, an HMAC token, a refreshed RSA
 * token and a token got on assumption of another app, followed by the first certificate of a
 * caller's chain. It ends by printing the daemon's health and asking the daemon to exit. Every
 * token goes through print, which decodes the JWT without checking its signature.
 */
package codebase.examples.idp;

import com.aliyun.akless.idprovider.accessor.AccessorProxy;
import com.aliyun.akless.idprovider.enums.IdpHealthResult;
import com.aliyun.akless.idprovider.errors.IdpException;
import com.aliyun.akless.idprovider.model.CaCerts;
import com.aliyun.akless.idprovider.model.EnvConfig;
import com.aliyun.akless.idprovider.model.OIDCToken;
import com.aliyun.akless.idprovider.provider.AklessAssumptionIDTokenProvider;
import com.aliyun.akless.idprovider.provider.AklessCertProvider;
import com.aliyun.akless.idprovider.provider.AklessIDTokenProviderFactory;
import com.aliyun.akless.idprovider.provider.IAklessIDTokenProvider;
import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * A caller of the ID-token SDK: inits the environment, prints the claims of an RSA and an HMAC
 * token, refreshes one, gets a token on assumption and the certs, prints the health and asks the
 * daemon to exit. Arguments: region app group env.
 */
public class IdpExample {

    public static void main(String[] args) throws Exception {
        // Any count other than four prints the usage and exits with status 2 before any SDK call
        // is made.
        if (args.length != 4) {
            System.err.println("usage: IdpExample <region> <app> <group> <env>");
            System.exit(2);
        }
        EnvConfig env = AklessIDTokenProviderFactory.initEnvConfig(args[0], args[1], args[2], args[3]);
        // The fields printed are those of the returned EnvConfig, not the arguments, so they show
        // what the SDK settled on, including network, instance and namespace.
        System.out.printf("env: region=%s network=%s app=%s group=%s env=%s instance=%s namespace=%s%n",
                env.getRegionId(), env.getNetworkType(), env.getAppName(), env.getAppGroup(), env.getAppEnv(),
                env.getInstanceId(), env.getNamespace());

        IAklessIDTokenProvider rsa = AklessIDTokenProviderFactory.getRSAProvider();
        OIDCToken rsaToken = rsa.getIDToken();
        print("rsa token", rsaToken);
        print("hmac token", AklessIDTokenProviderFactory.getHMACProvider().getIDToken());
        // Refresh runs on the same provider that served rsaToken, so the comparison below prints
        // true only when refresh returned a different token string.
        OIDCToken refreshed = rsa.refreshIDToken();
        print("refreshed rsa token", refreshed);
        System.out.println("refresh gave a new token: " + !refreshed.getToken().equals(rsaToken.getToken()));

        // The arguments are source app, group and env, then the target; the token's subject is
        // written app:env:group.
        print("token on assumption", new AklessAssumptionIDTokenProvider("source-app", "source-group", "source-env",
                "example-target").getIDToken());

        CaCerts certs = new AklessCertProvider("example-caller").getCerts();
        // generateCertificate reads only the first certificate from the chain bytes. The private
        // key and the trusted certs are printed only as byte counts.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certs.getKeyCertChain()));
        System.out.printf("certs: subject=%s issuer=%s notAfter=%s privateKey=%d bytes trusted=%d bytes%n",
                cert.getSubjectX500Principal(), cert.getIssuerX500Principal(), cert.getNotAfter().toInstant(),
                certs.getPrivateKey().length, certs.getTrustedCerts().length);

        // Health is read before exitPeer, so it describes the daemon that is still running.
        IdpHealthResult health = AccessorProxy.getAccessor().checkHealth(true);
        System.out.println("health: " + health.getStatus() + " (" + health.getReason() + ")");
        // A failed exit is printed rather than thrown, so an accessor that rejects exitPeer does
        // not fail the run; the pod-mode accessor is one that rejects it.
        try {
            AccessorProxy.getAccessor().exitPeer();
            System.out.println("exit: daemon asked to exit");
        } catch (IdpException e) {
            System.out.println("exit: " + e.getMessage());
        }
    }

    /**
     * Prints alg, kid, iss, sub, aud and exp. The act claim is added only when the token carries
     * one, as assumed tokens do.
     */
    private static void print(String what, OIDCToken token) {
        DecodedJWT jwt = JWT.decode(token.getToken());
        System.out.printf("%s: alg=%s kid=%s iss=%s sub=%s aud=%s exp=%s%s%n", what, jwt.getAlgorithm(),
                jwt.getKeyId(), jwt.getIssuer(), jwt.getSubject(), jwt.getAudience(), jwt.getExpiresAtAsInstant(),
                jwt.getClaim("act").isMissing() ? "" : " act=" + jwt.getClaim("act").asString());
    }
}
