/*
 * Shared code for the managers that call STS and Inner KMS. Two static ID-token providers supply
 * bearer tokens; setupIdTokenProvider sets them and every manager uses them, and without them the
 * caller's own token in AklessEnv is used. Endpoint lists come from AklessEnv's network mode and
 * region. callApi walks these lists over several rounds and turns HTTP errors and JSON error codes
 * into ClientException. Subclasses build a query and read the answer, and they depend on initEnv
 * having run first.
 */
package com.aliyun.akless.credprovider.plugin.core.credmgr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.akless.credprovider.plugin.common.Constants;
import com.aliyun.akless.credprovider.plugin.common.cred.AklessCredentials;
import com.aliyun.akless.credprovider.plugin.common.enums.NetworkEnvMode;
import com.aliyun.akless.credprovider.plugin.common.environment.AklessEnv;
import com.aliyun.akless.credprovider.plugin.common.error.CredProviderCode;
import com.aliyun.akless.credprovider.plugin.common.error.CredProviderException;
import com.aliyun.akless.credprovider.plugin.core.CredentialProviderConfig;
import com.aliyun.akless.idprovider.provider.AklessIDTokenProvider;
import com.aliyun.akless.idprovider.provider.AklessIDTokenProviderFactory;
import com.aliyun.akless.idprovider.provider.IAklessIDTokenProvider;
import com.aliyuncs.exceptions.ClientException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the managers that authenticate with an ID token: the process-wide ID-token providers
 * for STS and Inner KMS, and the calls to those services.
 */
public abstract class IDTokenCredentialManager extends CredentialManager {
    private static final Logger log = LoggerFactory.getLogger(IDTokenCredentialManager.class);
    /**
     * The pattern writes a literal Z, so it is correct only because every caller formats a UTC
     * time.
     */
    static final DateTimeFormatter EXPIRATION_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * The fields are volatile so that providers set on one thread are seen by fetches on other
     * threads. Both stay null until setupIdTokenProvider runs.
     */
    private static volatile IAklessIDTokenProvider stsTokenProvider;
    private static volatile IAklessIDTokenProvider kmsTokenProvider;

    /**
     * Builds the ID-token providers of the ID-token SDK for STS and Inner KMS; each fetches its
     * first token here, so an unreachable IDP fails this call.
     */
    public static synchronized void setupIdTokenProvider() throws Exception {
        // The STS provider is the SDK's RSA provider; the KMS provider is built for the Inner KMS
        // service name.
        stsTokenProvider = AklessIDTokenProviderFactory.getRSAProvider();
        kmsTokenProvider = new AklessIDTokenProvider(Constants.INNER_KMS_SERVICE);
    }

    /**
     * Runs AklessEnv.initEnv from the config, absent optional values as "".
     */
    public static void initEnv(CredentialProviderConfig config) throws CredProviderException {
        try {
            // A null optional value becomes "", but the ID token is passed unchanged, so a null
            // token stays null.
            AklessEnv.initEnv(StringUtils.defaultString(config.getRegionId()), StringUtils.defaultString(config.getAppName()),
                    StringUtils.defaultString(config.getAppGroup()), StringUtils.defaultString(config.getAppEnv()),
                    StringUtils.defaultString(config.getBootstrapToken()), config.getIdToken());
        } catch (Exception e) {
            // Any exception from initEnv, checked or unchecked, is wrapped as ErrEnvInit with the
            // cause's message added.
            throw CredProviderException.buildCredProviderException(CredProviderCode.ErrEnvInit, e);
        }
    }

    /** The provider's token for the service, or the caller's own (AklessEnv.getIdToken()) when there is no provider. */
    protected static String idToken(String service) throws CredProviderException {
        // Any service name other than the STS one selects the KMS provider.
        IAklessIDTokenProvider provider = Constants.OIDC_STS_SERVICE.equals(service) ? stsTokenProvider : kmsTokenProvider;
        if (provider != null) {
            // When a provider exists, a token is asked from the SDK on every call; the caller's
            // own token is used only when there is no provider.
            return provider.getIDToken().getToken();
        }
        if (StringUtils.isBlank(AklessEnv.getIdToken())) {
            // The service name becomes the error detail, so the message reads "no ID token is
            // available: " followed by that name.
            throw new CredProviderException(CredProviderCode.ErrIdTokenGen, service);
        }
        return AklessEnv.getIdToken();
    }

    /** A bare secret name takes Constants.SECRET_NAME_PREFIX; a full ARN (with ':') is kept. */
    protected static String secretId(String name) {
        // For example, "app-key" becomes SECRET_NAME_PREFIX + "app-key", while any name containing
        // a colon, such as an ARN, is kept as it is. Null stays null.
        return name == null || name.contains(":") ? name : Constants.SECRET_NAME_PREFIX + name;
    }

