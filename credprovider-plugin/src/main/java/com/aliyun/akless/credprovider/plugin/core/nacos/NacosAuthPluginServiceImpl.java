/*
 * Authenticates a Nacos client through Akless credentials by plugging into the Nacos client auth
 * SPI. `login` reads the Akless* entries from the client properties, builds a
 * `CredentialProviderConfig` and keeps the `AklessCredentialClient` the factory returns. For each
 * request, `getLoginIdentityContext` picks an injector by resource type and passes it a freshly
 * fetched credential to write into the returned context. `login` must succeed first; until then
 * every context comes back empty.
 */
package com.aliyun.akless.credprovider.plugin.core.nacos;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.plugin.auth.api.LoginIdentityContext;
import com.alibaba.nacos.plugin.auth.api.RequestResource;
import com.alibaba.nacos.plugin.auth.spi.client.AbstractClientAuthService;
import com.aliyun.akless.credprovider.plugin.common.credprovider.AklessCredentialClient;
import com.aliyun.akless.credprovider.plugin.common.error.CredProviderException;
import com.aliyun.akless.credprovider.plugin.core.AklessCredProviderFactory;
import com.aliyun.akless.credprovider.plugin.core.CredentialProviderConfig;
import com.aliyun.akless.credprovider.plugin.core.nacos.injector.AbstractResourceInjector;
import com.aliyun.akless.credprovider.plugin.core.nacos.injector.ConfigResourceInjector;
import com.aliyun.akless.credprovider.plugin.core.nacos.injector.NamingResourceInjector;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NacosAuthPluginServiceImpl extends AbstractClientAuthService {
    private static Logger log = LoggerFactory.getLogger(NacosAuthPluginServiceImpl.class);
    private AklessCredentialClient provider = null;
    /**
     * Keyed by the Nacos resource type string; the constructor fills in just "naming" and
     * "config".
     */
    private final Map<String, AbstractResourceInjector> resourceInjectors = new HashMap<>();

    public NacosAuthPluginServiceImpl() {
        resourceInjectors.put("naming", new NamingResourceInjector());
        resourceInjectors.put("config", new ConfigResourceInjector());
    }

    @Override
    public Boolean login(Properties properties) {
        String ramRoleArn = properties.getProperty("AklessRamRoleArn");
        String secretName = properties.getProperty("AklessSecretName");
        String credentialArn = properties.getProperty("AklessCredentialArn");

        // Any one of the three identifiers is enough to attempt a login; with none, it reports
        // false and `provider` is left as it was.
        if (ramRoleArn == null && secretName == null && credentialArn == null) {
            // not inject akless password
            return Boolean.FALSE;
        }

        try {
            CredentialProviderConfig config = new CredentialProviderConfig();
            config.setRamRoleArn(ramRoleArn);
            config.setSecretName(secretName);
            config.setCredentialArn(credentialArn);
            config.setRegionId(properties.getProperty("AklessRegionId"));
            config.setAppName(properties.getProperty("AklessAppName"));
            config.setAppGroup(properties.getProperty("AklessAppGroup"));
            config.setAppEnv(properties.getProperty("AklessAppEnv"));
            config.setBootstrapToken(properties.getProperty("AklessBootstrapToken"));
            config.setIdToken(properties.getProperty("AklessIDToken"));
            // `provider` is set only when the factory call returns; on `CredProviderException` it
            // keeps its previous value.
            this.provider = AklessCredProviderFactory.getCredentialClient(config);
            return Boolean.TRUE;
        } catch (CredProviderException e) {
            log.error("Failed to login akless nacos auth plugin, Error Code: {}, Error Message:{}", e.getCode(), e.getMsg(), e);
            return Boolean.FALSE;
        }
    }

    @Override
    public LoginIdentityContext getLoginIdentityContext(RequestResource requestResource) {
        LoginIdentityContext result = new LoginIdentityContext();
        // Without a successful login the request proceeds with an empty identity context.
        if (this.provider == null) {
            return result;
        }
        // Any type other than "naming" or "config" is logged and gets an empty context rather than
        // an exception.
        if (!resourceInjectors.containsKey(requestResource.getType())) {
            log.error("Injector for type {} not found, need extra word to support it", requestResource.getType());
            return result;
        }
        // `getCredential` is called on every request, and the injector writes that credential into
        // `result` in place.
        resourceInjectors.get(requestResource.getType()).doInject(requestResource, provider.getCredential(), result);
        return result;
    }

    @Override
    public void shutdown() throws NacosException {

    }
}
