/*
 * Builds an STS AssumeRoleWithOIDC request from an ID token and the configured RAM role ARN, and
 * returns the STS reply as credentials. The constructor runs initEnv on the config, then stores
 * the role ARN and the source. Each fetchCredentials call checks the environment and gets a token
 * for the OIDC STS service. It then derives the OIDC provider ARN from the token's issuer claim
 * and the role's account id. Finally it sends the parameters to the endpoints picked from the
 * network environment, region and base domain.
 */
package com.aliyun.akless.credprovider.plugin.core.credmgr;

import com.aliyun.akless.credprovider.plugin.common.Constants;
import com.aliyun.akless.credprovider.plugin.common.cred.AklessCredentials;
import com.aliyun.akless.credprovider.plugin.common.environment.AklessEnv;
import com.aliyun.akless.credprovider.plugin.common.error.CredProviderCode;
import com.aliyun.akless.credprovider.plugin.common.error.CredProviderException;
import com.aliyun.akless.credprovider.plugin.core.CredentialProviderConfig;
import com.auth0.jwt.JWT;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Exchanges an ID token for Constants.OIDC_STS_SERVICE at STS (AssumeRoleWithOIDC) for temporary
 * credentials of the config's RAM role.
 */
public class IDTokenStsCredentialManager extends IDTokenCredentialManager {
    /** Issuer patterns and their provider ARN formats, in the order they must be tried: center before region. */
    private static final String[][] ISSUER_FORMATS = {
            {Constants.NEW_CENTER_ISSUER_FORMAT, Constants.NEW_CENTER_OIDC_PROVIDER_ARN_FORMAT},
            {Constants.NEW_REGION_ISSUER_FORMAT, Constants.NEW_REGION_OIDC_PROVIDER_ARN_FORMAT},
            {Constants.PRE_ENV_ISSUER_FORMAT, Constants.PRE_ENV_OIDC_PROVIDER_ARN_FORMAT},
            {Constants.IDPT_ISSUER_FORMAT, Constants.IDPT_OIDC_PROVIDER_ARN_FORMAT}
    };
    /**
     * Group 1 captures the account id, the digits between "acs:ram::" and ":role/"; for example,
     * "acs:ram::123:role/app" gives "123". An empty role name fails matches().
     */
    private static final Pattern ROLE_ARN = Pattern.compile("acs:ram::(\\d+):role/.+");

    /**
     * Read once at construction, so later changes to the config do not reach this manager.
     */
    private final String ramRoleArn;

    public IDTokenStsCredentialManager(CredentialProviderConfig config, String source) throws CredProviderException {
        // initEnv can throw CredProviderException, so a bad config stops construction before any
        // field is set.
        initEnv(config);
        this.ramRoleArn = config.getRamRoleArn();
        this.source = source;
    }

    @Override
    protected AklessCredentials fetchCredentials() throws Exception {
        // The environment is checked on every fetch, before any token is requested.
        checkEnv();
        String token = idToken(Constants.OIDC_STS_SERVICE);
        // LinkedHashMap keeps insertion order, so query(params) receives the parameters in the
        // order they are put below.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "AssumeRoleWithOIDC");
        params.put("Format", "JSON");
        params.put("Version", Constants.RAM_OPENAPI_VERSION);
        params.put("RoleArn", ramRoleArn);
        // JWT.decode only parses the token and does not verify it. A token without an issuer claim
        // passes null, which String.valueOf turns into the text "null" for matching.
        params.put("OIDCProviderArn", oidcProviderArn(JWT.decode(token).getIssuer(), ramRoleArn));
        params.put("OIDCToken", token);
        params.put("RoleSessionName", Constants.PRODUCT_ROLE_SESSION_NAME);
        params.put("DurationSeconds", String.valueOf(Constants.STSTOKEN_DURATION_SECONDS));
        // The query is built once, so the supplier returns the same string every time callApi
        // invokes it.
        String query = query(params);
        return stsCredentials(callApi(stsEndpoints(AklessEnv.getNetworkEnv(), AklessEnv.getRegionId(), AklessEnv.getBaseDomain()),
                () -> query, null, Constants.RAM_ERROR_OUT_CODE));
    }

    /**
     * The OIDC provider ARN of the token's issuer, in the role's account: the first issuer pattern
     * that matches gives the format, filled with the account id and the pattern's first group.
     */
    private static String oidcProviderArn(String issuer, String ramRoleArn) throws CredProviderException {
        // String.valueOf turns a null ARN into "null", which fails the pattern, so a null ARN ends
        // in ErrInvalidRoleArn rather than a NullPointerException.
        Matcher role = ROLE_ARN.matcher(String.valueOf(ramRoleArn));
        if (!role.matches()) {
            throw new CredProviderException(CredProviderCode.ErrInvalidRoleArn, ramRoleArn);
        }
        // The first matching pattern wins, so the order of ISSUER_FORMATS decides between patterns
        // that could both match.
        for (String[] format : ISSUER_FORMATS) {
            Matcher m = Pattern.compile(format[0]).matcher(String.valueOf(issuer));
            if (m.matches()) {
                // The format gets the account id as its first argument and the issuer's group 1 as
                // its second. Each issuer pattern therefore needs at least one group, or
                // m.group(1) throws.
                return String.format(format[1], role.group(1), m.group(1));
            }
        }
        // Reached only when no pattern matches; the raw issuer, possibly null, goes into the
        // error.
        throw new CredProviderException(CredProviderCode.ErrUnknownIssuer, issuer);
    }
}
