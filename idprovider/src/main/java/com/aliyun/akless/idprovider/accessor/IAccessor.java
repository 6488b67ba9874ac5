package com.aliyun.akless.idprovider.accessor;

import com.aliyun.akless.idprovider.accessor.config.RequestConfig;
import com.aliyun.akless.idprovider.enums.IdpHealthResult;
import com.aliyun.akless.idprovider.enums.TokenCredType;
import com.aliyun.akless.idprovider.model.CaCerts;
import com.aliyun.akless.idprovider.model.EnvConfig;
import com.aliyun.akless.idprovider.model.OIDCToken;
import com.aliyun.akless.idprovider.model.TokenFactor;

/**
 * Calls go either to the local secret socket or to the remote provider; every call except
 * checkHealth and shutdown may throw.
 */
public interface IAccessor {

    /**
     * 初始化环境配置
     *
     * @param requestConfig   请求配置
     * @param regionId        地域id
     * @param namespace       命名空间
     * @param appName         AKLess 应用名称
     * @param appGroup        AKLess 应用分组
     * @param appEnv          AKLess 应用环境
     * @param bootstrapSecret bootstrapSecret
     */
    EnvConfig initEnvConfig(RequestConfig requestConfig, String regionId, String namespace, String appName, String appGroup, String appEnv,
                            String bootstrapSecret) throws Exception;

    /**
     * 获取IDToken
     *
     * @param requestConfig 请求配置
     * @param tokenFactor   tokenFactor
     * @return OIDCToken
     */
    OIDCToken getIDToken(RequestConfig requestConfig, TokenFactor tokenFactor) throws Exception;

    /**
     * 刷新IDToken
     *
     * @param requestConfig 请求配置
     * @param tokenFactor   tokenFactor
     * @return OIDCToken
     */
    OIDCToken refreshIDToken(RequestConfig requestConfig, TokenFactor tokenFactor) throws Exception;

    /**
     * 代为获取IDToken
     *
     * @param requestConfig        请求配置
     * @param sourceCredentialType 临时凭证类型
     * @param sourceCredential     临时凭证
     * @param tokenFactor          tokenFactor
     * @param forceRefresh         是否强制刷新
     * @return OIDCToken
     */
    OIDCToken getIDTokenOnBehalf(RequestConfig requestConfig, TokenCredType sourceCredentialType, String sourceCredential, TokenFactor tokenFactor, boolean forceRefresh) throws Exception;

    /**
     * 为应用中转签发IDToken
     *
     * @param requestConfig     请求配置
     * @param sourceNamespace   源命名空间
     * @param sourceAppName     源应用名称
     * @param sourceAppGroup    源应用分组
     * @param sourceAppEnv      源应用环境
     * @param tokenFactor       tokenFactor
     * @param forceRefresh      是否强制刷新
     * @return OIDCToken        OIDCToken
     */
    OIDCToken getIDTokenOnAssumptionForApp(RequestConfig requestConfig, String sourceNamespace, String sourceAppName, String sourceAppGroup, String sourceAppEnv, TokenFactor tokenFactor, boolean forceRefresh) throws Exception;

    /**
     * 为员工签发IDToken
     *
     * @param requestConfig 请求配置
     * @param empId         员工id
     * @param tokenFactor   tokenFactor
     * @param forceRefresh  是否强制刷新
     * @return OIDCToken
     */
    OIDCToken getIDTokenOnAssumptionForEmp(RequestConfig requestConfig, String empId, TokenFactor tokenFactor, boolean forceRefresh) throws Exception;

    /**
     * 获取CaCerts
     *
     * @param requestConfig 请求配置
     * @param caller        caller
     * @param forceRefresh  是否强制刷新
     * @return CaCerts
     */
    CaCerts getCerts(RequestConfig requestConfig, String caller, boolean forceRefresh) throws Exception;

    /**
     * 检查服务状态
     *
     * @param reconnect 是否重连
     */
    IdpHealthResult checkHealth(boolean reconnect);

    /**
     * 退出peer
     */
    void exitPeer() throws Exception;

    /**
     * 关闭grpc
     */
    void shutdown();
}
