/*
 * doInject passes in a single timestamp, which is used both in the signed data and as the
 * "Timestamp" parameter, so the two always agree.
 */
package com.aliyun.akless.credprovider.plugin.core.nacos.injector;

import com.alibaba.nacos.plugin.auth.api.LoginIdentityContext;
import com.alibaba.nacos.plugin.auth.api.RequestResource;
import com.aliyun.akless.credprovider.plugin.common.cred.AklessCredentials;

import org.apache.commons.lang3.StringUtils;

/**
 * Config requests: "Spas-AccessKey", "Timestamp" and "Spas-Signature", the signed data being
 * "namespace+group+timestamp" (blank parts left out).
 */
public class ConfigResourceInjector extends AbstractResourceInjector {

    @Override
    protected void inject(RequestResource resource, AklessCredentials credential, String timestamp, LoginIdentityContext context) {
        StringBuilder data = new StringBuilder();
        // With namespace "ns", a blank group and timestamp "123", the data is "ns+123". When both
        // parts are blank, the data is just "123".
        for (String part : new String[]{resource.getNamespace(), resource.getGroup()}) {
            if (StringUtils.isNotBlank(part)) {
                data.append(part).append('+');
            }
        }
        data.append(timestamp);
        context.setParameter("Spas-AccessKey", credential.getAccessKeyId());
        context.setParameter("Timestamp", timestamp);
        // The HMAC is taken over the exact string built above, so any change to the separator or
        // the part order changes the signature.
        context.setParameter("Spas-Signature", sign(data.toString(), credential.getAccessKeySecret()));
    }
}
