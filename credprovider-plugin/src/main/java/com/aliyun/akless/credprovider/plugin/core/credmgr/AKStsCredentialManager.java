/*
 * Each fetch gets STS credentials in two steps: it reads a JSON access key from Inner KMS with an
 * ID token, then uses that key to sign an RPC AssumeRole call for the configured role. The
 * constructor initialises the environment, and endpoints follow AklessEnv's network mode at the
 * time of each fetch. The expiry comes from the STS answer, so both steps run again whenever
 * CredentialManager refreshes.
 */
package com.aliyun.akless.credprovider.plugin.core.credmgr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.akless.credprovider.plugin.common.Constants;
import com.aliyun.akless.credprovider.plugin.common.cred.AklessCredentials;
import com.aliyun.akless.credprovider.plugin.common.environment.AklessEnv;
import com.aliyun.akless.credprovider.plugin.core.CredentialProviderConfig;
import com.aliyun.akless.credprovider.plugin.core.nacos.injector.AbstractResourceInjector;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * The fallback when the ID-token exchange fails: an access key read from Inner KMS under the
 * config's secret name signs an STS AssumeRole for the config's RAM role.
 */
public class AKStsCredentialManager extends IDTokenCredentialManager {
    private final String ramRoleArn;
    private final String secretId;

    public AKStsCredentialManager(CredentialProviderConfig config, String source) throws Exception {
        initEnv(config);
        this.ramRoleArn = config.getRamRoleArn();
        this.secretId = secretId(config.getSecretName());
        this.source = source;
    }

    @Override
    protected AklessCredentials fetchCredentials() throws Exception {
        JSONObject accessKey = JSON.parseObject(readSecret(secretId));
        String accessKeyId = accessKey.getString("AccessKeyId");
        String accessKeySecret = accessKey.getString("AccessKeySecret");
        // This is a supplier rather than a string because callApi builds the query again for each
        // attempt, which gives every try a fresh nonce, timestamp and signature.
        Supplier<String> signedQuery = () -> {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Action", "AssumeRole");
            params.put("Format", "JSON");
            params.put("Version", Constants.RAM_OPENAPI_VERSION);
            params.put("AccessKeyId", accessKeyId);
            params.put("SignatureMethod", "HMAC-SHA1");
            params.put("SignatureVersion", "1.0");
            params.put("SignatureNonce", UUID.randomUUID().toString());
            params.put("Timestamp", ZonedDateTime.now(ZoneOffset.UTC).format(EXPIRATION_FORMAT));
            params.put("RoleArn", ramRoleArn);
            params.put("RoleSessionName", Constants.PRODUCT_ROLE_SESSION_NAME);
            params.put("DurationSeconds", String.valueOf(Constants.STSTOKEN_DURATION_SECONDS));
            // The signature covers every parameter put before it, so it must be added last, and
            // any new parameter belongs above this line.
            params.put("Signature", sign("GET", params, accessKeySecret));
            return query(params);
        };
        // No bearer token is sent because the signature authenticates the call. An error code
        // listed in RAM_ERROR_OUT_CODE ends the retries at once.
        return stsCredentials(callApi(stsEndpoints(AklessEnv.getNetworkEnv(), AklessEnv.getRegionId(), AklessEnv.getBaseDomain()),
                signedQuery, null, Constants.RAM_ERROR_OUT_CODE));
    }

    /** RPC signature: HMAC-SHA1 keyed "secret&" over "METHOD&%2F&" + the encoded, sorted, encoded parameters. */
    static String sign(String method, Map<String, String> params, String secret) {
        // For example, params {B=2, A=1} are signed over "GET&%2F&A%3D1%26B%3D2". The sorted query
        // is encoded a second time, so its = and & appear as %3D and %26.
        return AbstractResourceInjector.sign(method + "&" + encode("/") + "&" + encode(query(new TreeMap<>(params))), secret + "&");
    }
}
