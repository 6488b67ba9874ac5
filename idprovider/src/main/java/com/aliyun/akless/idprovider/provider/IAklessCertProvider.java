package com.aliyun.akless.idprovider.provider;

import com.aliyun.akless.idprovider.errors.IdpException;
import com.aliyun.akless.idprovider.model.CaCerts;

/**
 * Implementations return certs for their own caller. refreshCerts is the explicit refresh path,
 * separate from getCerts.
 */
public interface IAklessCertProvider {

    /**
     * 获取证书
     *
     * @return CaCerts
     * @throws IdpException idp-agent 自定义异常
     */
    CaCerts getCerts() throws IdpException;

    /**
     * 刷新返回证书
     *
     * @return CaCerts
     * @throws IdpException idp-agent 自定义异常
     */
    CaCerts refreshCerts() throws IdpException;
}
