package com.aliyun.akless.credprovider.plugin.common.enums;

/**
 * The network the process runs in; it decides which endpoints the managers and the event logger use.
 */
public enum NetworkEnvMode {
    /**
     * initEnv falls back to OXS_MODE when the network type matches no mode.
     */
    VPC_MODE,
    OXS_MODE,
    OFFICE_MODE,
    DAILY_MODE,
    TANNEI_PRODUCTION_MODE,
    IDPT_OXS,
    IDPT_VPC,
    ALIYUN_TEST
}
