package com.aliyun.akless.idprovider.provider;

import com.aliyun.akless.idprovider.enums.TokenCredType;
import com.aliyun.akless.idprovider.enums.TokenSignAlg;
import com.aliyun.akless.idprovider.errors.IdpException;
import com.aliyun.akless.idprovider.model.OIDCToken;
import com.aliyun.akless.idprovider.model.TokenFactor;
import com.aliyun.akless.idprovider.utils.config.Config;

import java.util.HashSet;
import java.util.Set;

/**
 * OIDC token provider
 */
public class AklessIDTokenProvider extends AklessCredentialProvider implements IAklessIDTokenProvider {

    /**
     * Static and shared across all instances, including subclasses. It holds TokenFactors whose
     * first fetch succeeded, relying on TokenFactor equality to deduplicate.
     */
    private static final Set<TokenFactor> executed = new HashSet<>();
    protected final TokenFactor tokenFactor;

    /**
     * 目标应用 OIDC token get client (默认使用 RSA 算法)
     *
     * @param targetService 目标应用名
     */
    public AklessIDTokenProvider(String targetService) {
        this(targetService, TokenSignAlg.SIGN_ALG_RSA);
    }

    /**
     * 目标应用 OIDC token get client
     *
     * @param targetService 目标应用名
     * @param signAlg       oidc token 签发算法
     */
    public AklessIDTokenProvider(String targetService, TokenSignAlg signAlg) {
        // tokenFactor must be set before the check, because the check both fetches with it and
        // records it.
        tokenFactor = new TokenFactor(signAlg, targetService);
        checkTokenRetrievalOnce();
    }

    /**
     * 获取目标应用对应的 id token
     *
     * @return OIDCToken
     * @throws IdpException idp-agent 自定义异常
     */
    @Override
    public OIDCToken getIDToken() throws IdpException {
        return accessorProxy.getIDToken(tokenFactor);
    }

    /**
     * 刷新返回 id token
     *
     * @return OIDCToken
     * @throws IdpException idp-agent 自定义异常
     */
    @Override
    public OIDCToken refreshIDToken() throws IdpException {
        return accessorProxy.refreshIDToken(tokenFactor);
    }

    /**
     * 模拟 source token 对应的目标应用获取 token
     *
     * @param sourceCredentialType 模拟身份源身份凭证类型
     * @param sourceCredential     模拟身份源身份凭证
     * @return OIDCToken
     * @throws IdpException idp-agent 自定义异常
     */
    @Override
    public OIDCToken getIDTokenOnBehalf(TokenCredType sourceCredentialType, String sourceCredential) throws IdpException {
        // Always passes false, so these impersonation calls have no refresh form in this class.
        return accessorProxy.getIDTokenOnBehalf(sourceCredentialType, sourceCredential, tokenFactor, false);
    }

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
    @Override
    public OIDCToken getIDTokenOnAssumption(String sourceNamespace, String sourceAppName, String sourceAppGroup, String sourceAppEnv) throws IdpException {
        return accessorProxy.getIDTokenOnAssumptionForApp(sourceNamespace, sourceAppName, sourceAppGroup, sourceAppEnv, tokenFactor, false);
    }

    /**
     * 模拟工号身份申请目标应用身份
     *
     * @param empId 工号
     * @return OIDCToken
     * @throws IdpException idp-agent 自定义异常
     */
    @Override
    public OIDCToken getIDTokenOnAssumptionForEmp(String empId) throws IdpException {
        return accessorProxy.getIDTokenOnAssumptionForEmp(empId, tokenFactor, false);
    }

    /**
     * The factor is recorded only after getIDToken returns, so a failed first fetch is retried by
     * the next constructor. The first fetch uses the first-credential timeout, not the default.
     */
    protected void checkTokenRetrievalOnce() throws IdpException {
        synchronized (executed) {
            if (!executed.contains(tokenFactor)) {
                accessorProxy.getIDToken(tokenFactor, Config.GRPC_FIRST_GET_CREDENTIAL_TIMEOUT_MILLIS);
                executed.add(tokenFactor);
            }
        }
    }

}