    /** Reads a secret's value from Inner KMS with an ID token for Constants.INNER_KMS_SERVICE. */
    protected static String readSecret(String secretId) throws Exception {
        // The environment is checked first because choosing endpoints below needs the network mode
        // and region that initEnv sets.
        checkEnv();
        // A null secret id is sent as an empty SecretName. Map.of has no fixed iteration order, so
        // the parameter order can vary; this request carries no signature, so the order is never
        // hashed.
        String query = query(Map.of("Action", "GetSecretValue", "Format", "JSON", "SecretName", StringUtils.defaultString(secretId)));
        List<String> endpoints = kmsEndpoints(AklessEnv.getNetworkEnv(), AklessEnv.getRegionId(), AklessEnv.getBaseDomain());
        // The query never changes, so the supplier returns the same text on every attempt. The ID
        // token is fetched once, before the first attempt, and reused across retries.
        return callApi(endpoints, () -> query, idToken(Constants.INNER_KMS_SERVICE), Constants.INNERKMS_ERROR_OUT_CODE)
                .getString("SecretData");
    }

    protected static void checkEnv() throws CredProviderException {
        if (!AklessEnv.isAklessEnvInited()) {
            throw new CredProviderException(CredProviderCode.ErrEnvNotInit);
        }
    }

    /** The STS credentials of an AssumeRole* answer. */
    protected static AklessCredentials stsCredentials(JSONObject answer) {
        // Expiration is taken exactly as STS sends it, with no reformatting.
        JSONObject c = answer.getJSONObject("Credentials");
        return new AklessCredentials(c.getString("AccessKeyId"), c.getString("AccessKeySecret"),
                c.getString("SecurityToken"), c.getString("Expiration"));
    }

    protected static String expiresIn(long seconds) {
        // For example, expiresIn(3600) called at 10:00:00 UTC gives 11:00:00 of the same day,
        // written in EXPIRATION_FORMAT.
        return ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(seconds).format(EXPIRATION_FORMAT);
    }

    /** Inner KMS endpoints for the network mode, primary first. */
    private static List<String> kmsEndpoints(NetworkEnvMode mode, String region, String baseDomain) {
        // Both mode and region must be set: startsWith needs a region, and a switch on a null enum
        // throws NullPointerException. Mainland regions are those starting with "cn-", except
        // cn-hongkong.
        boolean domestic = region.startsWith("cn-") && !"cn-hongkong".equals(region);
        switch (mode) {
            case VPC_MODE:
                return List.of(String.format(Constants.INNER_KMS_VPC_ENDPOINT, region), String.format(Constants.INNER_KMS_VPC_BACKUP_ENDPOINT, region));
            case DAILY_MODE:
                return List.of(Constants.INNER_KMS_DAILY_ENDPOINT);
            case OFFICE_MODE:
            case TANNEI_PRODUCTION_MODE:
                // In the office and Tannei modes, the Zhangjiakou endpoint comes first only for
                // cn-zhangjiakou; every other region tries Hangzhou first and then Zhangjiakou.
                return "cn-zhangjiakou".equals(region)
                        ? List.of(Constants.INNER_KMS_XING_ZHANGJIAKOU_ENDPOINT, Constants.INNER_KMS_XING_HANGZHOU_ENDPOINT)
                        : List.of(Constants.INNER_KMS_XING_HANGZHOU_ENDPOINT, Constants.INNER_KMS_XING_ZHANGJIAKOU_ENDPOINT);
            case IDPT_VPC:
                return List.of(String.format(Constants.IDPT_INNER_KMS_VPC_REGIONAL_ENDPOINT, region, baseDomain));
            case IDPT_OXS:
                return List.of(String.format(Constants.IDPT_INNER_KMS_INNER_REGIONAL_ENDPOINT, region, baseDomain));
            // The default branch covers OXS_MODE and ALIYUN_TEST. For mainland regions it uses the
            // same Zhangjiakou and Hangzhou ordering as above.
            default:
                if (domestic) {
                    return "cn-zhangjiakou".equals(region)
                            ? List.of(Constants.INNER_KMS_OXS_ZHANGJIAKOU_ENDPOINT, Constants.INNER_KMS_OXS_HANGZHOU_ENDPOINT)
                            : List.of(Constants.INNER_KMS_OXS_HANGZHOU_ENDPOINT, Constants.INNER_KMS_OXS_ZHANGJIAKOU_ENDPOINT);
                }
                // Outside the mainland, eu-central-1 tries Germany first, and every other region,
                // including cn-hongkong, tries Singapore first.
                return "eu-central-1".equals(region)
                        ? List.of(Constants.INNER_KMS_OXS_GERMANY_ENDPOINT, Constants.INNER_KMS_OXS_SINGAPORE_ENDPOINT)
                        : List.of(Constants.INNER_KMS_OXS_SINGAPORE_ENDPOINT, Constants.INNER_KMS_OXS_GERMANY_ENDPOINT);
        }
    }

