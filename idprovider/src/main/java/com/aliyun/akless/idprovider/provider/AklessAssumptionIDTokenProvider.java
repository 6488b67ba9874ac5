package com.aliyun.akless.idprovider.provider;

import com.aliyun.akless.idprovider.enums.TokenCredType;
import com.aliyun.akless.idprovider.enums.TokenSignAlg;
import com.aliyun.akless.idprovider.errors.IdpErrorCode;
import com.aliyun.akless.idprovider.errors.IdpException;
import com.aliyun.akless.idprovider.model.OIDCToken;
import com.aliyun.akless.idprovider.utils.config.Config;

/**
 * 假设应用身份 OIDC token provider
 */
public class AklessAssumptionIDTokenProvider extends AklessIDTokenProvider {

    /**
     * Source identity sent with every assumption request. These fields are fixed at construction,
     * so one instance always assumes the same source app.
     */
    private final String sourceNamespace;
    private final String sourceAppName;
    private final String sourceAppGroup;
    private final String sourceAppEnv;

    /**
     * Uses "aone" as the source namespace, the same default the factory applies.
     */
    public AklessAssumptionIDTokenProvider(String sourceAppName, String sourceAppGroup, String sourceAppEnv, String targetService) {
        this(Config.DEFAULT_ENV_NAMESPACE, sourceAppName, sourceAppGroup, sourceAppEnv, targetService);
    }

    /**
     * The super constructor runs the first-fetch check for the target's tokenFactor before the
     * source fields below are assigned. That warm-up is therefore a plain getIDToken, not an
     * assumption request.
     */
    public AklessAssumptionIDTokenProvider(String sourceNamespace, String sourceAppName, String sourceAppGroup, String sourceAppEnv, String targetService) {
        super(targetService, TokenSignAlg.SIGN_ALG_RSA);
        this.sourceNamespace = sourceNamespace;
        this.sourceAppName = sourceAppName;
        this.sourceAppGroup = sourceAppGroup;
        this.sourceAppEnv = sourceAppEnv;
    }

    /**
     * 获取目标应用对应的 id token
     *
     * @return OIDCToken
     * @throws IdpException idp-agent 自定义异常
     */
    @Override
    public OIDCToken getIDToken() throws IdpException {
        // Passes false here and true in refreshIDToken. This flag is the only difference between
        // the two methods.
        return accessorProxy.getIDTokenOnAssumptionForApp(sourceNamespace, sourceAppName, sourceAppGroup, sourceAppEnv, tokenFactor, false);
    }

    /**
     * 刷新返回 id token
     *
     * @return OIDCToken
     * @throws IdpException idp-agent 自定义异常
     */
    @Override
    public OIDCToken refreshIDToken() throws IdpException {
        return accessorProxy.getIDTokenOnAssumptionForApp(sourceNamespace, sourceAppName, sourceAppGroup, sourceAppEnv, tokenFactor, true);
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
        // This provider's identity is fixed by its source fields, so the per-call impersonation
        // variants are rejected rather than silently ignoring the stored source.
        throw new IdpException(IdpErrorCode.UNSUPPORTED_METHOD, "getIDTokenOnBehalf not supported by assumption provider");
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
        throw new IdpException(IdpErrorCode.UNSUPPORTED_METHOD, "getIDTokenOnAssumption not supported by assumption provider");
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
        throw new IdpException(IdpErrorCode.UNSUPPORTED_METHOD, "getIDTokenOnAssumptionForEmp not supported by assumption provider");
    }
}
