/*
 * Chooses and builds the CredentialManager that the OSS, OTS, SLS and OpenSearch providers read
 * from. A configured RAM role ARN selects an ID-token STS manager and probes it at once, falling
 * back to an AK STS manager when the first yields nothing. Without a role ARN, an AK manager keyed
 * by the secret name is built without a probe. Every failure surfaces as a CredProviderException
 * with the credential-generation code.
 */
package com.aliyun.akless.credprovider.plugin.common.credprovider;

import com.aliyun.akless.credprovider.plugin.common.environment.AklessEnv;
import com.aliyun.akless.credprovider.plugin.common.error.CredProviderCode;
import com.aliyun.akless.credprovider.plugin.common.error.CredProviderException;
import com.aliyun.akless.credprovider.plugin.core.CredentialProviderConfig;
import com.aliyun.akless.credprovider.plugin.core.credmgr.AKStsCredentialManager;
import com.aliyun.akless.credprovider.plugin.core.credmgr.CredentialManager;
import com.aliyun.akless.credprovider.plugin.core.credmgr.IDTokenAKCredentialManager;
import com.aliyun.akless.credprovider.plugin.core.credmgr.IDTokenStsCredentialManager;

import org.apache.commons.lang3.StringUtils;

public class BaseCredentialsProvider{

    /**
     * Assigned by the constructor; subclasses call its getCredentials on every request.
     */
    protected CredentialManager manager;

    public BaseCredentialsProvider(CredentialProviderConfig config,String source) throws CredProviderException {
        if(StringUtils.isNotBlank(config.getRamRoleArn())){
            this.manager = new IDTokenStsCredentialManager(config, source);

            // An immediate fetch checks that the ID-token STS path works before the provider is
            // handed out.
            if(null == this.manager.getCredentials()){
                // The fallback runs only when AklessEnv holds an ID token from initEnv; without
                // one, the first manager's last error is reported.
                if(StringUtils.isBlank(AklessEnv.getIdToken())){
                    throw CredProviderException.buildCredProviderException(CredProviderCode.ErrCredentialGen, this.manager.getLastError());
                }

                try {
                    this.manager = new AKStsCredentialManager(config,source);
                } catch (Exception e) {
                    throw CredProviderException.buildCredProviderException(CredProviderCode.ErrCredentialGen, e);
                }

                // The replacement manager is probed too, so a provider built on this branch has
                // returned credentials at least once.
                if(null == this.manager.getCredentials()){
                    throw CredProviderException.buildCredProviderException(CredProviderCode.ErrCredentialGen, this.manager.getLastError());
                }
            }
        }else {
            try {
                // This branch does no probe fetch; only exceptions thrown while building the
                // manager are wrapped.
                this.manager = new IDTokenAKCredentialManager(config.getSecretName());
            } catch (Exception e) {
                throw CredProviderException.buildCredProviderException(CredProviderCode.ErrCredentialGen, e);
            }
        }
    }
}