    /** STS endpoints for the network mode, primary first. */
    protected static List<String> stsEndpoints(NetworkEnvMode mode, String region, String baseDomain) {
        // Unlike kmsEndpoints, the office and Tannei modes use region-formatted endpoints here.
        // The default branch (OXS_MODE, ALIYUN_TEST) has a single regional endpoint with no
        // backup.
        switch (mode) {
            case VPC_MODE:
                return List.of(String.format(Constants.RAM_VPC_ENDPOINT, region), String.format(Constants.RAM_VPC_BACKUP_ENDPOINT, region));
            case DAILY_MODE:
                return List.of(Constants.RAM_DAILY_ENDPOINT, Constants.RAM_DAILY_BACKUP_ENDPOINT);
            case OFFICE_MODE:
            case TANNEI_PRODUCTION_MODE:
                return List.of(String.format(Constants.RAM_TANNEI_ENDPOINT, region), String.format(Constants.RAM_TANNEI_BACKUP_ENDPOINT, region));
            case IDPT_VPC:
                return List.of(String.format(Constants.IDPT_STS_VPC_REGIONAL_ENDPOINT, region, baseDomain));
            case IDPT_OXS:
                return List.of(String.format(Constants.IDPT_STS_INNER_REGIONAL_ENDPOINT, region, baseDomain));
            default:
                return List.of(String.format(Constants.RAM_OXS_ENDPOINT, region));
        }
    }

    /**
     * GETs "https://endpoint/?query" at each endpoint in turn, for up to SERVER_MAX_RETRY_TIME
     * rounds. An error whose code is one of outCodes ends the call at once; any other error moves
     * on to the next endpoint. The query is built anew for every attempt.
     */
    protected static JSONObject callApi(List<String> endpoints, Supplier<String> query, String bearerToken, String[] outCodes) throws Exception {
        Exception last = null;
        // For example, with endpoints A and B and three rounds, the attempts go A, B, A, B, A, B.
        // If all six fail, the last error is thrown.
        for (int round = 0; round < Constants.SERVER_MAX_RETRY_TIME; round++) {
            for (String endpoint : endpoints) {
                try {
                    return get(endpoint, query.get(), bearerToken);
                } catch (ClientException e) {
                    // An error code listed in outCodes is rethrown at once, skipping the remaining
                    // endpoints and rounds.
                    if (Arrays.asList(outCodes).contains(e.getErrCode())) {
                        throw e;
                    }
                    last = e;
                } catch (IOException e) {
                    // Connection and read failures count as a failed attempt. Runtime exceptions
                    // are not caught, so they leave the loop at once.
                    last = e;
                }
                log.info("call to {} failed: {}", endpoint, last.getMessage());
            }
        }
        // With an empty endpoint list or zero rounds, last stays null, and throwing it raises
        // NullPointerException.
        throw last;
    }

    /**
     * One attempt returns the parsed JSON answer. A service error throws ClientException and a
     * network failure throws IOException.
     */
    private static JSONObject get(String endpoint, String query, String bearerToken) throws IOException, ClientException {
        // The query is added to the URL as given, so it must already be encoded, as query()
        // produces it.
        HttpURLConnection conn = (HttpURLConnection) new URL("https://" + endpoint + "/?" + query).openConnection();
        conn.setConnectTimeout(Constants.SERVER_CONNECTION_TIMEOUT);
        conn.setReadTimeout(Constants.SERVER_RW_TIMEOUT);
        conn.setRequestProperty("User-Agent", Constants.OIDC_REQ_USERAGENT);
        if (bearerToken != null) {
            conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
        }
        int status = conn.getResponseCode();
        String body;
        // Statuses of 400 and above read the error stream, which can be null; a missing body
        // becomes "".
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject answer;
        try {
            answer = JSON.parseObject(body);
        } catch (RuntimeException e) {
            // A body that is not JSON becomes a ClientException with code InvalidResponse. callApi
            // moves on to the next endpoint for it unless outCodes lists that code.
            throw new ClientException("InvalidResponse", endpoint + " answered " + status + " without JSON");
        }
        // Even a status below 400 counts as a failure when the answer has a Code field. The error
        // code is the service's Code, or "HTTP" plus the status, such as HTTP503, when there is
        // none.
        if (status >= 400 || answer.getString("Code") != null) {
            throw new ClientException(StringUtils.defaultString(answer.getString("Code"), "HTTP" + status),
                    endpoint + " answered " + status + ": " + answer.getString("Message"));
        }
        return answer;
    }

    static String query(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        // Pairs are joined in the map's own iteration order, with each key and value encoded. For
        // example, {A="x y"} gives "A=x%20y". A TreeMap therefore gives the sorted form that
        // signing needs.
        params.forEach((k, v) -> query.append(query.length() == 0 ? "" : "&").append(encode(k)).append('=').append(encode(v)));
        return query.toString();
    }

    /** RFC 3986 percent-encoding, as the RPC signature wants it. */
    static String encode(String s) {
        // URLEncoder produces form encoding, so the replacements change it to RFC 3986: a space
        // becomes %20 instead of +, * becomes %2A, and ~ stays plain. For example, "a b*~" becomes
        // "a%20b%2A~"; a literal + is already %2B, so the first replacement leaves it alone.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
