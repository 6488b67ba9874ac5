/*
 * Shared settings for the credential provider plugin, held as implicitly public static final
 * interface fields. They cover SDK identity strings, RAM OIDC provider ARN templates paired with
 * issuer regexes, and instance metadata URLs and local paths. They also cover host templates for
 * the auth server, STS, inner KMS and SLS, retry and timeout values, and service error code lists.
 * Templates are filled through their %s placeholders, and each issuer pattern is a regex with two
 * capture groups.
 */
package com.aliyun.akless.credprovider.plugin.common;

public interface Constants {

    String CP_SDK_VERSION = "1.10.2";
    String CP_SDK_LANGUAGE = "Java";

    /**
     * The first %s fills the account slot after acs:ram::, the second the provider name suffix;
     * every ARN template here takes these two arguments in that order.
     */
    String NEW_CENTER_OIDC_PROVIDER_ARN_FORMAT = "acs:ram::%s:oidc-provider/zeus_oidc_provider-center-%s";
    /**
     * Group one captures the text between the fixed prefix and .oss-, group two the text between
     * .oss- and .aliyuncs.com.
     */
    String NEW_CENTER_ISSUER_FORMAT = "https://aliyun-app-idp-center-(.*)\\.oss-(.*)\\.aliyuncs\\.com";

    String NEW_REGION_OIDC_PROVIDER_ARN_FORMAT = "acs:ram::%s:oidc-provider/zeus_oidc_provider-%s";
    /**
     * A center issuer also matches this pattern, with group one then starting with center-, so the
     * two forms are told apart only by testing the center pattern first.
     */
    String NEW_REGION_ISSUER_FORMAT = "https://aliyun-app-idp-(.*)\\.oss-(.*)\\.aliyuncs\\.com";

    String PRE_ENV_OIDC_PROVIDER_ARN_FORMAT = "acs:ram::%s:oidc-provider/zeus_oidc_provider-pre-%s";
    String PRE_ENV_ISSUER_FORMAT = "https://app-idp-pre-(.*)\\.oss-(.*)\\.aliyuncs.com";

    String PRODUCT_ROLE_SESSION_NAME = "akless.credprovider";
    /**
     * 28800 seconds is eight hours.
     */
    Long STSTOKEN_DURATION_SECONDS = 28800L;
    String META_ENDPOINT = "100.100.100.200";
    /**
     * Built by concatenation with the endpoint above, so these stay compile-time constants.
     */
    String META_APITOKEN_URL = "http://" + META_ENDPOINT + "/latest/api/token";
    String META_INSTANCEID_URL = "http://" + META_ENDPOINT + "/latest/meta-data/instance-id";

    String INSTANCE_ID_LOCAL_PATH = "/usr/sbin/staragent_sn";//ECS
    String CMDB_LOCAL_PATH = "/home/staragent/plugins/sap.src/local_data/host_cmdb.data";//OXS

    String AUTH_SERVER_VPC_ENDPOINT_1 = "app-idp-inner-vpc.%s.aliyuncs.com"; // 非OXS就近接入首选vpc endpoint
    String AUTH_SERVER_VPC_ENDPOINT_2 = "app-idp-inner-2-vpc.%s.aliyuncs.com"; //非OXS就近接入备选vpc endpoint
    String AUTH_SERVER_INNER_ENDPOINT = "app-idp-inner.%s.aliyuncs.com";
    String AUTH_SERVER_OFFICE_ENDPOINT = "app-idp-inner-share.aliyuncs.com"; //办公网
    String AUTH_SERVER_SHARE_REGIONAL_ENDPOINT = "app-idp-inner-share.%s.aliyuncs.com"; //办公网就近机房地域接入点
    String AUTH_SERVER_DAILY_ENDPOINT = "app-idp-inner-daily.aliyuncs.com";
    /**
     * The %s is joined into the first host label by a hyphen rather than forming its own dotted
     * label.
     */
    String AUTH_SERVER_TANNEI_PRODUCTION_ENDPOINT = "app-idp-inner-tannei-%s.aliyuncs.com";

    String OIDC_REQ_USERAGENT = "Aliyun Security CP SDK";

    String RAM_INNER_VPC_ENDPOINT_1 = "sts-vpc-inner.%s.aliyuncs.com"; // Region Cluster endpoint
    String RAM_INNER_VPC_ENDPOINT_2 = "sts-2-vpc-inner.%s.aliyuncs.com";
    String RAM_VPC_ENDPOINT = "sts-vpc.%s.aliyuncs.com"; //VPC Network
    String RAM_VPC_BACKUP_ENDPOINT = "sts.%s.aliyuncs.com"; // Disaster Recovery
    String RAM_OXS_ENDPOINT = "sts-inner.%s.aliyuncs.com"; //OXS Network
    String RAM_DAILY_ENDPOINT = "sts-share.cn-hangzhou.aliyuncs.com";
    String RAM_DAILY_BACKUP_ENDPOINT = "sts-share.cn-shanghai.aliyuncs.com";
    /**
     * Main and backup tannei templates are the same string, so both format to one host for a given
     * region.
     */
    String RAM_TANNEI_ENDPOINT = "sts-share.%s.aliyuncs.com";
    String RAM_TANNEI_BACKUP_ENDPOINT = "sts-share.%s.aliyuncs.com";
    String RAM_OPENAPI_VERSION = "2015-04-01";
    String RAM_INNERAPI_VERSION = "2018-05-20";

