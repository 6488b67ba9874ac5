package com.aliyun.akless.credprovider.plugin.core.nacos.injector;

import com.alibaba.nacos.plugin.auth.api.LoginIdentityContext;
import com.alibaba.nacos.plugin.auth.api.RequestResource;
import com.aliyun.akless.credprovider.plugin.common.cred.AklessCredentials;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Puts a credential into a request's identity context: the access key, an HMAC-SHA1 signature
 * (Base64) made with the secret over the request's data, what was signed, and the security token
 * when there is one. Each resource type names its own keys and data; nothing is put without a
 * credential.
 */
public abstract class AbstractResourceInjector {
    public static final String SECURITY_TOKEN_KEY = "Spas-SecurityToken";

    public void doInject(RequestResource resource, AklessCredentials credential, LoginIdentityContext context) {
        if (credential == null) {
            return;
        }
        // A single epoch-millisecond timestamp is used for both the signed data and the sent
        // parameters, so the two always agree.
        String timestamp = String.valueOf(System.currentTimeMillis());
        inject(resource, credential, timestamp, context);
        // Plain access keys carry a blank session token and add no security-token parameter.
        if (StringUtils.isNotBlank(credential.getSessionToken())) {
            context.setParameter(SECURITY_TOKEN_KEY, credential.getSessionToken());
        }
    }

    protected abstract void inject(RequestResource resource, AklessCredentials credential, String timestamp, LoginIdentityContext context);

    public static String sign(String data, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Every failure here, including a NullPointerException from a null secret, surfaces as
            // this unchecked exception.
            throw new IllegalStateException("HmacSHA1 is not available", e);
        }
    }
}
