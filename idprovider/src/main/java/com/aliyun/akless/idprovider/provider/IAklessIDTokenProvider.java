package com.aliyun.akless.idprovider.provider;

import com.aliyun.akless.idprovider.enums.TokenCredType;
import com.aliyun.akless.idprovider.errors.IdpException;
import com.aliyun.akless.idprovider.model.OIDCToken;

/**
 * Each method returns a token for the provider's fixed target. The assumption provider
 * implementation throws UNSUPPORTED_METHOD for the three impersonation methods.
 */
public interface IAklessIDTokenProvider {

    /**
     * 获取目标应用对应的 id token
     *
     * @return OIDCToken
     * @throws IdpException idp-agent 自定义异常
     */
    OIDCToken getIDToken() throws IdpException;

    /**
     * 刷新返回 id token
     *
     * @return OIDCToken
     * @throws IdpException idp-agent 自定义异常
     */
    OIDCToken refreshIDToken() throws IdpException;

    /**
     * 模拟 source token 对应的目标应用获取 token
     *
     * @param sourceCredentialType 模拟身份源身份凭证类型
     * @param sourceCredential     模拟身份源身份凭证
     * @return OIDCToken
     * @throws IdpException idp-agent 自定义异常
     */
    OIDCToken getIDTokenOnBehalf(TokenCredType sourceCredentialType, String sourceCredential) throws IdpException;

    /**
     * 模拟 source app 申请目标应用身份
     *
     * @param sourceNamespace 模拟身份分组身份
     * @param sourceAppName   模拟身份应用身份
     * @param sourceAppGroup  模拟身份环境身份
     * @param sourceAppEnv    模拟身份环境身份
     * @return OIDCToken
     * @throws IdpException idp-agent 自定义异常
     */
    OIDCToken getIDTokenOnAssumption(String sourceNamespace, String sourceAppName, String sourceAppGroup, String sourceAppEnv) throws IdpException;

    /**
     * 模拟工号身份申请目标应用身份
     *
     * @param empId 工号
     * @return OIDCToken
     * @throws IdpException idp-agent 自定义异常
     */
    OIDCToken getIDTokenOnAssumptionForEmp(String empId) throws IdpException;
}
