package com.aliyun.akless.credprovider.plugin.core.nacos.injector;

import com.alibaba.nacos.plugin.auth.api.LoginIdentityContext;
import com.alibaba.nacos.plugin.auth.api.RequestResource;
import com.aliyun.akless.credprovider.plugin.common.cred.AklessCredentials;

import org.apache.commons.lang3.StringUtils;

/**
 * Naming requests: "ak", "signature" and "data", the signed data being "timestamp@@group@@service"
 * (the group left out when blank, only the timestamp when there is no service).
 */
public class NamingResourceInjector extends AbstractResourceInjector {

    @Override
    protected void inject(RequestResource resource, AklessCredentials credential, String timestamp, LoginIdentityContext context) {
        String data = timestamp;
        if (StringUtils.isNotBlank(resource.getResource())) {
            // Example: timestamp 1000, group "g" and service "s" give "1000@@g@@s". A blank group
            // gives "1000@@s".
            data += "@@" + (StringUtils.isNotBlank(resource.getGroup()) ? resource.getGroup() + "@@" : "") + resource.getResource();
        }
        context.setParameter("ak", credential.getAccessKeyId());
        // The signed string is sent as "data" next to its signature.
        context.setParameter("data", data);
        context.setParameter("signature", sign(data, credential.getAccessKeySecret()));
    }
}
