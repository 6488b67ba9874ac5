// Stand-in for the idp-server's signing core: issues RS256/HS256 ID tokens and per-caller certificates.
package codebase.stubs.idpserver;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.UUID;

/**
 * Holds the keys generated at start: an RSA key for RS256, a random secret for HS256, and an EC
 * certificate authority that signs one key and certificate per caller.
 */
public class TokenIssuer {

    /** An issued token pair: the primary and a backup that outlives it. */
    public static final class Pair {
        public final String primary;
        public final String backup;

        Pair(String primary, String backup) {
            this.primary = primary;
            this.backup = backup;
        }
    }

    /** PEM-encoded key and certificate material of one caller. */
    public static final class Certs {
        public final String keyCertChain;
        public final String privateKey;
        public final String trustedCerts;

        Certs(String keyCertChain, String privateKey, String trustedCerts) {
            this.keyCertChain = keyCertChain;
            this.privateKey = privateKey;
            this.trustedCerts = trustedCerts;
        }
    }

    private final Algorithm rsa;
    private final Algorithm hmac;
    private final String rsaKid;
    private final String hmacKid;
    private final KeyPair caKeys;
    private final X509Certificate caCert;

    public TokenIssuer() throws Exception {
        KeyPairGenerator rsaGen = KeyPairGenerator.getInstance("RSA");
        rsaGen.initialize(2048);
        KeyPair rsaKeys = rsaGen.generateKeyPair();
        rsa = Algorithm.RSA256((RSAPublicKey) rsaKeys.getPublic(), (RSAPrivateKey) rsaKeys.getPrivate());
        rsaKid = keyId(rsaKeys.getPublic().getEncoded());
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        hmac = Algorithm.HMAC256(secret);
        hmacKid = keyId(secret);
        caKeys = ecKeys();
        caCert = certificate("idp-server stand-in CA", caKeys, caKeys, true);
    }

    public static String issuer(String region) {
        return String.format("https://aliyun-app-idp-%s.oss-%s.aliyuncs.com", region, region);
    }

    /**
     * Signs a primary token living ttlSeconds and a backup living twice as long, both with the
     * given subject and audience; hmac picks HS256, else RS256. Extra claims come in name/value pairs.
     */
    public Pair issue(boolean hmacAlg, String region, String subject, String audience, long ttlSeconds,
                      String... claims) {
        long now = System.currentTimeMillis();
        return new Pair(sign(hmacAlg, region, subject, audience, now, ttlSeconds, claims),
                sign(hmacAlg, region, subject, audience, now, 2 * ttlSeconds, claims));
    }

    private String sign(boolean hmacAlg, String region, String subject, String audience, long now, long ttlSeconds,
                        String... claims) {
        JWTCreator.Builder builder = JWT.create()
                .withKeyId(hmacAlg ? hmacKid : rsaKid)
                .withIssuer(issuer(region))
                .withSubject(subject)
                .withAudience(audience)
                .withIssuedAt(new Date(now))
                .withExpiresAt(new Date(now + ttlSeconds * 1000))
                .withJWTId(UUID.randomUUID().toString());
        for (int i = 0; i + 1 < claims.length; i += 2) {
            builder.withClaim(claims[i], claims[i + 1]);
        }
        return builder.sign(hmacAlg ? hmac : rsa);
    }

    /** Verifies a token this issuer signed (either algorithm); throws when it did not sign it. */
    public DecodedJWT verify(String token) {
        DecodedJWT decoded = JWT.decode(token);
        Algorithm alg = hmacKid.equals(decoded.getKeyId()) ? hmac : rsa;
        return JWT.require(alg).build().verify(decoded);
    }

    /** A fresh EC key and a certificate for the caller, signed by this issuer's CA. */
    public Certs certsFor(String caller) throws Exception {
        KeyPair keys = ecKeys();
        X509Certificate cert = certificate(caller, keys, caKeys, false);
        return new Certs(pem("CERTIFICATE", cert.getEncoded()) + pem("CERTIFICATE", caCert.getEncoded()),
                pem("PRIVATE KEY", keys.getPrivate().getEncoded()), pem("CERTIFICATE", caCert.getEncoded()));
    }

    private X509Certificate certificate(String cn, KeyPair subject, KeyPair signer, boolean ca) throws Exception {
        long now = System.currentTimeMillis();
        X500Name subjectName = new X500Name("CN=" + cn.replaceAll("[,=+<>#;\"\\\\]", "_"));
        X500Name issuerName = ca ? subjectName : new X500Name(caCert.getSubjectX500Principal().getName());
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName,
                new BigInteger(64, new SecureRandom()), new Date(now - 60_000), new Date(now + 24 * 3600_000L),
                subjectName, subject.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer.getPrivate())));
    }

    private static KeyPair ecKeys() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        return gen.generateKeyPair();
    }

    private static String keyId(byte[] material) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(material), 0, 8);
    }

    private static String pem(String type, byte[] der) {
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
        return "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n";
    }
}
