// Stand-in for the Nacos client's auth plugin interface, loaded through ServiceLoader.
package com.alibaba.nacos.plugin.auth.spi.client;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.plugin.auth.api.LoginIdentityContext;
import com.alibaba.nacos.plugin.auth.api.RequestResource;

import java.util.Properties;

public interface ClientAuthService {
    Boolean login(Properties properties);

    LoginIdentityContext getLoginIdentityContext(RequestResource resource);

    void shutdown() throws NacosException;
}
