/*
 * Wraps an access key, secret and optional STS token in a BasicSessionCredentials subclass that
 * also records when it was issued and when it should be refreshed. It converts itself into the
 * credential types of several SDKs. The constructor parses the expiration and fixes a refresh
 * threshold once, and needsRefresh later compares the elapsed seconds against it. A raw-secret
 * variant carries an opaque string instead of usable keys.
 */
package com.aliyun.akless.credprovider.plugin.common.cred;

import com.aliyun.auth.credentials.Credential;
import com.aliyun.credentials.models.CredentialModel;
import com.aliyun.opensearch.auth.credential.StsCredentials;
import com.aliyun.openservices.log.common.auth.Credentials;
import com.aliyun.oss.common.auth.DefaultCredentials;
import com.aliyuncs.auth.BasicSessionCredentials;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AklessCredentials extends BasicSessionCredentials {

    private Logger log = LoggerFactory.getLogger(AklessCredentials.class);
    private String expiration;
    private long issueAtUnixEpochSeconds;
    private String issueAt;
    /**
     * Remaining lifetime in seconds at construction, not the token's full lifetime; it is negative
     * when the expiration has already passed.
     */
    private Long stsTokenDurationSeconds;
    /**
     * Seconds after issue beyond which needsRefresh is true. With 28800 seconds left, half is
     * 14400, the cap keeps 14400, and the jitter term takes 0 to 60, giving 14340 to 14400; with
     * 3600 left it is 1740 to 1800.
     */
    private Long threshold;

    /**
     * One of access_key, sts or raw_secret.
     */
    private String type;

    private String rawSecret;

    public AklessCredentials(String accessKeyId, String accessKeySecret, String securityToken, String expiration) {
        super(accessKeyId, accessKeySecret, securityToken);
        this.expiration = expiration;

        LocalDateTime nowTime = LocalDateTime.now(ZoneOffset.UTC);
        this.issueAt = nowTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
        // Instant.parse needs an ISO-8601 instant ending in Z and throws otherwise; integer
        // division truncates, so a token due eight hours out gives about 28800.
        this.stsTokenDurationSeconds = (Instant.parse(this.expiration).toEpochMilli() - System.currentTimeMillis()) / 1000;
        this.issueAtUnixEpochSeconds = System.currentTimeMillis() / 1000;
        // refresh after half the lifetime (at most 4 hours), minus up to a minute of jitter
        this.threshold = Math.min(14400L, this.stsTokenDurationSeconds / 2) - (long) (Math.random() * 61);
        // A null or empty token marks plain access keys; any other value is treated as STS.
        if (securityToken == null || securityToken.isEmpty())
            this.type = "access_key";
        else
            this.type = "sts";
    }

    /**
     * Goes through the normal constructor with empty keys and a fixed expiration string, so the
     * timing fields come from that constant, then overrides type to raw_secret.
     */
    public static AklessCredentials fromRawSecret(String secret){
        AklessCredentials aklessCredentials = new AklessCredentials("","","","2023-09-12T08:14:25Z");
        aklessCredentials.rawSecret = secret;
        aklessCredentials.type = "raw_secret";
        return aklessCredentials;
    }

    public Credential getICredentials() {
        return Credential.builder()
                .accessKeyId(this.getAccessKeyId())
                .accessKeySecret(this.getAccessKeySecret())
                .securityToken(this.getSessionToken())
                .build();
    }

    public BasicSessionCredentials getPopBasicSessionCredentials()  {
        return new BasicSessionCredentials(
                this.getAccessKeyId(),
                this.getAccessKeySecret(),
                this.getSessionToken());
    }

    public DefaultCredentials getOssDefaultCredentials()  {
        // Only an exactly empty token selects the two-argument form; a null token takes the
        // three-argument branch.
        if("".equals(this.getSessionToken()))
            return new DefaultCredentials(
                    this.getAccessKeyId(),
                    this.getAccessKeySecret());
        else
            return new DefaultCredentials(
                    this.getAccessKeyId(),
                    this.getAccessKeySecret(),
                    this.getSessionToken());

    }

    public Credentials getSlsCredentials()  {
        return new com.aliyun.openservices.log.common.auth.DefaultCredentials(
                this.getAccessKeyId(),
                this.getAccessKeySecret(),
                this.getSessionToken());

    }

    public com.alicloud.openservices.tablestore.core.auth.DefaultCredentials getOtsCredentials()  {

        return new com.alicloud.openservices.tablestore.core.auth.DefaultCredentials(
                this.getAccessKeyId(),
                this.getAccessKeySecret(),
                this.getSessionToken());
    }

    /**
     * The type is sts here even when this object holds plain access keys.
     */
    public CredentialModel getOpenSDKV2Credential()  {
        return new CredentialModel.Builder()
                .accessKeyId(this.getAccessKeyId())
                .accessKeySecret(this.getAccessKeySecret())
                .securityToken(this.getSessionToken())
                .type("sts")
                .build();
    }

    public StsCredentials getOpensearchCredentials()  {
        return new StsCredentials(
                this.getAccessKeyId(),
                this.getAccessKeySecret(),
                this.getSessionToken());
    }

    public String getExpiration() {
        return this.expiration;
    }

    public String getIssueAt() {
        return this.issueAt;
    }

    /**
     * Counts whole seconds since construction, so a negative threshold, as from an expired token,
     * makes this true at once; any exception also returns true.
     */
    public boolean needsRefresh() {
        try {
            return (System.currentTimeMillis() / 1000) - this.issueAtUnixEpochSeconds > this.threshold;
        } catch (Exception e) {
            log.error("Failed to parse STS Token expiration time: {}", e.toString());
            return true;
        }
    }

    public String getRawSecret() {
        return rawSecret;
    }

    public String getType() {
        return type;
    }
}
