package com.aliyun.akless.credprovider.plugin.core.credmgr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.akless.credprovider.plugin.common.Constants;
import com.aliyun.akless.credprovider.plugin.common.cred.AklessCredentials;

/**
 * An access key kept in Inner KMS, under a secret name or a credential ARN, read with an ID
 * token on first use and read again once the credentials need a refresh (after half of
 * Constants.STSTOKEN_DURATION_SECONDS), so a rotated key is picked up.
 */
public class IDTokenAKCredentialManager extends IDTokenCredentialManager {
    private final String secretId;

    public IDTokenAKCredentialManager(String secretNameOrCredentialArn) {
        this.secretId = secretId(secretNameOrCredentialArn);
    }

    @Override
    protected AklessCredentials fetchCredentials() throws Exception {
        JSONObject accessKey = JSON.parseObject(readSecret(secretId));
        // An empty session token means no security-token parameter is injected. The expiry is set
        // here to schedule the next read of the key.
        return new AklessCredentials(accessKey.getString("AccessKeyId"), accessKey.getString("AccessKeySecret"), "",
                expiresIn(Constants.STSTOKEN_DURATION_SECONDS));
    }
}
