// Stand-in for the Nacos client's base class of auth plugins.
package com.alibaba.nacos.plugin.auth.spi.client;

public abstract class AbstractClientAuthService implements ClientAuthService {
}