    String INNER_KMS_DAILY_ENDPOINT = "innerkms-daily.aliyun-inc.com";
    String INNER_KMS_VPC_ENDPOINT = "innerkms-%s-vpc.aliyun-inc.com";
    String INNER_KMS_VPC_BACKUP_ENDPOINT = "innerkms-%s-vpc-backup.aliyun-inc.com";
    String INNER_KMS_OXS_HANGZHOU_ENDPOINT = "innerkms-cn-hangzhou.aliyun-inc.com";
    String INNER_KMS_OXS_ZHANGJIAKOU_ENDPOINT = "innerkms-cn-zhangjiakou.aliyun-inc.com";
    String INNER_KMS_OXS_SINGAPORE_ENDPOINT = "innerkms-ap-southeast-1.aliyun-inc.com";
    String INNER_KMS_OXS_GERMANY_ENDPOINT = "innerkms-eu-central-1.aliyun-inc.com";
    String INNER_KMS_XING_HANGZHOU_ENDPOINT = "innerkms-cn-hangzhou-share.aliyun-inc.com";
    String INNER_KMS_XING_ZHANGJIAKOU_ENDPOINT = "innerkms-cn-zhangjiakou-share.aliyun-inc.com";

    /**
     * IDPT templates take two arguments; the second %s is joined straight onto the cs.com or
     * -inc.com suffix with no dot between.
     */
    String IDPT_STS_VPC_REGIONAL_ENDPOINT = "sts-vpc.%s.%scs.com";
    String IDPT_STS_INNER_REGIONAL_ENDPOINT = "sts-intranet.%s.%scs.com";
    String IDPT_AUTH_SERVER_VPC_REGIONAL_ENDPOINT = "app-idp-inner-vpc.%s.%scs.com";
    String IDPT_AUTH_SERVER_INNER_REGIONAL_ENDPOINT = "app-idp-inner-intranet.%s.%scs.com";
    String IDPT_SLS_VPC_REGIONAL_ENDPOINT = "log-internal.%s.%scs.com";
    String IDPT_SLS_INNER_REGIONAL_ENDPOINT = "log-intranet.%s.%scs.com";
    String IDPT_SLS_INNER_ENDPOINT = "data.%s.sls-pub.inter.%s-inner-private.com";
    String IDPT_INNER_KMS_INNER_REGIONAL_ENDPOINT = "innerkms.%s.%s-inc.com";
    String IDPT_INNER_KMS_VPC_REGIONAL_ENDPOINT = "innerkms-vpc.%s.%s-inc.com";
    String IDPT_OIDC_PROVIDER_ARN_FORMAT = "acs:ram::%s:oidc-provider/zeus_oidc_provider-%s";
    /**
     * Unlike the other issuer patterns, the label before -inner-private.com is a wildcard, so any
     * value there matches.
     */
    String IDPT_ISSUER_FORMAT = "https://aliyun-app-idp-(.*)\\.oss-(.*)\\..*-inner-private\\.com";

    // SLS
    String SLS_ENDPOINT_REGIONAL_FORMAT = "%s-intranet.log.aliyuncs.com";
    /**
     * Center SLS values carry no placeholder, while the regional ones take one argument.
     */
    String SLS_ENDPOINT_CENTER_FORMAT = "cn-hangzhou-share.log.aliyuncs.com";
    String SLS_PROJECT_REGIONAL_FORMAT = "id-client-%s";
    String SLS_PROJECT_CENTER_FORMAT = "id-client-share";
    String SLS_LOGSTORE = "credprovider-eventlogger";

    int SERVER_MAX_RETRY_TIME = 3;
    int SERVER_CONNECTION_TIMEOUT = 1000;
    int SERVER_RW_TIMEOUT = 1500;
    int ACCESS_RAM_INTERVAL = 60000;
    String MOCK_FLAG = "AklessCredentialProviderMockEnv";

    String INNER_KMS_SERVICE = "inner-kms";
    String OIDC_STS_SERVICE = "aliyun-oidc-sts";

    String SECRET_NAME_PREFIX = "itenant_aliyun:default:cmp-engine:cmp-engine-production:secret/";

    /**
     * Thirteen codes across the EntityNotExist, InvalidParameter and AuthenticationFail families.
     */
    String[] RAM_ERROR_OUT_CODE = new String[]{
            "EntityNotExist.Role", "EntityNotExist.User",
            "InvalidParameter.DurationSeconds", "InvalidParameter.PolicyGrammar", "InvalidParameter.PolicySize", "InvalidParameter.RoleArn",
            "InvalidParameter.ContentType", "InvalidParameter.ExternalId", "InvalidParameter.RoleSessionName", "InvalidParameter.SerialNumber", "InvalidParameter.TokenCode",
            "AuthenticationFail.ApiUsername", "AuthenticationFail.ApiPassword"
    };
    /**
     * Forbidden and Forbidden.ResourceNotFound are separate entries, so an exact-string lookup
     * treats them as different codes.
     */
    String[] INNERKMS_ERROR_OUT_CODE = new String[]{
            "InvalidParameter",
            "Forbidden.ResourceNotFound",
            "Forbidden",
            "InvalidToken"
    };


}
