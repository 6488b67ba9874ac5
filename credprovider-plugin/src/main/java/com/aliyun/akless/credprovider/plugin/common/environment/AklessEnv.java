/*
 * Holds process-wide environment settings in static fields: region, application identity,
 * instance, network mode, ID token, cloud type and base domain. initEnv fills them once, and
 * static getters and predicates read them. It takes values from the ID-provider environment
 * config, applies environment-variable overrides, maps the network type to a NetworkEnvMode and
 * sets up the ID-token provider before marking itself done. On failure it tries local discovery of
 * instance and network mode, sends a failure event and rethrows. Until initEnv succeeds, the
 * fields may be null or only partly set.
 */
package com.aliyun.akless.credprovider.plugin.common.environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.akless.credprovider.plugin.common.Constants;
import com.aliyun.akless.credprovider.plugin.common.enums.NetworkEnvMode;
import com.aliyun.akless.credprovider.plugin.common.error.CredProviderCode;
import com.aliyun.akless.credprovider.plugin.common.error.CredProviderException;
import com.aliyun.akless.credprovider.plugin.common.log.EventLogCode;
import com.aliyun.akless.credprovider.plugin.common.log.EventLogMessageKeys;
import com.aliyun.akless.credprovider.plugin.common.log.EventLogger;
import com.aliyun.akless.credprovider.plugin.common.metaservice.MetaService;
import com.aliyun.akless.credprovider.plugin.common.utils.NetAccessUtils;
import com.aliyun.akless.credprovider.plugin.common.utils.StackTraceUtils;
import com.aliyun.akless.credprovider.plugin.core.credmgr.IDTokenCredentialManager;
import com.aliyun.akless.idprovider.model.EnvConfig;
import com.aliyun.akless.idprovider.provider.AklessIDTokenProviderFactory;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AklessEnv {
    /**
     * Null until initEnv maps a network type or, on failure, probes the network; every isIn
     * predicate returns false while it is null.
     */
    private static NetworkEnvMode networkEnv;
    /**
     * Parsed from the local CMDB file only on initEnv's failure path; null when the file is
     * missing or is not JSON.
     */
    private static JSONObject CMDBData;
    private static String regionId;
    private static String appName;
    private static String appGroup;
    private static String appEnv;
    private static String idToken;
    private static String instanceId;
    /**
     * Becomes true only after a fully successful initEnv, so a failed call leaves later calls free
     * to retry.
     */
    private static boolean aklessEnvInited = false;
    private static String cloudType;
    private static String baseDomain;

    private static Logger log = LoggerFactory.getLogger(AklessEnv.class);

    /**
     * JSON snapshot of SDK version, language and app fields; initEnv writes it first from the raw
     * inputs and rewrites it with instance and network data after success.
     */
    public static String AklessEnvString;

    /**
     * Tries sources in order and returns the first non-blank value: the CMDB sn field, the local
     * instance-id file, the meta service when reachable, then the host name. It throws
     * ErrRegionIdInit only when the host name lookup also fails.
     */
    private static String initInstanceId() throws Exception {
        try {
            if(CMDBData == null) {
                throw new RuntimeException("cmdb data not found");
            }
            // A null CMDBData is thrown as an exception so the catch below moves on to the next
            // source.
            instanceId = CMDBData.getString("sn");
            if (StringUtils.isBlank(instanceId)) {
                throw new RuntimeException("get empty instance id from cmdb data");
            }
            log.info("AklessEnv get instance ID {} from cmdbdata", instanceId);
            return instanceId;
        } catch (Exception e) {
            log.info("Failed to parse cmdb file since {}, trying other ways", e.toString());
            try {
                // readAllLines drops line endings, so a file holding i-abc plus a trailing newline
                // gives i-abc; multi-line content stays joined by newlines.
                instanceId = String.join("\n", Files.readAllLines(Paths.get(Constants.INSTANCE_ID_LOCAL_PATH), StandardCharsets.UTF_8));

                if (StringUtils.isBlank(instanceId)) {
                    throw new RuntimeException("get empty instance id from localfile");
                }
                log.info("AklessEnv get instance ID {} from localfile", instanceId);
                return instanceId;
            } catch (Exception e1) {
                log.info("Failed to parse sa file {}, trying other ways", e1.toString());

                try {
                    // When the meta service is not reachable, no exception is raised and control
                    // falls through silently to the host-name lookup.
                    if (MetaService.hasMetaServiceAccess()) {
                        String instanceIdTmp = MetaService.fetchInstanceId();
                        if (StringUtils.isBlank(instanceIdTmp)) {
                            throw new RuntimeException("get empty instance id from metaserver");
                        }
                        log.info("AklessEnv get instance ID {} from metaserver", instanceIdTmp);
                        return instanceIdTmp;
                    }
                } catch (Exception e2){
                    log.info("Failed to fetch instance ID info from metaserver: {}, trying other ways", e2.toString());
                }

                try {
                    InetAddress localHost = InetAddress.getLocalHost();
                    return localHost.getHostName();
                } catch (Exception e2){
                    log.info("Failed to fetch instance ID info from host name: {}, trying other ways", e2.toString());

                    throw new CredProviderException(CredProviderCode.ErrRegionIdInit);
                }
            }
        }
    }

    /**
     * Probes endpoints in a fixed order and the first reachable one wins: either regional VPC
     * endpoint gives VPC_MODE, the regional inner endpoint gives OXS_MODE, and the central SLS
     * endpoint gives OFFICE_MODE. If none is reachable it throws ErrNetworkEnvInit.
     */
    private static NetworkEnvMode initNetworkEnv(String regionId) throws Exception {
        if (NetAccessUtils.checkAccessibility(String.format(Constants.AUTH_SERVER_VPC_ENDPOINT_1, regionId))
                || NetAccessUtils.checkAccessibility(String.format(Constants.AUTH_SERVER_VPC_ENDPOINT_2, regionId))){
            log.debug("check app-idp-inner-vpc access success");
            return NetworkEnvMode.VPC_MODE;
        }
        if(NetAccessUtils.checkAccessibility(String.format(Constants.AUTH_SERVER_INNER_ENDPOINT, regionId))){
            log.debug("check app-idp-inner access success");
            return NetworkEnvMode.OXS_MODE;
        }
        if(NetAccessUtils.checkAccessibility(Constants.SLS_ENDPOINT_CENTER_FORMAT)) {
            log.debug("check cn-hangzhou-share.log access success");
            return NetworkEnvMode.OFFICE_MODE;
        }

        throw new CredProviderException(CredProviderCode.ErrNetworkEnvInit);
    }
    /**
     * Any read or parse failure is logged and turned into null, which initInstanceId treats as
     * missing CMDB data.
     */
    private static JSONObject initCMDBData() {
        try {
            return JSON.parseObject(String.join("\n", Files.readAllLines(Paths.get(Constants.CMDB_LOCAL_PATH), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            log.info("failed to parse cmdb data: {}", e.toString());
            return null;
        }
    }

    /**
     * put overwrites existing keys, so a second call after the IDP config replaces the four
     * entries with the resolved values.
     */
    private static void fillEnvData(Map<String, String> map) {
        map.put("RegionId", regionId);
        map.put("AppName", appName);
        map.put("AppGroup", appGroup);
        map.put("AppEnv", appEnv);
    }

    /**
     * Synchronized and guarded by aklessEnvInited, so after one successful call any later call
     * returns at once.
     */
    public static synchronized void initEnv(String regionId, String appName, String appGroup, String appEnv, String bootstrapToken, String idToken) throws Exception {
        if (aklessEnvInited) {
            return;
        }

        // A caller-supplied idToken is accepted only together with a bootstrapToken; a
        // bootstrapToken alone, or neither, passes; this check throws before the try, so no
        // fallback discovery runs.
        if(StringUtils.isNotBlank(idToken) && StringUtils.isBlank(bootstrapToken)) {
            throw new RuntimeException("Both bootstrapToken and idToken are required");
        }

        long startTime = System.currentTimeMillis();

        Map<String, String> aklessEnvMap = new HashMap<>();
        aklessEnvMap.put("CpVersion", Constants.CP_SDK_VERSION);
        aklessEnvMap.put("Language", Constants.CP_SDK_LANGUAGE);

        // Raw inputs are stored first so the failure path can still probe with the caller's region
        // if the IDP config call throws.
        AklessEnv.regionId = regionId;
        AklessEnv.appName = appName;
        AklessEnv.appGroup = appGroup;
        AklessEnv.appEnv = appEnv;

        fillEnvData(aklessEnvMap);
        AklessEnvString = JSON.toJSONString(aklessEnvMap);

        try {
            EnvConfig idpEnvConfig = AklessIDTokenProviderFactory.initEnvConfig(regionId, appName, appGroup, appEnv, bootstrapToken);

            AklessEnv.regionId = idpEnvConfig.getRegionId();
            AklessEnv.appName = idpEnvConfig.getAppName();
            AklessEnv.appGroup = idpEnvConfig.getAppGroup();
            AklessEnv.appEnv = idpEnvConfig.getAppEnv();
            AklessEnv.instanceId = idpEnvConfig.getInstanceId();

            AklessEnv.idToken = idToken;

            AklessEnv.cloudType = idpEnvConfig.getCloudType();
            AklessEnv.baseDomain = idpEnvConfig.getBaseDomain();

            // AKLESS_CP_REGIONID overrides the region after the IDP config is applied;
            // AklessEnvString keeps the earlier region until the final rewrite.
            if(StringUtils.isNotBlank(System.getenv("AKLESS_CP_REGIONID"))) {
                AklessEnv.regionId = System.getenv("AKLESS_CP_REGIONID");
            }

            String netEnv = idpEnvConfig.getNetworkType();
            // AKLESS_CP_NETENV overrides only when it is one of these seven names; aliyun_test is
            // mapped below but can only come from the IDP config, not from the variable.
            Set<String> netEnvSet = new HashSet<>(Arrays.asList("vpc", "office", "daily", "tannei_production", "oxs", "idpt_outer_oxs", "idpt_outer_vpc"));
            String userInputNetEnv = System.getenv("AKLESS_CP_NETENV");
            if(StringUtils.isNotBlank(userInputNetEnv) && netEnvSet.contains(userInputNetEnv)) {
                netEnv = userInputNetEnv;

            }

            // Any unrecognised or null network type, for example oxs or a blank value, falls
            // through to OXS_MODE.
            if ("vpc".equals(netEnv)) {
                AklessEnv.networkEnv = NetworkEnvMode.VPC_MODE;
            } else if ("office".equals(netEnv)) {
                AklessEnv.networkEnv = NetworkEnvMode.OFFICE_MODE;
            } else if ("daily".equals(netEnv)) {
                AklessEnv.networkEnv = NetworkEnvMode.DAILY_MODE;
            } else if ("tannei_production".equals(netEnv)) {
                AklessEnv.networkEnv = NetworkEnvMode.TANNEI_PRODUCTION_MODE;
            } else if ("idpt_outer_oxs".equals(netEnv)) {
                AklessEnv.networkEnv = NetworkEnvMode.IDPT_OXS;
            } else if ("idpt_outer_vpc".equals(netEnv)) {
                AklessEnv.networkEnv = NetworkEnvMode.IDPT_VPC;
            } else if ("aliyun_test".equals(netEnv)) {
                AklessEnv.networkEnv = NetworkEnvMode.ALIYUN_TEST;
            } else {
                AklessEnv.networkEnv = NetworkEnvMode.OXS_MODE;
            }

            // The two IDPT modes need a base domain; a blank one aborts init through the catch
            // below.
            if((AklessEnv.networkEnv == NetworkEnvMode.IDPT_OXS || AklessEnv.networkEnv == NetworkEnvMode.IDPT_VPC) && StringUtils.isBlank(AklessEnv.baseDomain)) {
                throw new RuntimeException("base domain should not be empty for net env: " + netEnv + ", idp net env: " + idpEnvConfig.getNetworkType());
            }

            // Setup failures are tolerated only when the caller supplied an idToken and the
            // message matches one of the errors listed in shouldOmitIDPException; otherwise init
            // fails.
            try {
                IDTokenCredentialManager.setupIdTokenProvider();
            } catch(Exception e) {
                if(StringUtils.isBlank(idToken) || !shouldOmitIDPException(e)) {
                    throw e;
                }
            }

            aklessEnvMap.put("InstanceId", instanceId);
            aklessEnvMap.put("NetEnv", AklessEnv.networkEnv.toString());
            fillEnvData(aklessEnvMap);
            AklessEnv.AklessEnvString = JSON.toJSONString(aklessEnvMap);

            // The event logger is reset before the flag is set and the success event is sent; the
            // startup time reported is milliseconds since the method was entered.
            EventLogger.resetEventLogger();
            aklessEnvInited = true;
            Map<String, Object> item = new HashMap<>();
            item.put(EventLogMessageKeys.StartupTime.getValue(), System.currentTimeMillis() - startTime);
            EventLogger.send(EventLogCode.CpInitSuccess, null, item);

            log.debug("initEnv get:\ninstanceId: {}\nregionId: {}\nnetworkEnv: {}\nappName: {}\nappGroup: {}\nappEnv: {}\ncpVersion: {}",
                    instanceId, AklessEnv.regionId, networkEnv, AklessEnv.appName, AklessEnv.appGroup, AklessEnv.appEnv, Constants.CP_SDK_VERSION);
        } catch (Throwable e) {
            log.error("failed to initialize environment", e);

            try {
                // Local discovery runs only if init failed before networkEnv was assigned; a later
                // failure, such as the base-domain check, skips it and keeps the mapped mode.
                if(AklessEnv.networkEnv == null) {
                    CMDBData = initCMDBData();
                    instanceId = initInstanceId();
                    AklessEnv.networkEnv = initNetworkEnv(AklessEnv.regionId);
                }

                EventLogger.resetEventLogger();
                EventLogger.send(EventLogCode.IdpInitFailure, null, StackTraceUtils.handleExceptionInfo(e));
            } catch (Exception ec) {
                // Errors during discovery or event sending are only logged, so the original
                // failure is the one rethrown.
                log.error("try init necessary info failed: ", ec);
            }

            // After the rethrow aklessEnvInited stays false, while static fields may remain partly
            // filled.
            throw e;
        }
    }

    public static boolean isInOXS() {
        return (AklessEnv.networkEnv == NetworkEnvMode.OXS_MODE);
    }
    public static boolean isInVPC() {
        return (AklessEnv.networkEnv == NetworkEnvMode.VPC_MODE);
    }
    public static boolean isInOffice() {
        return (AklessEnv.networkEnv == NetworkEnvMode.OFFICE_MODE);
    }
    public static boolean isInTanneiProduction() {
        return (AklessEnv.networkEnv == NetworkEnvMode.TANNEI_PRODUCTION_MODE);
    }
    public static boolean isInDaily() {
        return (AklessEnv.networkEnv == NetworkEnvMode.DAILY_MODE);
    }
    /**
     * Requires regionId to be set, otherwise this throws a NullPointerException; cn-shanghai gives
     * true, while cn-hongkong and ap-southeast-1 give false.
     */
    public static boolean isDomestic() {
        return (AklessEnv.regionId.startsWith("cn-") && !"cn-hongkong".equals(AklessEnv.regionId));
    }

    /**
     * Matches by message substring; an exception without a message is not omitted.
     */
    public static boolean shouldOmitIDPException(Exception e) {
        // initEnv uses this to decide whether an ID-token provider setup error can be ignored when
        // the caller supplied an idToken.
        return e.getMessage() != null && (e.getMessage().contains("none of auth server regional and central endpoints are accessible")
                || e.getMessage().contains("server side error from oidc endpoint")
                || e.getMessage().contains("common error from oidc endpoint"));
    }

    public static NetworkEnvMode getNetworkEnv() {
        return networkEnv;
    }

    public static String getRegionId() {
        return regionId;
    }

    public static String getAppName() {
        return appName;
    }

    public static String getAppGroup() {
        return appGroup;
    }

    /**
     * Holds the idToken passed to initEnv, set only after the IDP config call succeeds;
     * BaseCredentialsProvider checks it before its STS fallback.
     */
    public static String getIdToken() {
        return idToken;
    }

    public static boolean isAklessEnvInited() {
        return aklessEnvInited;
    }

    public static String getCloudType() {
        return cloudType;
    }

    public static String getBaseDomain() {
        return baseDomain;
    }
}
